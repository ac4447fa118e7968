package com.obvivio.data.oda.amazonaws.dynamodb.internal.impl;

import com.obvivio.data.oda.amazonaws.dynamodb.nls.Messages;
import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.Condition;
import com.amazonaws.services.dynamodb.model.QueryRequest;
import com.amazonaws.services.dynamodb.model.QueryResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.datatools.connectivity.oda.OdaException;

/**
 * Wrapper for a Query request operation against a table accessible through AmazonDynamoDB API.
 * The given query must specify the hash key value, and optionally a range key condition
 * that is applicable for the corresponding table's range key.
 */
public class QueryTableOperation extends DataAccessOperation
{
    
    /**
     * Wrapper for a Query request operation
     */
    public QueryTableOperation( AmazonDynamoDBClient dbClient )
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
        m_queryRequest = null;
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
     * Fetches items resulting from this Query operation.
     */
    public int fetchItems( String tableName, Collection<String> attrsToGet, 
                                AttributeValue hashKeyValue, Condition rangeKeyCondition, 
                                    Integer fetchLimit, int queryFetchSize, boolean consistentRead ) throws OdaException
    {
        // reset() runs first, so each call starts a new Query and replaces any request still held
        // from an earlier call.
        reset();
        
        QueryRequest queryRequest = new QueryRequest()
                                            .withTableName( tableName )
                                            .withHashKeyValue( hashKeyValue )
                                            .withConsistentRead( consistentRead );
        
        // set optional query request params
        if( attrsToGet != null && ! attrsToGet.isEmpty() )
            queryRequest.setAttributesToGet( attrsToGet );

        if( rangeKeyCondition != null )
            queryRequest.setRangeKeyCondition( rangeKeyCondition );

        // Stored before fetchItemsImpl, which reads the request from this field; fetchMoreItems
        // later reuses the same request and only moves its start key.
        m_queryRequest = queryRequest;
        
        // A non-positive size is allowed here; fetchItemsImpl swaps it for DEFAULT_WS_FETCH_SIZE.
        super.setFetchSize( queryFetchSize );
        
        int fetchedSize = fetchItemsImpl( fetchLimit );
        if( getLogger().isLoggable( Level.FINE ) )
            getLogger().fine( Messages.bind( Messages.op_queryRequestOp, 
                    new Object[]{ tableName, hashKeyValue, rangeKeyCondition, 
                        fetchLimit, new Integer(fetchedSize) } ) );
        return fetchedSize;
    }
    
    /**
     * Fetches more items resulting from the most recent Query operation call,
     * if the previous <code>fetchItems</code> call missed fetching all query items.
     */
    @Override
    public int fetchMoreItems( Integer fetchLimit ) throws OdaException
    {
        // A null last key means the previous fetch reached the final page or failed. That returns
        // 0 with no warning; only a missing request is logged.
        if( m_queryRequest == null || m_lastKeyEvaluated == null )
        {
            if( m_queryRequest == null )
                getLogger().warning( "QueryTableOperation#fetchMoreItems(" + fetchLimit + 
                                    "): Invalid operation state, no active Query request." );
            return 0;
        }

        // The list is cleared, so after this call it holds just the items of this batch, not all
        // pages fetched so far.
        m_itemsList.clear();
        final int fetchedSize = fetchItemsImpl( fetchLimit );
        
        if( getLogger().isLoggable( Level.FINER ) )
            getLogger().finer( "QueryTableOperation#fetchMoreItems fetched " + fetchedSize + " rows." );
        
        return fetchedSize;
    }

    /**
     * The default behavior is to batch up all required data items and stop spinning 
     * request over the web services when the specified fetchLimit has been satisfied. 
     * 
     * Returns the number of items fetched in this operation.
     */
    private int fetchItemsImpl( Integer fetchLimit ) throws OdaException
    {
        final QueryRequest queryRequest = m_queryRequest;
        
        // Page size per web service request, not the total to fetch.
        int queryFetchSize = super.getFetchSize();
        if( queryFetchSize <= 0 )
            queryFetchSize = DEFAULT_WS_FETCH_SIZE;
        
        final boolean bHasRetrieveLimit = ( fetchLimit != null );
        // A null limit means fetch every page; zero or negative falls back to
        // DEFAULT_QUERY_FETCH_LIMIT (50).
        if( bHasRetrieveLimit && fetchLimit.intValue() <= 0 )
            fetchLimit = DEFAULT_QUERY_FETCH_LIMIT;
        
        int totalFetchedSize = 0;
        
        // map to dynamodb Query API terms, invoke Query API and obtain response
        int nFetchLimitRemaining = ( bHasRetrieveLimit ) ? fetchLimit.intValue() : -1;
        
        // only loop if there is more items (i.e. not the last page)
        // and the fetch limit, if any, is not yet reached
        do
        {   // adjust query fetch size if there is restriction on total fetch limit
            // The last page is shrunk so the total never goes past the limit. With limit 120 and
            // page size 50, the requests ask for 50, 50, then 20.
            if( bHasRetrieveLimit && queryFetchSize > nFetchLimitRemaining )
                queryFetchSize = nFetchLimitRemaining;

            queryRequest.setLimit( queryFetchSize );
            // Null on the first pass starts at the beginning; later passes resume after the last
            // key the service evaluated.
            queryRequest.setExclusiveStartKey( m_lastKeyEvaluated );

            QueryResult queryResult = null;
            try
            {
                queryResult = getDbClient().query( queryRequest );
                // Query counts only returned items, so the limit below bounds the items delivered.
                totalFetchedSize += queryResult.getCount().intValue();
            }
            catch( Exception ex )
            {
                getLogger().warning( "QueryTableOperation#fetchItemsImpl(" + fetchLimit + "): " + ex.getMessage() );
                // Items added by earlier pages stay in the list; clearing the key makes a later
                // fetchMoreItems return 0 instead of resuming.
                m_lastKeyEvaluated = null;    // reset in case the caller chooses to continue
                throw new OdaException( ex );
            }

            // lazy-init the items list
            if( m_itemsList == null )
                m_itemsList = new ArrayList<Map<String, AttributeValue>>( queryResult.getCount().intValue() );
            m_itemsList.addAll( queryResult.getItems() );

            // prep to loop again if necessary, as long as the targeted # of rows is not met
            m_lastKeyEvaluated = queryResult.getLastEvaluatedKey();
            
            // Without a limit the remaining count stays -1 and is never checked.
            if( bHasRetrieveLimit )     // adjust remaining fetch limit
                nFetchLimitRemaining -= queryResult.getCount().intValue();
        } while( m_lastKeyEvaluated != null &&
                ( ! bHasRetrieveLimit || nFetchLimitRemaining > 0 ) ); // less than fetch limit
        
        return totalFetchedSize;
    }

    // instance of the most recent query request specification
    private QueryRequest m_queryRequest;
    
    // supplies default fetch limit setting for query result
    public static int DEFAULT_QUERY_FETCH_LIMIT = 50;

}
