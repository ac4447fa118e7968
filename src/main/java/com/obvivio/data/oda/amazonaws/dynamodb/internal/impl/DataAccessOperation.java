/*
 * Holds the state that item-fetching operations against DynamoDB share: a client, a per-call fetch
 * size, the items gathered by the last fetch and the last evaluated key. Subclasses call reset
 * before a new fetch, set the fetch size, fill m_itemsList and expose results through
 * getResultItems. Calling close resets this state and drops the client, so no fetch can use the
 * client after it. The static createClient builds a client from connection properties, swaps in
 * token-service session credentials when asked, and applies the endpoint and transport settings
 * only when they are given.
 */
package com.obvivio.data.oda.amazonaws.dynamodb.internal.impl;

import com.obvivio.data.oda.amazonaws.dynamodb.impl.DDbConnection;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.STSSessionCredentialsProvider;
import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.Key;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.eclipse.datatools.connectivity.oda.OdaException;

/**
 * Base class provides a common model to retrieve items from persisted DynamoDB.
 */
public class DataAccessOperation 
{
    /**
     * Maximum number of items can be fetched per web service API call; {@value}
     */
    public static int DEFAULT_WS_FETCH_SIZE = 50;

    /**
     * Non-null from construction until close sets it to null, and getDbClient returns it as is, so
     * calls made after close get null.
     */
    protected AmazonDynamoDBClient m_dbClient;

    /**
     * A value of -1 means no size has been set; reset restores it, and setFetchSize stores any
     * value it is given, including non-positive ones.
     */
    private int         m_wsFetchSize = -1;     // dynamically assigned per operation

    /**
     * Subclasses create this list lazily; reset clears it in place rather than discarding it, so a
     * list returned earlier by getResultItems is emptied as well.
     */
    protected List<Map<String, AttributeValue>> m_itemsList;   // results from last fetched
    protected Key       m_lastKeyEvaluated;     // key of last item evaluated in last fetch
    
    protected DataAccessOperation( AmazonDynamoDBClient amazonDDbClient )
    {
        // Failing here means later fetches never start with a null client; close is the only place
        // the field becomes null.
        if ( amazonDDbClient == null )
            throw new NullPointerException( "null AmazonDynamoDBClient" );
        m_dbClient = amazonDDbClient;
    }

    protected void reset()
    {
        // The list stays null until a first fetch creates it, hence the check.
        if ( m_itemsList != null )
            m_itemsList.clear();        
        m_lastKeyEvaluated = null;
        m_wsFetchSize = -1;
    }

    public void close()
    {
        reset();
        m_dbClient = null;
    }

    protected AmazonDynamoDBClient getDbClient()
    {
        return m_dbClient;
    }

    public int getFetchSize()
    {
        return m_wsFetchSize;
    }

    /**
     * @param fetchSize maximum items to fetch per API call
     */
    protected void setFetchSize( int fetchSize )
    {
        m_wsFetchSize = fetchSize;
    }

    public List<Map<String, AttributeValue>> getResultItems()
    {
        // Gives an empty immutable list before any fetch, so callers need no null check; otherwise
        // it returns the live internal list, which later fetches and reset modify.
        if ( m_itemsList == null )
            return Collections.emptyList();
        return m_itemsList;
    }
 
    /**
     * Default no-op implementation.
     * @param limit optional total rows to fetch
     * @return 0
     */
    public int fetchMoreItems( Integer limit ) throws OdaException 
    {
        // A return of 0 tells the caller there is nothing more; paging subclasses such as
        // BatchGetOperation override this.
        return 0;   // instruct caller no more to fetch
    }
    
    /**
     * Creates an Amazon DynamoDB client with given configuration properties.
     * @param cfgProps  configuration properties
     */
    public static AmazonDynamoDBClient createClient( Properties cfgProps ) throws Exception
    {
        String key = cfgProps.getProperty( DDbConnection.ACCESS_KEY_PROP );
        String secretKey = cfgProps.getProperty( DDbConnection.SECRET_KEY_PROP );
        
        // Only a case-insensitive "true" enables the token service; a missing property defaults to
        // false.
        boolean useTokenService = Boolean.valueOf( cfgProps.getProperty( DDbConnection.USE_TOKEN_SRV_PROP, Boolean.FALSE.toString()) ).booleanValue();
        // The default applies only when the property is absent; an empty value is kept and then
        // skipped by the endpoint check below.
        String regionEndPoint = cfgProps.getProperty( DDbConnection.AWS_REGION_URL_PROP, DDbConnection.DEFAULT_AWS_REGION_URL );

        BasicAWSCredentials baseCredentials = new BasicAWSCredentials( key, secretKey );
        
        // Conditionally fetches credentials via the Token Web Service
        AWSCredentials credentials = baseCredentials;
        if ( useTokenService )
        {
            // Uses the same key and secret key
            STSSessionCredentialsProvider credentialsProvider = new STSSessionCredentialsProvider( baseCredentials );
            // The session credentials object, not the provider, is what gets passed to the client.
            credentials = credentialsProvider.getCredentials();            
        }
        
        AmazonDynamoDBClient dbClient = new AmazonDynamoDBClient( credentials );
        // An empty or null endpoint leaves the client's own default endpoint in place.
        if ( regionEndPoint != null && ! regionEndPoint.isEmpty() )
            dbClient.setEndpoint( regionEndPoint );

        // reset any transport settings as specified
        Integer connTimeoutMsec = getIntegerPropValue( cfgProps, DDbConnection.CONN_TIMEOUT_PROP );
        Integer maxErrRetry = getIntegerPropValue( cfgProps, DDbConnection.MAX_ERROR_RETRY_PROP );
        Integer soTimeoutMsec = getIntegerPropValue( cfgProps, DDbConnection.DATA_XFER_TIMEOUT_PROP );
        ClientConfiguration clientConfig = createClientConfiguration( connTimeoutMsec, maxErrRetry, soTimeoutMsec );
        if ( clientConfig != null )
            dbClient.setConfiguration( clientConfig );

        return dbClient;
    }

    private static ClientConfiguration createClientConfiguration( Integer connTimeoutMsec, Integer maxErrRetry, Integer soTimeoutMsec )
    {
        // A null return lets createClient keep the client's existing configuration; otherwise only
        // the given settings differ from ClientConfiguration defaults.
        if ( connTimeoutMsec == null && maxErrRetry == null && soTimeoutMsec == null )
            return null;    // nothing else to configure

        ClientConfiguration config = new ClientConfiguration();
        if ( connTimeoutMsec != null )
            config.setConnectionTimeout( connTimeoutMsec );
        if ( maxErrRetry != null )
            config.setMaxErrorRetry( maxErrRetry );
        if ( soTimeoutMsec != null )
            config.setSocketTimeout( soTimeoutMsec );
        
        return config;
    }

    private static Integer getIntegerPropValue( Properties cfgProps, String propName )
    {
        String value = cfgProps.getProperty( propName );
        // Missing and empty properties both count as unset.
        if ( value == null || value.isEmpty() )
            return null;

        try
        {
            return Integer.valueOf( value );
        }
        catch ( NumberFormatException ne )
        {
            // A malformed value such as "30s" is logged and treated as unset, so client creation
            // does not fail on it.
            getLogger().info( "DataAccessOperation#getIntegerPropValue ignoring exception: " +ne.getMessage() );
        }
        return null;
    }

    protected static Logger getLogger()
    {
        return QueryModel.getLogger();
    }
}
