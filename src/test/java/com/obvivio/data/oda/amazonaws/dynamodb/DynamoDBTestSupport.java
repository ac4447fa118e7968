package com.obvivio.data.oda.amazonaws.dynamodb;

import com.obvivio.data.oda.amazonaws.dynamodb.impl.DDbConnection;
import com.obvivio.data.oda.amazonaws.dynamodb.impl.DynamoDBDriver;

import dynamodb.standin.DynamoDBStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.spec.QuerySpecification;
import org.eclipse.datatools.connectivity.oda.spec.util.QuerySpecificationHelper;

/**
 * Starts, once per test JVM, BIRT's platform (so that its extension registry holds plugin.xml) and
 * the DynamoDB stand-in with stubs/music.json; then opens connections and runs queries the way
 * BIRT calls them.
 */
public final class DynamoDBTestSupport
{
    public static final String RESULT_SET_EXTENSION_ID = "com.obvivio.data.oda.amazonaws.dynamodb.ddbResultSetExtension";

    private static DynamoDBStandIn sm_standIn;

    public static synchronized String endpoint( ) throws Exception
    {
        if( sm_standIn == null )
        {
            Platform.startup( new PlatformConfig( ) );
            sm_standIn = new DynamoDBStandIn( 0, new File( "stubs/music.json" ) );
        }
        return sm_standIn.getEndpoint( );
    }

    public static Properties connectionProperties( ) throws Exception
    {
        Properties props = new Properties( );
        props.setProperty( DDbConnection.ACCESS_KEY_PROP, "test" );
        props.setProperty( DDbConnection.SECRET_KEY_PROP, "test" );
        props.setProperty( DDbConnection.AWS_REGION_URL_PROP, endpoint( ) );
        return props;
    }

    public static IConnection openConnection( ) throws Exception
    {
        IConnection connection = new DynamoDBDriver( ).getConnection( null );
        connection.open( connectionProperties( ) );
        return connection;
    }

    /**
     * A specification of this plug-in's result set extension that holds the given data set
     * properties, as name and value pairs.
     */
    public static QuerySpecification specification( String... properties ) throws Exception
    {
        endpoint( );    // the registry must hold the extension
        QuerySpecification spec = new QuerySpecificationHelper( RESULT_SET_EXTENSION_ID ).createQuerySpecification( );
        for( int i = 0; i < properties.length; i += 2 )
            spec.setProperty( properties[i], properties[i + 1] );
        return spec;
    }

    /** A new query of an open connection, given the specification and then prepared. */
    public static IQuery prepare( String queryText, QuerySpecification spec ) throws Exception
    {
        IQuery query = openConnection( ).newQuery( null );
        query.setSpecification( spec );
        query.prepare( queryText );
        return query;
    }

    /** Executes the query and reads the named columns of every row by getString, joined by "/". */
    public static List<String> rows( IQuery query, String... columns ) throws Exception
    {
        List<String> rows = new ArrayList<String>( );
        IResultSet resultSet = query.executeQuery( );
        while( resultSet.next( ) )
        {
            StringBuilder row = new StringBuilder( );
            for( String column : columns )
                row.append( row.length( ) > 0 ? "/" : "" ).append( resultSet.getString( column ) );
            rows.add( row.toString( ) );
        }
        resultSet.close( );
        return rows;
    }
}
