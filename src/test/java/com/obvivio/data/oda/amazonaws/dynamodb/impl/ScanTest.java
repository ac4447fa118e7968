/*
 * Covers scans without key conditions. It tests where column names and types come from, paging and
 * the row cap, and how each kind of attribute reads through the result set. Columns come from the
 * attributes listed in the query text, in their order; otherwise they come from items scanned at
 * prepare time, in name order, with the metadata scan limit deciding how many items are looked at.
 * When nothing is scanned, key attributes and type hints decide the types. A value an item lacks
 * reads as null, with wasNull true.
 */
package com.obvivio.data.oda.amazonaws.dynamodb.impl;

import static com.obvivio.data.oda.amazonaws.dynamodb.DynamoDBTestSupport.openConnection;
import static com.obvivio.data.oda.amazonaws.dynamodb.DynamoDBTestSupport.prepare;
import static com.obvivio.data.oda.amazonaws.dynamodb.DynamoDBTestSupport.rows;
import static com.obvivio.data.oda.amazonaws.dynamodb.DynamoDBTestSupport.specification;
import static com.obvivio.data.oda.amazonaws.dynamodb.impl.DDbQuery.DataSetProperties.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvivio.data.oda.amazonaws.dynamodb.internal.impl.DDbMetaData;
import com.obvivio.data.oda.amazonaws.dynamodb.internal.impl.ScanTableOperation;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.datatools.connectivity.oda.IBlob;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.IResultSetMetaData;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.junit.Test;

public class ScanTest
{
    /**
     * All eight items of Music, in the order a full scan returns them.
     */
    private static final List<String> SONGS = asList( "Autumn Waltz", "Spring Reel", "Summer Nocturne", "Winter Fugue",
            "Harbor Lights", "Night Ferry", "Paper Moon", "Quiet Street" );

    @Test
    public void columnsComeFromTheScannedItemsOrTheListedAttributes( ) throws Exception
    {
        // No attributes are listed, so column names are gathered from scanned items and sorted by
        // name.
        assertEquals( asList( "AlbumTitle", "Artist", "Cover", "Genres", "Ratings", "SongTitle", "Year" ),
                columns( prepare( "Music", null ) ) );
        // Samples shows as a column only when the scan limit is raised to 8, whether through the
        // specification or through setMetaDataScanLimit.
        assertTrue( columns( prepare( "Music", specification( RT_META_DATA_SCAN_LIMIT, "8" ) ) ).contains( "Samples" ) );
        DDbQuery widened = (DDbQuery) prepare( "Music", null );
        widened.setMetaDataScanLimit( 8 );
        assertTrue( columns( widened ).contains( "Samples" ) );
        // Listed attributes keep the listed order, Title before AlbumId.
        assertEquals( asList( "Title", "AlbumId" ), columns( prepare( "v:11.0.5&|Albums&|Title&|AlbumId", null ) ) );
    }

    @Test
    public void everyRowComesBackPageByPageUpToTheRowCap( ) throws Exception
    {
        // A fetch size of 3 splits the eight items into pages of 3, 3 and 2, and rows still
        // returns all of them in order.
        IQuery query = prepare( "Music", specification( AWS_FETCH_SIZE_PROP, "3" ) );
        assertEquals( SONGS, rows( query, "SongTitle" ) );
        // The cap of 5 ends the result after the first five rows.
        query.setMaxRows( 5 );
        assertEquals( SONGS.subList( 0, 5 ), rows( query, "SongTitle" ) );
        ScanTableOperation scan = new ScanTableOperation( ( (DDbConnection) openConnection( ) ).getDbClient( ) );
        // Called directly with nulls and zeros, fetchItems reports all eight items of the table.
        assertEquals( 8, scan.fetchItems( "Music", null, null, 0, 0 ) );
    }

    @Test
    public void readsSetsBinariesAndMissingAttributes( ) throws Exception
    {
        IResultSet songs = prepare( "Music", null ).executeQuery( );
        songs.next( );
        assertEquals( "Classical|Jazz", songs.getString( "Genres" ) );
        // Reading the binary value as a string a second time gives the same text.
        assertEquals( "A 1F 80 FF ", songs.getString( "Cover" ) );
        assertEquals( "A 1F 80 FF ", songs.getString( "Cover" ) );
        songs.next( );
        // The second item has no Ratings, so getString gives null and wasNull turns true.
        assertNull( songs.getString( "Ratings" ) );
        assertTrue( songs.wasNull( ) );
        // getInt on a missing value returns 0, and only wasNull tells this apart from a stored 0.
        assertEquals( 0, songs.getInt( "Ratings" ) );
        assertTrue( songs.wasNull( ) );
        assertNull( songs.getBlob( "Cover" ) );
        assertTrue( songs.wasNull( ) );
        // Column positions are 1-based, and Year is seventh in the sorted list. A name that is not
        // a column yields 0 rather than throwing.
        assertEquals( 7, songs.findColumn( "Year" ) );
        assertEquals( 0, songs.findColumn( "Samples" ) );
        try
        {
            // A position past the column count throws OdaException.
            songs.getString( 8 );
            fail( "there are seven columns" );
        }
        catch( OdaException expected )
        {
        }

        // With ";" as the set separator and Samples now scanned, column 4 is still Genres, because
        // Samples sorts after Ratings.
        IQuery separated = prepare( "Music", specification( SET_VALUE_SEPR_PROP, ";", RT_META_DATA_SCAN_LIMIT, "8" ) );
        songs = separated.executeQuery( );
        songs.next( );
        assertEquals( "Classical;Jazz", songs.getString( 4 ) );
        IBlob cover = songs.getBlob( "Cover" );
        // Blob positions are 1-based, so getBytes(3, 2) returns bytes 3 and 4 of the four. A
        // second call gives the same bytes.
        assertEquals( 4, cover.length( ) );
        assertArrayEquals( new byte[]{ (byte) 0x80, (byte) 0xFF }, cover.getBytes( 3, 2 ) );
        assertArrayEquals( new byte[]{ (byte) 0x80, (byte) 0xFF }, cover.getBytes( 3, 2 ) );
        songs.next( );
        songs.next( );
        songs.next( );
        // The fourth row holds Samples. A length of -1 reads from position 1 to the end, which is
        // all three bytes.
        assertArrayEquals( new byte[]{ 1, 2, (byte) 0xC0 }, songs.getBlob( "Samples" ).getBytes( 1, -1 ) );
        InputStream samples = songs.getBlob( "Samples" ).getBinaryStream( );
        byte[] read = new byte[2];
        // The stream gives 2 bytes, then the single remaining byte, which read stores at index 0.
        assertEquals( 2, samples.read( read, 0, 2 ) );
        assertEquals( 1, samples.read( read, 0, 2 ) );
        assertEquals( (byte) 0xC0, read[0] );
    }

