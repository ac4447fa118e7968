package com.obvivio.data.oda.amazonaws.dynamodb.impl;

import com.obvivio.data.oda.amazonaws.dynamodb.internal.impl.DDbMetaData;
import com.obvivio.data.oda.amazonaws.dynamodb.internal.impl.DataAccessOperation;
import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.ibm.icu.util.ULocale;

import java.util.Properties;

import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IDataSetMetaData;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.OdaException;

/**
 * Holds one DynamoDB client; the connection counts as open exactly while that client is non-null.
 */
public class DDbConnection implements IConnection
{
    public static String ACCESS_KEY_PROP = "accessKeyId";
    public static String SECRET_KEY_PROP = "secretAccessKey";
    public static String USE_TOKEN_SRV_PROP = "useTokenService";
    public static String AWS_REGION_URL_PROP = "awsRegionURL";
    public static String CONN_TIMEOUT_PROP = "connectionTimeout";
    public static String MAX_ERROR_RETRY_PROP = "maxErrorRetries";
    public static String DATA_XFER_TIMEOUT_PROP = "dataTransferTimeout";

    public static String DEFAULT_AWS_REGION_URL  = "https://dynamodb.us-east-1.amazonaws.com/";
    private AmazonDynamoDBClient m_dDbClient;


    /** Opens a connection to the data source, using the specified properties. */
    public void open( Properties connProperties ) 
            throws OdaException
    {
        try 
        {
            // A client left cached by an earlier open is reused, so a new one is created only when
            // none is held.
            AmazonDynamoDBClient dDbClient = m_dDbClient;
            if( dDbClient == null )
                dDbClient = DataAccessOperation.createClient( connProperties );
            // Cached before the ping so that, if the ping fails, the close() in the catch block
            // shuts this client down.
            m_dDbClient = dDbClient;    // cache the new client instance
            
            // locate the AWS service to query the designated usage type
            pingAWService( dDbClient );
        } 
        catch ( Exception ex ) 
        {
            // On any failure the client is shut down and cleared first, so the caller sees a
            // closed connection along with the OdaException.
            close();
            throw new OdaException( ex ); 
        }
    }

    /** Optimization hint from Consumer to provide its application context under which this connection is used. */
    public void setAppContext( Object context ) 
            throws OdaException
    {
        // do nothing; default ignore the context
        return;
    }

    /** Closes the connection. */
    public void close() 
            throws OdaException
    {
        if( m_dDbClient == null )
            return; // already closed
        
        try 
        {
            m_dDbClient.shutdown();
        } 
        catch ( Exception ex )
        {
            // ignore; not to interrupt 
        }
        // Cleared even when shutdown throws, so isOpen() then reports false and a second close()
        // returns at once.
        m_dDbClient = null;    
    }

    /** Returns true if the connection is NOT closed and is alive. */
    public boolean isOpen() 
            throws OdaException
    {
        return( m_dDbClient == null ) ? false : true;
    }
    
    /**
     * Returns null once the connection is closed.
     */
    AmazonDynamoDBClient getDbClient() { return m_dDbClient; }

    private static void pingAWService( AmazonDynamoDBClient dDbClient ) 
            throws RuntimeException
    {
        // does not return the connected result;
        // command throws detected error from the service
        DDbMetaData metaDataHelper = new DDbMetaData( dDbClient );
        // The listing is discarded. The call only makes any service error surface now, at open
        // time, as a runtime exception.
        metaDataHelper.getTablesList( 2 );
    }
    
    /** Gets the data set metadata for a specified query type. */
    public IDataSetMetaData getMetaData( String queryType ) 
        throws OdaException
    {
        return new DDbDataSetMetaData( this );
    }

    public IQuery newQuery( String dataSetType ) 
            throws OdaException
    {
        // Queries fetch the client through this connection on each use rather than keeping their
        // own copy.
        return new DDbQuery( this );
    }

    /** Gets the maximum number of concurrent queries this connection can create. */
    public int getMaxQueries()  
            throws OdaException
    {
        // no max limit
        return 0;
    }

    /** Commits all changes. */
    public void commit() 
            throws OdaException
    {
        // do nothing for DynamoDB
        return;
    }

    /** Rolls back all changes. */
    public void rollback()  
            throws OdaException
    {
        // do nothing for DynamoDB
        return;
    }

    /** Sets the preferred locale for retrieving localized messages. */
    public void setLocale( ULocale locale )
            throws OdaException
    {
        // do nothing; default ignore the locale
        return;
    }

}
