/*
 * Exercises how a query turns keys and filters into DynamoDB requests. The inputs are the key
 * parameters named by the query text and the filter expressions of the result set extension. The
 * effective query text shows which request was chosen: an IN on the hash key becomes BatchGetItem,
 * conditions on the hash and range keys become a Query, and conditions on other attributes become
 * a Scan filter. Invalid combinations are refused either by the specification's validation, as
 * BIRT runs it, or later by prepare.
 */
package com.obvivio.data.oda.amazonaws.dynamodb.impl;

import static com.obvivio.data.oda.amazonaws.dynamodb.DynamoDBTestSupport.RESULT_SET_EXTENSION_ID;
import static com.obvivio.data.oda.amazonaws.dynamodb.DynamoDBTestSupport.prepare;
import static com.obvivio.data.oda.amazonaws.dynamodb.DynamoDBTestSupport.rows;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.obvivio.data.oda.amazonaws.dynamodb.DynamoDBTestSupport;
import com.obvivio.data.oda.amazonaws.dynamodb.internal.impl.DDbFilterExpression;
import com.obvivio.data.oda.amazonaws.dynamodb.internal.impl.QueryModel;

import java.sql.Types;

import org.eclipse.datatools.connectivity.oda.IParameterMetaData;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.SortSpec;
import org.eclipse.datatools.connectivity.oda.spec.ExpressionArguments;
import org.eclipse.datatools.connectivity.oda.spec.ExpressionVariable;
import org.eclipse.datatools.connectivity.oda.spec.QuerySpecification;
import org.eclipse.datatools.connectivity.oda.spec.ValidationContext;
import org.eclipse.datatools.connectivity.oda.spec.manifest.ResultExtensionExplorer;
import org.eclipse.datatools.connectivity.oda.spec.result.FilterExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.SortSpecification;
import org.eclipse.datatools.connectivity.oda.spec.result.ColumnIdentifier;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.AndExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.NotExpression;
import org.eclipse.datatools.connectivity.oda.spec.util.QuerySpecificationHelper;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.SimpleValueExpression;
import org.junit.Test;

public class KeySearchTest
{
    /**
     * Lists three attributes and names Artist and SongTitle in its parameter part.
     */
    private static final String SONG_QUERY = "v:11.0.5&|Music&|Artist&|SongTitle&|Year&|Parameterized:&|H:Artist&|R:SongTitle";
    /**
     * Lists only Title and has no parameter part, so any narrowing must come from filters.
     */
    private static final String ALBUMS_QUERY = "v:11.0.5&|Albums&|Title";

    @Test
    public void keyParametersSelectTheItems( ) throws Exception
    {
        IQuery query = prepare( SONG_QUERY, null );
        IParameterMetaData parameters = query.getParameterMetaData( );
        // There is one parameter per key in the parameter part, numbered in that order: Artist
        // first, SongTitle second.
        assertEquals( 2, parameters.getParameterCount( ) );
        assertEquals( "Artist", parameters.getParameterName( 1 ) );
        assertEquals( "SongTitle", parameters.getParameterName( 2 ) );
        assertEquals( Types.VARCHAR, parameters.getParameterType( 2 ) );

        query.setString( "Artist", "Ada Quartet" );
        // With only Artist set, the result is all four of that artist's songs, ordered by title.
        assertEquals( asList( "Autumn Waltz", "Spring Reel", "Summer Nocturne", "Winter Fugue" ), rows( query, "SongTitle" ) );
        // Setting position 2 adds the SongTitle value, which narrows the result to one item.
        query.setString( 2, "Winter Fugue" );
        assertEquals( asList( "Winter Fugue" ), rows( query, "SongTitle" ) );
        // Nulling SongTitle and setting Artist by position returns to an artist-only search, here
        // for another artist.
        query.setNull( "SongTitle" );
        query.setObject( 1, "Cleo Vance" );
        assertEquals( asList( "Paper Moon", "Quiet Street" ), rows( query, "SongTitle" ) );
        // With no key values left, the query reads every item: all eight songs.
        query.clearInParameters( );
        assertEquals( 8, rows( query, "SongTitle" ).size( ) );
    }