    @Test
    public void readsNumbers( ) throws Exception
    {
        IResultSet albums = prepare( "v:11.0.5&|Albums&|Title&|Tracks&|Price", null ).executeQuery( );
        albums.next( );
        // The first album has 12 tracks and a price of 9.99. The price is read as a double and, at
        // position 3, as a BigDecimal.
        assertEquals( 12, albums.getInt( "Tracks" ) );
        assertEquals( 9.99, albums.getDouble( "Price" ), 0 );
        assertEquals( new BigDecimal( "9.99" ), albums.getBigDecimal( 3 ) );
        try
        {
            // A string attribute is not converted to a number, so getInt throws OdaException.
            albums.getInt( "Title" );
            fail( "a title is no number" );
        }
        catch( OdaException expected )
        {
        }
        albums.next( );
        albums.next( );
        albums.next( );
        // The fourth album has no Price, so getBigDecimal returns null and wasNull is true.
        assertNull( albums.getBigDecimal( "Price" ) );
        assertTrue( albums.wasNull( ) );
    }

    @Test
    public void columnTypesComeFromTheKeysTheScannedValuesOrTheHints( ) throws Exception
    {
        DDbQuery music = (DDbQuery) prepare( "Music", null );
        IResultSetMetaData metaData = music.getMetaData( );
        // Artist is VARCHAR and marked as never null. Cover, typed from scanned values, is BINARY
        // and nullable.
        assertEquals( Types.VARCHAR, metaData.getColumnType( 2 ) );
        assertEquals( IResultSetMetaData.columnNoNulls, metaData.isNullable( 2 ) );
        assertEquals( Types.BINARY, metaData.getColumnType( 3 ) );
        assertEquals( IResultSetMetaData.columnNullable, metaData.isNullable( 3 ) );
        // The hints list attributes by kind, joined by "&|". Artist and SongTitle do not appear
        // among the strings.
        assertEquals( "Cover", music.getBinaryAttributeNamesHint( metaData ) );
        assertEquals( "AlbumTitle&|Genres&|Ratings&|Year", music.getStringAttributeNamesHint( metaData ) );

        // With a scan limit of 0 nothing is read. AlbumId gets NUMERIC, and Title and Artist take
        // BINARY and VARCHAR from the hints.
        DDbQuery hinted = (DDbQuery) prepare( "v:11.0.5&|Albums&|AlbumId&|Title&|Artist", specification( 
                RT_META_DATA_SCAN_LIMIT, "0", BINARY_ATTR_NAMES, "Title", STRING_ATTR_NAMES, "Artist" ) );
        metaData = hinted.getMetaData( );
        assertEquals( Types.NUMERIC, metaData.getColumnType( 1 ) );
        assertEquals( Types.BINARY, metaData.getColumnType( 2 ) );
        assertEquals( Types.VARCHAR, metaData.getColumnType( 3 ) );
        assertEquals( "Title", hinted.getBinaryAttributeNamesHint( metaData ) );
        assertEquals( "Artist", hinted.getStringAttributeNamesHint( metaData ) );
    }

    @Test
    public void designTimeCallsReadTheTable( ) throws Exception
    {
        DDbQuery query = (DDbQuery) openConnection( ).newQuery( null );
        // The design-time lookup reads up to five items of Albums and returns their attribute
        // names sorted.
        assertEquals( asList( "AlbumId", "Artist", "Price", "Title", "Tracks" ), query.fetchColumnAttributes( "Albums", 5 ) );
        // The key schema of Music names SongTitle as its range key.
        assertEquals( "SongTitle", DDbMetaData.getRangeKeyName( query.fetchTableKeySchema( "Music" ) ) );
    }

    private static List<String> columns( IQuery query ) throws OdaException
    {
        List<String> columns = new ArrayList<String>( );
        // Column numbers run from 1 up to and including the count.
        for( int i = 1; i <= query.getMetaData( ).getColumnCount( ); i++ )
            columns.add( query.getMetaData( ).getColumnName( i ) );
        return columns;
    }
}
