package com.obvivio.data.oda.amazonaws.dynamodb.internal.impl;

import com.obvivio.data.oda.amazonaws.dynamodb.nls.Messages;
import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.Condition;
import com.amazonaws.services.dynamodb.model.ScanRequest;
import com.amazonaws.services.dynamodb.model.ScanResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.datatools.connectivity.oda.OdaException;

/**
 * Wrapper for a Scan request operation against a table accessible through AmazonDynamoDB API.
 */
public class ScanTableOperation extends DataAccessOperation
{
    
    /**
     * Wrapper for a Scan request operation
     */
    public ScanTableOperation( AmazonDynamoDBClient dbClient )
    {
        super( dbClient );
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.amazonaws.dynamodb.internal.impl.DataAccessOperation#reset()
     */
    @Override
    protected void reset()
    {
        super.reset();
        m_scanRequest = null;
    }

    /*
     * @see com.obvivio.data.oda.amazonaws.dynamodb.internal.impl.DataAccessOperation#close()
     */
    @Override
    public void close()
    {
        super.close();
    }

    /**
     * Fetches items resulting from this Scan operation. If the fetch fails,
     * it only returns the number of items fetched so far and ignores
     * the exception details.
     */
    public int fetchItemsIgnoresException( String tableName, Collection<String> attrsToGet, 
                                                Map<String, Condition> scanFilter, Integer fetchLimit,
                                                    int fetchSize )
    {
        // The count is taken as the growth of getResultItems() across the call. That way, items
        // from pages that succeeded before a failure are still reported.
        final int preFetchSize = getResultItems().size();
        try
        {
            // On success the value comes straight from fetchItems, not from the list growth.
            return fetchItems( tableName, attrsToGet, scanFilter, fetchLimit, fetchSize );
        }
        catch( OdaException ex )
        {   // log & ignore, and return the fetched items
            getLogger().info( 
                            "ScanTableOperation#fetchItemsIgnoresException ignoring exception: " + 
                                                                                ex.getMessage() );
        }
        // Reached only after a logged failure; the exception itself is not passed on.
        final int fetchedSize = getResultItems().size() - preFetchSize;
        return fetchedSize;
    }
    
    /**
     * Fetches items resulting from this Scan operation.
     */
    public int fetchItems( String tableName, Collection<String> attrsToGet, 
                                Map<String, Condition> scanFilter, Integer fetchLimit,
                                    int fetchSize ) throws OdaException
    {
        // reset() runs first, so each call starts a new Scan and drops any request held from an
        // earlier call.
        reset();
        
        ScanRequest scanRequest = new ScanRequest()
                                            .withTableName( tableName );
        
        // set optional scan request params
        if( attrsToGet != null && ! attrsToGet.isEmpty() )
            scanRequest.setAttributesToGet( attrsToGet );

        // Empty or null filter and attribute lists leave the request unfiltered and unprojected.
        if( scanFilter != null && ! scanFilter.isEmpty() )
            scanRequest.setScanFilter( scanFilter );

        // Stored before fetchItemsImpl, which reads the request from this field and reuses it for
        // fetchMoreItems.
        m_scanRequest = scanRequest;
        
        super.setFetchSize( fetchSize );
        
        int totalFetchedSize = fetchItemsImpl( fetchLimit );
        if( getLogger().isLoggable( Level.FINE ) )
            getLogger().fine( Messages.bind( Messages.op_scanRequestOp, 
                    new Object[]{ tableName, scanFilter, fetchLimit, new Integer(totalFetchedSize) } ) );
        return totalFetchedSize;
    }

    /**
     * Fetches more items resulting from the most recent Scan operation call,
     * if the previous <code>fetchItems</code> call missed fetching all scan items.
     */
    @Override
    public int fetchMoreItems( Integer fetchLimit ) throws OdaException
    {
        // A null last key means the previous scan finished or failed; that returns 0 quietly.
        if( m_scanRequest == null || m_lastKeyEvaluated == null )
        {
            if( m_scanRequest == null )
                getLogger().warning( "ScanTableOperation#fetchMoreItems(" + fetchLimit + 
                                    "): Invalid operation state, no active scan request." );
            return 0;
        }

        // The list is cleared, so it holds only this batch's items afterwards.
        m_itemsList.clear();
        final int fetchedSize = fetchItemsImpl( fetchLimit );
        
        if( getLogger().isLoggable( Level.FINER ) )
            getLogger().finer( "ScanTableOperation#fetchMoreItems fetched " 
                                                + fetchedSize + " rows." );
        
        return fetchedSize;
    }

    /**
     * The default behavior is to batch up all required data items and stop spinning 
     * request over the web services when the specified scanLimit from the <code>fetchLimit</code>
     * has been satisfied. 
     * 
     * Returns the number of items fetched in this operation.
     */
    private int fetchItemsImpl( Integer fetchLimit ) throws OdaException
    {
        final ScanRequest scanRequest = m_scanRequest;
        
        int scanFetchSize = super.getFetchSize();
        if( scanFetchSize <= 0 )
            scanFetchSize = DEFAULT_WS_FETCH_SIZE;
        
        final boolean bHasRetrieveLimit = ( fetchLimit != null );
        if( bHasRetrieveLimit && fetchLimit.intValue() <= 0 )
            fetchLimit = DEFAULT_SCAN_LIMIT;
        
        int totalFetchedSize = 0;
        
        // map to dynamodb Scan API terms, invoke Scan API and obtain response
        int nFetchLimitRemaining = ( bHasRetrieveLimit ) ? fetchLimit.intValue() : -1;
        
        // only loop if there is more items (i.e. not the last page)
        // and the scan limit, if any, is not yet reached
        do
        {   // adjust scan fetch size if there is restriction on total fetch limit
            // The request Limit is capped at the remaining budget, so no page scans past the
            // limit.
            if( bHasRetrieveLimit && scanFetchSize > nFetchLimitRemaining )
                scanFetchSize = nFetchLimitRemaining;

            scanRequest.setLimit( scanFetchSize );
            scanRequest.setExclusiveStartKey( m_lastKeyEvaluated );

            ScanResult scanResult = null;
            try
            {
                scanResult = getDbClient().scan( scanRequest );
                // The total counts returned items, which can be fewer than scanned items once the
                // filter drops some.
                totalFetchedSize += scanResult.getItems().size();
            }
            catch( Exception ex )
            {
                getLogger().warning( "ScanTableOperation#fetchItemsImpl(" + fetchLimit + "): " + ex.getMessage() );
                // Items from earlier pages remain in the list; clearing the key stops
                // fetchMoreItems from resuming.
                m_lastKeyEvaluated = null;    // reset in case the caller chooses to continue
                throw new OdaException( ex );
            }

            // lazy-init the items list
            if( m_itemsList == null )
                m_itemsList = new ArrayList<Map<String, AttributeValue>>( scanResult.getItems().size() );
            m_itemsList.addAll( scanResult.getItems() );

            // prep to loop again if necessary, as long as the targeted # of scanned items is not met
            m_lastKeyEvaluated = scanResult.getLastEvaluatedKey();
            
            // Unlike Query, the budget shrinks by items scanned, not returned. With limit 100 and
            // page size 40, a page that scans 40 and returns 5 leaves 60. So the result can hold
            // far fewer than 100 items even when more matches exist.
            if( bHasRetrieveLimit )     // adjust remaining scan limit by the scanned count
                nFetchLimitRemaining -= scanResult.getScannedCount().intValue();
        } while( m_lastKeyEvaluated != null &&
                ( ! bHasRetrieveLimit || nFetchLimitRemaining > 0 ) ); // less than fetch limit
        
        return totalFetchedSize;
    }

    // instance of the most recent scan request specification
    private ScanRequest m_scanRequest;
    
    // supplies default scan limit setting for scan result
    public static int DEFAULT_SCAN_LIMIT = 50;

}