    @Test
    public void filtersRunAsBatchGetQueryOrScan( ) throws Exception
    {
        // IN on AlbumId fetches albums 2 and 4 directly, as the effective text below shows with
        // BatchGetItem.
        assertEquals( asList( "Night Ferry", "Harbor Sessions" ), 
                rows( filtered( ALBUMS_QUERY, filter( "IN", "AlbumId", 2, 4 ) ), "Title" ) );
        // The upper bound "Summer~" includes every title that starts with "Summer", because "~"
        // sorts after letters and spaces. So "Summer Nocturne" < "Summer~", while "Spring Reel" >=
        // "Spring" at the lower end.
        assertEquals( asList( "Spring Reel", "Summer Nocturne" ), rows( filtered( "Music", and( 
                filter( "EQ", "Artist", "Ada Quartet" ), filter( "BETWEEN", "SongTitle", "Spring", "Summer~" ) ) ), "SongTitle" ) );
        assertEquals( asList( "Winter Fugue" ), rows( filtered( "Music", and( 
                filter( "EQ", "Artist", "Ada Quartet" ), filter( "BEGINS_WITH", "SongTitle", "W" ) ) ), "SongTitle" ) );
        // GT on Tracks runs as a Scan filter and keeps the albums with more than 10 tracks.
        assertEquals( asList( "Seasons", "Paper Moon Live" ), 
                rows( filtered( ALBUMS_QUERY, filter( "GT", "Tracks", 10 ) ), "Title" ) );
        // CONTAINS tests membership in the Genres set.
        assertEquals( asList( "Autumn Waltz", "Winter Fugue" ), 
                rows( filtered( "Music", filter( "CONTAINS", "Genres", "Classical" ) ), "SongTitle" ) );
        // NOT around CONTAINS is accepted, unlike NOT around BETWEEN, IN or BEGINS_WITH further
        // down.
        assertEquals( asList( "Spring Reel", "Harbor Lights", "Paper Moon" ), 
                rows( filtered( "Music", new NotExpression( filter( "CONTAINS", "Genres", "Classical" ) ) ), "SongTitle" ) );
    }

    @Test
    public void keyParameterValueOverridesTheFilterOnItsKey( ) throws Exception
    {
        // The filter fixes Artist to one value until a parameter value is set.
        IQuery query = filtered( SONG_QUERY, filter( "EQ", "Artist", "Cleo Vance" ) );
        assertEquals( asList( "Paper Moon", "Quiet Street" ), rows( query, "SongTitle" ) );
        // A parameter value set after prepare replaces the filter's value for the same key on the
        // next execution.
        query.setString( "Artist", "Bram Stokes" );
        assertEquals( asList( "Harbor Lights", "Night Ferry" ), rows( query, "SongTitle" ) );
    }

    @Test
    public void invalidSpecificationsAreRefused( ) throws Exception
    {
        // An AND of two conditions on Tracks is refused, as are negations of BETWEEN, IN and
        // BEGINS_WITH.
        assertInvalid( and( filter( "GT", "Tracks", 5 ), filter( "LT", "Tracks", 10 ) ) );
        assertInvalid( new NotExpression( filter( "BETWEEN", "Tracks", 5, 10 ) ) );
        assertInvalid( new NotExpression( filter( "IN", "Tracks", 5, 10 ) ) );
        assertInvalid( new NotExpression( filter( "BEGINS_WITH", "Title", "S" ) ) );

        // Hiding a projected column and adding a sort key are both refused by validation.
        QuerySpecificationHelper helper = new QuerySpecificationHelper( RESULT_SET_EXTENSION_ID );
        QuerySpecification projected = helper.createQuerySpecification( helper.createResultProjection( ) );
        projected.getResultSetSpecification( ).getResultProjection( ).hideResultColumn( new ColumnIdentifier( "Title" ) );
        assertInvalid( projected );
        SortSpecification sort = helper.createSortSpecification( );
        sort.addSortKey( new ColumnIdentifier( "Title" ), SortSpec.sortAsc );
        assertInvalid( helper.createQuerySpecification( sort ) );

        // Prepare refuses an EQ whose one argument is null. The cast gives filter an array holding
        // one null rather than a null array.
        assertNotPrepared( ALBUMS_QUERY, specification( filter( "EQ", "Title", (Object) null ) ) );
        // An operator built by hand as a DDbFilterExpression instead of being taken from the
        // manifest definitions is refused at prepare.
        assertNotPrepared( ALBUMS_QUERY, specification( new DDbFilterExpression( RESULT_SET_EXTENSION_ID, "LIKE", 
                new ExpressionVariable( "Title" ), new ExpressionArguments( "S%" ) ) ) );
        // A specification that filters on Artist and also binds a value for the Artist parameter
        // is refused. This differs from a value set after prepare, as in
        // keyParameterValueOverridesTheFilterOnItsKey.
        QuerySpecification bound = specification( filter( "EQ", "Artist", "Cleo Vance" ) );
        bound.setParameterValue( "Artist", "Bram Stokes" );
        assertNotPrepared( SONG_QUERY, bound );
    }

