/*
 * Integration tests that build one DynamoDB client from DynamoDBTestSupport's connection
 * properties and check DDbMetaData's answers against fixed expected values: the table names, the
 * hash and range keys of two tables with their JDBC types, and the attribute names gathered from
 * one table's items.
 */
package com.obvivio.data.oda.amazonaws.dynamodb.internal.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.obvivio.data.oda.amazonaws.dynamodb.DynamoDBTestSupport;
import com.amazonaws.services.dynamodb.model.KeySchema;

import java.sql.Types;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class DDbMetaDataTest
{
    /**
     * Set once in connect before any test runs and shared by all of them.
     */
    private static DDbMetaData sm_metaData;

    @BeforeClass
    public static void connect( ) throws Exception
    {
        sm_metaData = new DDbMetaData( DataAccessOperation.createClient( DynamoDBTestSupport.connectionProperties( ) ) );
    }

    @Test
    public void listsEveryTablePageByPage( )
    {
        assertEquals( Arrays.asList( "Albums", "Music", "Tracks" ), sm_metaData.getTablesList( 1 ) );
    }

    @Test
    public void describesTheKeySchemas( )
    {
        KeySchema music = sm_metaData.getTableKeySchema( "Music", true );
        assertEquals( "Artist", DDbMetaData.getHashKeyName( music ) );
        assertEquals( "SongTitle", DDbMetaData.getRangeKeyName( music ) );
        assertEquals( Types.VARCHAR, DDbMetaData.getRangeKeyDataType( music ) );

        KeySchema albums = sm_metaData.getTableKeySchema( "Albums", true );
        assertEquals( "AlbumId", DDbMetaData.getHashKeyName( albums ) );
        assertEquals( Types.NUMERIC, DDbMetaData.getHashKeyDataType( albums ) );
        // Albums has only a hash key, so the range-key name is expected to be null, not an
        // exception.
        assertFalse( DDbMetaData.hasRangeKey( albums ) );
        assertNull( DDbMetaData.getRangeKeyName( albums ) );
    }

    @Test
    public void findsTheAttributesOfTheScannedItems( )
    {
        // The two calls pass different numbers and expect different lists: the key attributes
        // Artist and SongTitle appear only in the first, and Samples only in the second.
        assertEquals( Arrays.asList( "AlbumTitle", "Artist", "Cover", "Genres", "Ratings", "SongTitle", "Year" ),
                sm_metaData.getTableAttributes( "Music", 1, 50 ) );
        assertEquals( Arrays.asList( "AlbumTitle", "Cover", "Genres", "Ratings", "Samples", "Year" ),
                sm_metaData.getTableNonKeyAttributes( "Music", 20, 3 ) );
    }
}
