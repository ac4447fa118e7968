package com.obvivio.data.oda.amazonaws.dynamodb.internal.impl;

import com.obvivio.data.oda.amazonaws.dynamodb.nls.Messages;
import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.BatchGetItemRequest;
import com.amazonaws.services.dynamodb.model.BatchGetItemResult;
import com.amazonaws.services.dynamodb.model.BatchResponse;
import com.amazonaws.services.dynamodb.model.Key;
import com.amazonaws.services.dynamodb.model.KeysAndAttributes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.datatools.connectivity.oda.OdaException;

/**
 * Retrieves the items with specified primary key(s);
 * this can also pre-fetch designated number of items.
 * Supports fetching more items accumulatively, if needed.
 */
public class BatchGetOperation extends DataAccessOperation
{
    /**
     * Maximum number of items can be fetched per API call; {@value}
     */
    public static int DEFAULT_BATCH_GET_LIMIT = 50;

    private String      m_tableName;
    private Collection<String>  m_attributesToGet;

    /**
     * Keys beyond the per-call limit that have not been sent yet. Both lists are created here and
     * never reassigned, only cleared.
     */
    private List<Key>   m_pendingKeyValues = new ArrayList<Key>();
    /**
     * Keys the service returned as unprocessed from the last call. fetchMoreItems retries these
     * before any pending keys.
     */
    private List<Key>   m_unprocessedKeyValues = new ArrayList<Key>();

    /**
     * Constructor.
     * @param dbClient  a non-null DynamoDB client instance
     */
    public BatchGetOperation( AmazonDynamoDBClient dbClient )
    {
        super( dbClient );
    }

    protected void reset()
    {
        super.reset();
        m_tableName = null;
        m_attributesToGet = null;
        if ( m_pendingKeyValues != null )
            m_pendingKeyValues.clear();
        if ( m_unprocessedKeyValues != null )
            m_unprocessedKeyValues.clear();
    }

    public void close()
    {
        reset();
        super.close();
    }

    /**
     * Returns the total number of items to fetch at the specified primary key(s);
     * it also fetches the requested number of items.
     * @param tableName     name of the current table
     * @param attributesToGet names of attributes of interest.
	 * @param hashKeyValues at least one specified hash key value must be provided
     * @param limit         fetch size per batch;
     *      can be null. If null, then {@link #DEFAULT_BATCH_GET_LIMIT} is assumed.
     */
    public int fetchItems( String tableName, Collection<String> attributesToGet, 
            List<AttributeValue> hashKeyValues, Integer limit  ) throws OdaException
    {
        // Clears the pending and unprocessed keys and the item list, so keys left over from an
        // earlier table are never sent with this one.
        reset();    // reset any previous state
        m_tableName = tableName;
        m_attributesToGet = attributesToGet;
        // A null limit is recorded as -1, meaning unset, while fetchItemsImpl still sends at most
        // DEFAULT_BATCH_GET_LIMIT keys.
        super.setFetchSize( limit != null ? limit : -1 );

        // An empty key list makes no service call. A null list throws NullPointerException here.
        if ( hashKeyValues.isEmpty() )
            return 0;

        List<Key> keyValues = new ArrayList<Key>( hashKeyValues.size() );
        for ( AttributeValue hkValue : hashKeyValues )
        {
            keyValues.add( new Key().withHashKeyElement( hkValue ) );
        }

        // The count covers only the first batch; keys beyond the limit wait in m_pendingKeyValues
        // for fetchMoreItems.
        int totalFetched = fetchItemsImpl( keyValues, limit );
        if( getLogger().isLoggable( Level.FINE ) )
        {
            getLogger().fine( Messages.bind( Messages.op_batchGetRequestOp, new Object[]{
                            m_tableName, keyValues.size(), limit, new Integer( totalFetched )} ) );
        }
        return totalFetched;
    }

