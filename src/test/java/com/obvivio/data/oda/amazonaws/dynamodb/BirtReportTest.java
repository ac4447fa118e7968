/*
 * Runs the driver inside BIRT itself, in three ways. The full report engine renders the example
 * music report to HTML against the local endpoint. The plug-in manifest supplies type names for
 * query metadata. BIRT's ODA consumer layer passes a decimal key parameter to a prepared
 * statement. Each test first goes through DynamoDBTestSupport, which starts the platform once, so
 * the engine factory and the extension registry can be found.
 */
package com.obvivio.data.oda.amazonaws.dynamodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.data.engine.odaconsumer.Connection;
import org.eclipse.birt.data.engine.odaconsumer.ConnectionManager;
import org.eclipse.birt.data.engine.odaconsumer.PreparedStatement;
import org.eclipse.birt.data.engine.odaconsumer.ResultSet;
import org.eclipse.birt.data.engine.odi.IResultObject;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.IResultSetMetaData;
import org.junit.Test;

public class BirtReportTest
{
    @Test
    public void exampleReportShowsTheStandInRows( ) throws Exception
    {
        // Must come before the factory lookup. It starts BIRT's platform on first use, and without
        // that createFactoryObject has no factory to return.
        String endpoint = DynamoDBTestSupport.endpoint( );
        IReportEngine engine = ( (IReportEngineFactory) Platform.createFactoryObject( 
                IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY ) ).createReportEngine( new EngineConfig( ) );
        // The design's data source named "dynamodb" is pointed at the local endpoint before the
        // run. The report then reads the items loaded from stubs/music.json rather than the URL
        // held in the design.
        IReportRunnable design = engine.openReportDesign( "examples/music.rptdesign" );
        ( (ReportDesignHandle) design.getDesignHandle( ) ).findDataSource( "dynamodb" )
                .setProperty( "awsRegionURL", endpoint );
        IRunAndRenderTask task = engine.createRunAndRenderTask( design );
        HTMLRenderOption options = new HTMLRenderOption( );
        ByteArrayOutputStream html = new ByteArrayOutputStream( );
        options.setOutputFormat( "html" );
        options.setOutputStream( html );
        task.setRenderOption( options );
        task.run( );
        // An empty error list prints as "[]". Any engine or data error therefore fails this check
        // and shows the errors in the message.
        assertEquals( "[]", task.getErrors( ).toString( ) );
        engine.destroy( );

        // The HTML bytes are decoded as UTF-8 so that cell texts can be matched as plain strings.
        String report = html.toString( StandardCharsets.UTF_8 );
        // every song is scanned, and the Query of the default keys adds one more Spring Reel
        for( String song : new String[]{ "Autumn Waltz", "Summer Nocturne", "Winter Fugue", "Harbor Lights", 
                "Paper Moon" } )
            assertEquals( song, 1, count( report, ">" + song + "<" ) );
        assertEquals( 2, count( report, ">Spring Reel<" ) );
        // A set value is expected with its members joined by ";" rather than the "|" that queries
        // use when no separator is given.
        assertTrue( report.contains( ">Classical;Jazz<" ) );
        // every album, fetched two a request
        for( String album : new String[]{ "Seasons", "Night Ferry", "Quiet Street", "Harbor Sessions", "Paper Moon Live" } )
            assertTrue( album, report.contains( ">" + album + "<" ) );
        // "Quiet Street" is both an album title and a song title, so it shows twice.
        assertEquals( 2, count( report, ">Quiet Street<" ) );
        // A number value must render as exactly 11.25 in the HTML.
        assertTrue( report.contains( ">11.25<" ) );
    }

    @Test
    public void typeNamesComeFromThePluginManifest( ) throws Exception
    {
        // The text lists Artist, SongTitle and Cover. Its parameter part names Artist and
        // SongTitle, which become parameters 1 and 2.
        IQuery music = DynamoDBTestSupport.prepare( 
                "v:11.0.5&|Music&|Artist&|SongTitle&|Cover&|Parameterized:&|H:Artist&|R:SongTitle", null );
        IResultSetMetaData metaData = music.getMetaData( );
        // Type names are looked up through the plug-in manifest held in the registry. Column 1,
        // Artist, reads "String" and column 3, Cover, reads "Binary".
        assertEquals( "String", metaData.getColumnTypeName( 1 ) );
        assertEquals( "Binary", metaData.getColumnTypeName( 3 ) );
        assertEquals( "String", music.getParameterMetaData( ).getParameterTypeName( 1 ) );
        assertEquals( "String", music.getParameterMetaData( ).getParameterTypeName( 2 ) );

        // With only a table name and no listed attributes, columns are gathered from scanned
        // items. AlbumId sorts first and has the type name "Number".
        IQuery albums = DynamoDBTestSupport.prepare( "Albums", null );
        assertEquals( "AlbumId", albums.getMetaData( ).getColumnName( 1 ) );
        assertEquals( "Number", albums.getMetaData( ).getColumnTypeName( 1 ) );
    }

    @Test
    public void decimalKeyParameterReachesTheQueryUnrounded( ) throws Exception
    {
        // Opens through BIRT's connection manager by the driver's extension id, as a report would,
        // rather than by constructing DynamoDBDriver directly.
        Connection connection = ConnectionManager.getInstance( ).openConnection( 
                "com.obvivio.data.oda.amazonaws.dynamodb", DynamoDBTestSupport.connectionProperties( ) );
        // The second argument is the data set type id. The parameter part names Album and TrackNo,
        // so both become parameters.
        PreparedStatement statement = connection.prepareStatement( 
                "v:11.0.5&|Tracks&|TrackNo&|SongTitle&|Parameterized:&|H:Album&|R:TrackNo", 
                "com.obvivio.data.oda.amazonaws.dynamodb.dataSet" );
        statement.setParameterValue( "Album", "Seasons" );
        // The value is a BigDecimal. The single expected row "3/Summer Nocturne" shows it matched
        // TrackNo 3 exactly.
        statement.setParameterValue( "TrackNo", new BigDecimal( 3 ) );
        statement.execute( );
        ResultSet resultSet = statement.getResultSet( );
        List<String> tracks = new ArrayList<String>( );
        // fetch returns null after the last row, which ends the loop.
        for( IResultObject track; ( track = resultSet.fetch( ) ) != null; )
            tracks.add( track.getFieldValue( "TrackNo" ) + "/" + track.getFieldValue( "SongTitle" ) );
        connection.close( );
        assertEquals( Arrays.asList( "3/Summer Nocturne" ), tracks );
    }

    /**
     * Counts the non-overlapping places where part occurs literally in text. Pattern.quote stops
     * characters such as "." or "(" in a title from acting as regex syntax. For example,
     * count("a<a<", "a<") is 2.
     */
    private static int count( String text, String part )
    {
        int count = 0;
        for( Matcher matcher = Pattern.compile( Pattern.quote( part ) ).matcher( text ); matcher.find( ); )
            count++;
        return count;
    }
}
