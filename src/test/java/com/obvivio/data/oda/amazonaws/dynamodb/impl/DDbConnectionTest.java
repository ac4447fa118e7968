/*
 * Checks the connection's life cycle and what it reports. It covers the metadata answers of an
 * unopened connection and the refusal of malformed or wrongly versioned query text at prepare
 * time. It also covers opening with credentials and an endpoint, opening with an extra transport
 * property, and failing to open. A failed open must throw OdaException and leave isOpen false,
 * whether a key is missing or nothing listens at the endpoint.
 */
package com.obvivio.data.oda.amazonaws.dynamodb.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvivio.data.oda.amazonaws.dynamodb.DynamoDBTestSupport;

import java.net.ServerSocket;
import java.util.Properties;

import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IDataSetMetaData;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.junit.Test;

public class DDbConnectionTest
{
    @Test
    public void dataSourceMetaDataAnswersProductAndCapabilities( ) throws Exception
    {
        // The connection is never opened, yet getMetaData and newQuery both work.
        IConnection connection = new DynamoDBDriver( ).getConnection( null );
        IDataSetMetaData metaData = connection.getMetaData( null );

        assertSame( connection, metaData.getConnection( ) );
        assertEquals( "Amazon DynamoDB", metaData.getDataSourceProductName( ) );
        assertTrue( metaData.supportsInParameters( ) );
        assertTrue( metaData.supportsNamedParameters( ) );
        assertFalse( metaData.supportsOutParameters( ) );
        assertFalse( metaData.supportsMultipleResultSets( ) );
        assertFalse( metaData.supportsNamedResultSets( ) );
        assertEquals( IDataSetMetaData.sortModeNone, metaData.getSortMode( ) );
        // The query refuses sorting, matching the sortModeNone answer. The failure is an unchecked
        // UnsupportedOperationException, not an OdaException.
        try
        {
            connection.newQuery( null ).setSortSpec( null );
            fail( "a query sorts nothing" );
        }
        catch( UnsupportedOperationException expected )
        {
        }
    }

    @Test
    public void badQueryTextIsKeptOut( ) throws Exception
    {
        // An unopened connection is enough, because prepare rejects these texts itself.
        DDbQuery query = new DDbQuery( new DDbConnection( ) );
        try
        {
            // Two words are refused as a table name. The message repeats the text after "Invalid
            // query text: ".
            query.prepare( "select Music" );
            fail( "two words are no table name" );
        }
        catch( OdaException expected )
        {
            assertEquals( "Invalid query text: select Music", expected.getMessage( ) );
        }
        try
        {
            // The "v:" version prefix is read, but 9.9 is not supported. The outer message repeats
            // the text and its cause names the version.
            query.prepare( "v:9.9&|Music" );
            fail( "an unknown version is refused" );
        }
        catch( OdaException expected )
        {
            assertEquals( "Invalid query text: v:9.9&|Music", expected.getMessage( ) );
            assertEquals( "Unsupported query text version: v:9.9", expected.getCause( ).getMessage( ) );
        }
        try
        {
            // Both prepares failed, so the query holds no valid text. Asking for metadata fails
            // with that reason as the cause.
            query.getMetaData( );
            fail( "a refused text leaves the query unprepared" );
        }
        catch( OdaException expected )
        {
            assertEquals( "The query is not prepared with a valid query text.", expected.getCause( ).getMessage( ) );
        }
    }

    @Test
    public void opensWithKeysAndEndpointOnlyAndCloses( ) throws Exception
    {
        IConnection connection = new DynamoDBDriver( ).getConnection( null );
        connection.open( DynamoDBTestSupport.connectionProperties( ) );
        assertTrue( connection.isOpen( ) );
        connection.close( );
        assertFalse( connection.isOpen( ) );
    }

    @Test
    public void opensWithTransportProperty( ) throws Exception
    {
        Properties props = DynamoDBTestSupport.connectionProperties( );
        // A transport setting, here a 5000 connection timeout, is accepted alongside the required
        // properties.
        props.setProperty( DDbConnection.CONN_TIMEOUT_PROP, "5000" );
        IConnection connection = new DynamoDBDriver( ).getConnection( null );
        connection.open( props );
        assertTrue( connection.isOpen( ) );
    }

    @Test
    public void failedOpenThrowsAndStaysClosed( ) throws Exception
    {
        Properties noKey = DynamoDBTestSupport.connectionProperties( );
        // Removing the access key alone must make open fail.
        noKey.remove( DDbConnection.ACCESS_KEY_PROP );
        assertOpenFails( noKey );

        Properties nothingListens = DynamoDBTestSupport.connectionProperties( );
        // Binding port 0 lets the system pick a free port. The socket closes when the block ends,
        // so the URL points at a port where, most likely, nothing listens.
        try( ServerSocket socket = new ServerSocket( 0 ) )
        {
            nothingListens.setProperty( DDbConnection.AWS_REGION_URL_PROP, "http://localhost:" + socket.getLocalPort( ) + "/" );
        }
        // With no retries, the refused connection makes open fail at once instead of after
        // repeated attempts.
        nothingListens.setProperty( DDbConnection.MAX_ERROR_RETRY_PROP, "0" );
        assertOpenFails( nothingListens );
    }

    private static void assertOpenFails( Properties props ) throws OdaException
    {
        IConnection connection = new DynamoDBDriver( ).getConnection( null );
        try
        {
            connection.open( props );
            fail( "open must fail" );
        }
        catch( OdaException expected )
        {
        }
        // Checked after the catch, so a failed open must not leave the connection reporting itself
        // open.
        assertFalse( connection.isOpen( ) );
    }
}