    /**
     * Fetch more items that are pending process, from previous API call;
     * it also fetches the next batch of pending items.
     * @return total number of additional items fetched
     */
    public int fetchMoreItems( Integer limit ) throws OdaException 
    {
        // The table name is null until fetchItems runs, and again after reset or close.
        if ( m_tableName == null )
            return 0;   // none of fetch methods has been invoked prior to this

        List<Key> keyValues = null;
        // Only one list is used per call. Unprocessed keys come first, so pending keys wait until
        // no unprocessed keys remain.
        if ( m_unprocessedKeyValues != null && ! m_unprocessedKeyValues.isEmpty() )
        {
            // first try the unprocessed keys from previous operation
            keyValues = new ArrayList<>( m_unprocessedKeyValues );
            m_unprocessedKeyValues.clear();
        }
        else if ( m_pendingKeyValues != null && ! m_pendingKeyValues.isEmpty() )
        {
            // then try any keys that have yet be fetched in previous iteration
            keyValues = new ArrayList<>( m_pendingKeyValues );
            m_pendingKeyValues.clear();
        }

        // Result items hold only this batch, not the batches fetched before it.
        if ( m_itemsList != null )
            m_itemsList.clear();
        int totalFetched = fetchItemsImpl( keyValues, limit );
        if( getLogger().isLoggable( Level.FINER ) )
        {
            getLogger().finer( "BatchGetOperation#fetchMoreItems fetched " +totalFetched+ " rows." );
        }
        return totalFetched;
    }

    /**
     * @param keyValues     either initial or pending keys
     * @param limit         optional fetch size per batch
     */
    private int fetchItemsImpl( List<Key> keyValues, Integer limit ) throws OdaException
    {
        // Reached with null when neither list had keys, which tells the caller there is nothing
        // more to fetch.
        if ( keyValues == null || keyValues.isEmpty() )
            return 0;   // no key to process

        if ( limit == null || limit <= 0 )
            limit = DEFAULT_BATCH_GET_LIMIT;

        int keysSize = keyValues.size();
        // For example, 120 keys with limit 50 sends 50 and queues 70. The next fetchMoreItems
        // sends 50 of those and queues 20 again.
        if ( keysSize > limit.intValue() )
        {
            // submit only up to fetch size of keys in one service call
            //  save pending keys
            m_pendingKeyValues.addAll( keyValues.subList( limit, keysSize ) );
            // The first limit keys are copied into a new list rather than sending the subList
            // view.
            List<Key> subList = new ArrayList<Key>( limit );
            subList.addAll( keyValues.subList( 0, limit ) );
            keyValues = subList;
        }

        // create keys and attributes container 
        KeysAndAttributes keysAndAttributes = new KeysAndAttributes()
        					.withKeys( keyValues )
        					.withAttributesToGet( m_attributesToGet );

        // create batch request
        Map<String, KeysAndAttributes> requestMap = new HashMap<String, KeysAndAttributes>( 1 ); 
        requestMap.put( m_tableName, keysAndAttributes );
        BatchGetItemRequest batchGetItemRequest = new BatchGetItemRequest().withRequestItems( requestMap );

        // finally retrieve the items
        BatchResponse batchResponse = null;
        try
        {
            BatchGetItemResult batchResult = getDbClient().batchGetItem( batchGetItemRequest );
            // Responses and unprocessed keys are both keyed by table name, and only one table is
            // ever requested.
            batchResponse = batchResult.getResponses().get( m_tableName );
            // Keys the service did not process are kept for a later fetchMoreItems call.
            KeysAndAttributes unprocessedItems = batchResult.getUnprocessedKeys().get( m_tableName );
            if ( unprocessedItems != null )
                m_unprocessedKeyValues.addAll( unprocessedItems.getKeys() );
        }
        catch( Exception ex )
        {
            // After a failure both key lists are emptied, so a following fetchMoreItems returns 0
            // instead of retrying.
            getLogger().warning( "BatchGetOperation#fetchItemsImpl(" +limit+ "): " +ex.getMessage() );
            // clear any pending keys for future processing
            if ( m_unprocessedKeyValues != null )
                m_unprocessedKeyValues.clear();
            if ( m_pendingKeyValues != null )
                m_pendingKeyValues.clear();

            throw new OdaException( ex );
        }

        List<Map<String, AttributeValue>> itemsList = batchResponse.getItems();
        int totalFetched = itemsList.size();
        // Items are appended to the existing list. Callers clear it first (reset in fetchItems,
        // the explicit clear in fetchMoreItems).
        if ( m_itemsList == null )
            m_itemsList = new ArrayList<Map<String, AttributeValue>>( totalFetched ); // size appropriately
        m_itemsList.addAll( itemsList );
        
        return totalFetched;
    }

}