    @Test
    public void effectiveQueryTextShowsTheRequest( ) throws Exception
    {
        IQuery query = prepare( SONG_QUERY, null );
        query.setString( "Artist", "Ada Quartet" );
        // The hash key value is shown typed as S. No range key condition was given, so it prints
        // null.
        assertEquals( SONG_QUERY + " Query hash key value: {S: Ada Quartet, } range key condition: null", 
                query.getEffectiveQueryText( ) );
        // Numeric arguments appear as N values, one per key in the batch.
        assertEquals( ALBUMS_QUERY + " BatchGetItem hash key values: [{N: 2, }, {N: 4, }]", 
                filtered( ALBUMS_QUERY, filter( "IN", "AlbumId", 2, 4 ) ).getEffectiveQueryText( ) );
        // The Scan filter shows the attribute, its argument list and the GT operator.
        assertEquals( ALBUMS_QUERY + " Scan filter: {Tracks={AttributeValueList: [{N: 10, }], ComparisonOperator: GT, }}", 
                filtered( ALBUMS_QUERY, filter( "GT", "Tracks", 10 ) ).getEffectiveQueryText( ) );
        // With only a table name, the formatted text is the version prefix and the table, with no
        // trailing separators for the empty parts.
        assertEquals( "v:11.0.5&|Albums", QueryModel.formatQueryText( "Albums", null, null, null ) );
    }

    private static FilterExpression filter( String operator, String attribute, Object... values ) throws Exception
    {
        // Each argument is typed DECIMAL if it is a Number and VARCHAR otherwise, which includes
        // null.
        ExpressionArguments arguments = new ExpressionArguments( );
        for( Object value : values )
        {
            SimpleValueExpression argument = new SimpleValueExpression( value );
            argument.setOdaDataType( value instanceof Number ? Types.DECIMAL : Types.VARCHAR );
            arguments.addValue( argument );
        }
        DynamoDBTestSupport.endpoint( );  // the registry must hold the extension
        // The operator's definition comes from the extension's manifest entries, unlike the LIKE
        // filter built by hand in invalidSpecificationsAreRefused.
        return ResultExtensionExplorer.getInstance( ).getExtensionFilterDefinition( RESULT_SET_EXTENSION_ID, operator )
                .createExpression( new ExpressionVariable( attribute ), arguments );
    }

    private static FilterExpression and( FilterExpression... filters )
    {
        // The given filters are joined into one conjunction.
        AndExpression and = new AndExpression( );
        for( FilterExpression filter : filters )
            and.add( filter );
        return and;
    }

    private static QuerySpecification specification( FilterExpression filter )
    {
        // The specification belongs to this plug-in's result set extension and carries only the
        // filter.
        return new QuerySpecificationHelper( RESULT_SET_EXTENSION_ID ).createQuerySpecification( filter );
    }

    private static IQuery filtered( String queryText, FilterExpression filter ) throws Exception
    {
        return prepare( queryText, specification( filter ) );
    }

    private static void assertInvalid( FilterExpression filter ) throws Exception
    {
        assertInvalid( specification( filter ) );
    }

    /** As BIRT validates a specification before it hands it in. */
    private static void assertInvalid( QuerySpecification spec ) throws Exception
    {
        // Validation checks the specification against what this plug-in's extension contributor
        // declares and throws OdaException when it is not allowed. Reaching fail means it was
        // accepted.
        try
        {
            spec.validate( new ValidationContext( 
                    ResultExtensionExplorer.getInstance( ).getExtensionContributor( RESULT_SET_EXTENSION_ID ) ) );
            fail( "invalid: " + spec );
        }
        catch( OdaException expected )
        {
        }
    }

    private static void assertNotPrepared( String queryText, QuerySpecification spec ) throws Exception
    {
        try
        {
            // Opening the connection and preparing both run inside the try, so a failure from
            // either one counts.
            prepare( queryText, spec );
            fail( "not prepared: " + spec );
        }
        catch( OdaException expected )
        {
        }
    }
}
