package com.obvivio.data.oda.amazonaws.dynamodb.internal.impl;

import com.obvivio.data.oda.amazonaws.dynamodb.impl.DDbParameterMetaData;
import com.obvivio.data.oda.amazonaws.dynamodb.impl.DDbQuery;
import com.obvivio.data.oda.amazonaws.dynamodb.impl.DDbResultSetMetaData;
import com.obvivio.data.oda.amazonaws.dynamodb.nls.Messages;
import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.ComparisonOperator;
import com.amazonaws.services.dynamodb.model.Condition;
import com.amazonaws.services.dynamodb.model.KeySchema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.PatternSyntaxException;

import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.spec.QuerySpecification;
import org.eclipse.datatools.connectivity.oda.spec.ValidationContext;
import org.eclipse.datatools.connectivity.oda.spec.result.FilterExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.ResultSetSpecification;
import org.eclipse.datatools.connectivity.oda.spec.util.QuerySpecificationHelper;
import org.eclipse.datatools.connectivity.oda.spec.util.ValidatorUtil;

/**
 * Represents the model of a query and how it is parsed.
 */
public class QueryModel
{
    // Cache of data set provider-defined query properties
    private DDbQuery m_query;

    // Results of parsing steps
    private String m_tableName;
    private List<String> m_attributesToGet;

    // Parsed search conditions
    private FilterModel m_filterModel = new FilterModel( this );

    // Reference to helper to manage query parameter settings
    private ParameterHelper m_paramHelper = new ParameterHelper();

    private Integer m_metaDataScanLimit;
    public static final int DEFAULT_RUNTIME_METADATA_SCAN_LIMIT = 1;
    
    /*
     * Constants
     */
    private static final String RESULT_SET_EXT_ID = 
        "com.obvivio.data.oda.amazonaws.dynamodb.ddbResultSetExtension"; //$NON-NLS-1$

    private static final String EMPTY_STRING = ""; //$NON-NLS-1$
    
    // singleton processor instance to encapsulate the query text format class 
    private static TextProcessor sm_formatter = ( new QueryModel() ).new TextProcessor();

    private static final String sm_packageName = QueryModel.class.getPackage().getName();

    // convenience method to format query text
    public static String formatQueryText( String tableName, 
                            List<String> attributesToGet,
                            String paramHashKey,
                            String paramRangeKey )
    {
        // Formatting reads no instance state, so one shared instance serves every call.
        return sm_formatter.formatQueryText( tableName, 
                                attributesToGet, 
                                paramHashKey, 
                                paramRangeKey );
    }

    /*
     * An equivalent query formatter using the SDK model
     */
    private String formatQuerySearchConditions( ) 
    {
        // cannot continue unless there exists filter conditions to translate into a search request
        Map<String,Condition> scanConditions = createScanTableConditions( );
        // Without filter conditions or key parameter values, nothing is appended after the query
        // text.
        if ( scanConditions.isEmpty( ) ) 
        {
            return EMPTY_STRING;
        }

        // the structure used to define primary hash and/or range key for a query request
        if ( canQueryByPrimaryKey( scanConditions ) )
        {
            // A primary-key query uses at most one hash key value and the condition on the range
            // key. If neither is present, nothing is appended.
            AttributeValue hashValueToQuery = getHashKeyAttributeValue( scanConditions );
            Condition rangeConditionToQuery = getRangeKeyCondition( scanConditions );
            if ( hashValueToQuery == null && rangeConditionToQuery == null )
            {
                return EMPTY_STRING;
            }
            return Messages.bind( Messages.queryModel_queryRequestFormat, 
                        hashValueToQuery, 
                        rangeConditionToQuery );
        }

        // the structure to search request using batchGet
        if ( canSearchByBatchGet( scanConditions ) )
        {
            // BatchGet is tried only when a primary-key query does not apply. Otherwise the
            // conditions are written as a scan.
            List<AttributeValue> keysToGetInBatch = getBatchHashKeyAttributeValues( scanConditions );
            return Messages.bind( Messages.queryModel_batchGetRequestFormat, keysToGetInBatch );
        }

        // the structure used in a scan request
        return Messages.bind( Messages.queryModel_scanRequestFormat, scanConditions );
    }

    static Logger getLogger( )
    {
        // All classes in this package share one logger, named after the package.
        return Logger.getLogger( sm_packageName );
    }

    /**
     * Constructs an instance of this class and parses the given query text.
     * 
     * @param queryText         the query text, which must adhere to the format defined by this class; 
     *                      valid format may differ in different versions
     * @param query         the related query instance
     * @throws OdaException
     */
    public QueryModel( String queryText, DDbQuery query) throws OdaException
    {
        // A null query is rejected by this constructor. The parse-only constructor accepts no
        // query, and without one, methods that fetch metadata from the query cannot be used.
        if ( query == null )
            throw new OdaException( new IllegalArgumentException( "null DDbQuery" ) );
        initialize( queryText, query ); 
    }

    /**
     * minimal constructor for creating a lite version of model that only capable of parsing query 
     * @param queryText     the query text, which must adhere to the format defined by this class 
     * @throws OdaException
     */
    QueryModel( String queryText ) throws OdaException
    {
        initialize( queryText, null );
    }

    /**
     * Constructs an uninitialized instance of this class.
     */
    private QueryModel( ) 
    {
    }

    private void initialize( String queryText, DDbQuery query ) throws OdaException
    {
        m_query = query;
        // initialize and parse the given query text
        TextProcessor parser = new TextProcessor( );
        // Parsing replaces the table name and attributes from any earlier parse.
        parser.parse( queryText );
    }

    /*
     * Overrides the method to return the text representation of this query.
     */
    @Override
    public String toString( )
    {
        String tableName = getTableName( );
        String queryTableAndAttributes = 
            formatQueryText( tableName, 
                    getColumnAttributes( ), 
                    getParameterizedHashKey( ),
                    getParameterizedRangeKey( ) );
        
        // The search-condition text is appended directly after the formatted query text. It is
        // empty when there are no conditions.
        StringBuffer queryText = new StringBuffer( queryTableAndAttributes );
        String whereStatement = formatQuerySearchConditions( );
        queryText.append( whereStatement );
        
        return queryText.toString( );
    }
    
    /**
     * Returns true if this query model is initialized with valid
     * table name; false, otherwise.
     */
    public boolean isValid( )
    {
        // The table name comes from parsing, so blank query text gives an invalid model.
        return ( m_tableName != null ) && ( ! m_tableName.isEmpty( ));
    }

    /**
     * Returns the name of the table to access.
     */
    public String getTableName( )
    {
        return m_tableName;
    }
    
    /**
     * Gets the limit of items to scan when determining runtime metadata,
     * or DEFAULT_RUNTIME_METADATA_SCAN_LIMIT if not specified.
     */
    private int getRuntimeMetaDataScanLimit( )
    {
        // Null means no limit was set. Zero is a valid explicit limit and is returned as is.
        if ( m_metaDataScanLimit == null )
            return DEFAULT_RUNTIME_METADATA_SCAN_LIMIT;
        
        return m_metaDataScanLimit.intValue();
    }
    
    /**
     * Sets the limit of items to scan when determining runtime metadata.
     * @param limit Any non-negative integer will be accepted; 
     * any value less than 0 is ignored.
     */
    public void setMetaDataScanLimit( int limit )
    {
        // Negative limits are ignored, so a stored limit is never negative. Once a limit is set,
        // it cannot be reset to the default through this method.
        if ( limit >= 0 )
           m_metaDataScanLimit = Integer.valueOf( limit );
    }

    /**
     * Returns the list of column attributes specified in the query, or
     * on-the-fly attribute types if the query does not specify any explicit 
     * columns to retrieve and a related query is present.
     */
    public List<String> getColumnAttributes( )
    {
        // the construct-on-demand list when there is no explicit attributesToGet
        if ( ( m_attributesToGet == null || m_attributesToGet.isEmpty( ) ) && 
             m_query != null )
            m_attributesToGet = m_query.fetchColumnAttributes( getTableName( ), 
                                                                getRuntimeMetaDataScanLimit( ) );
        
        // This may be null when there is no related query and the text named no attributes. A
        // fetched list is kept and not fetched again, unless it came back empty.
        return m_attributesToGet;
    }
    
    // a cached DynamoDb system object as the key schema that's used by all models
    private KeySchema m_tableKeySchema;
    public KeySchema getKeySchema( )
    {
        // The first fetched schema is cached, and this requires a related query. A null result is
        // fetched again on the next call.
        if ( m_tableKeySchema == null )
            m_tableKeySchema = m_query.fetchTableKeySchema( getTableName( ) );
        
        return m_tableKeySchema;
    }
    
    // a convenience method that returns the specified or the default hash key name
    public String getHashKeyName( )
    {
        return DDbMetaData.getHashKeyName( getKeySchema( ) );
    }
    
    // a convenience method that returns the specified or the null range key name
    public String getRangeKeyName( )
    {
        return DDbMetaData.getRangeKeyName( getKeySchema( ) );
    }
    
    /*
     * Resets the parsed members before processing a new query
     */
    private void resetParsedState( )
    {
        m_tableName = null;
        m_attributesToGet = null;
    }

    /**
     * Returns the DDbResultSetMetaData instance as the query metadata for this DDb data set 
     * or null if unavailable.
     */
    private DDbResultSetMetaData m_rsMetaData;
    public DDbResultSetMetaData getDDbResultSetMetaData( )
    {
        // The metadata is built once, from the column attributes and key schema as they are at
        // that first call. It stays null when there is no related query.
        if ( m_rsMetaData == null && 
             m_query != null )
            m_rsMetaData = new DDbResultSetMetaData( m_query, 
                    getColumnAttributes( ), getKeySchema( ) );
        
        return m_rsMetaData;
    }
    
    // a convenience method for accessing the attributes' data types of the queried table
    public DDbMetaData.AttributesDataTypes getAttributesDataTypes( 
            DDbQuery.DataSetProperties dsProperties, AmazonDynamoDBClient dynamoDbClient )
    {
        // at run-time when accessing data set metadata, use only the specified number of items to scan
        // the specified attribute data types are used rather than scanned
        int scanLimit = dsProperties.getRuntimeMetaDataScanLimit( );
        // The data set property wins unless it is negative or equals the default of 1; then the
        // model's own limit is used. For example, a property of 5 gives 5; a property of 1 with a
        // model limit of 10 gives 10; a property of -1 with no model limit gives 1.
        if ( scanLimit < 0 || scanLimit == DEFAULT_RUNTIME_METADATA_SCAN_LIMIT )
            scanLimit = getRuntimeMetaDataScanLimit( );
        
        return DDbMetaData.getTableAttributesMetaDataImpl( getTableName( ), 
                                                    getColumnAttributes( ), 
                                                    dsProperties.getBinaryAttributeNames( ),
                                                    dsProperties.getStringAttributeNames( ),
                                                    dynamoDbClient, 
                                                    scanLimit,
                                                    dsProperties.getAWSFetchSize( ),
                                                    false );
    }
    
    /**
     * Gets the cached DDbParameterMetaData instance as the parameter metadata for this query, 
     * or null if no parameters are allowed.
     */
    private DDbParameterMetaData m_paramMetaData;
    public DDbParameterMetaData getDDbParameterMetaData( )
    {
        // no parameter for a scan request
        if ( ! allowsParameters( ) )
            return null;    

        if ( m_paramMetaData == null && 
             m_query != null )
            m_paramMetaData = new DDbParameterMetaData( m_query );
        
        return m_paramMetaData;
    }
    
    private boolean allowsParameters( )
    {
        return DDbMetaData.canSearchByQueryParameters( getKeySchema( ) ) ;
    }
    
    /**
     * Returns true if the given search conditions can be served by a query request
     * on the primary key. If no conditions are given, the merged scan table conditions
     * of filter specification and primary key parameter values are used.
     * <p>Returns false if the table's key schema does not allow parameters.
     */
    public boolean canQueryByPrimaryKey( Map<String,Condition> scanConditions )
    {
        // When the key schema allows no parameters, no query request is made, whatever conditions
        // are given.
        if ( ! allowsParameters( ) )
            return false;
        
        if ( scanConditions == null ) 
            scanConditions = createScanTableConditions( );
        
        return FilterModel.canSearchByQueryRequest( getHashKeyName( ),
                                            getRangeKeyName( ), 
                                            scanConditions );
    }
    
    /**
     * Returns true if the query is supported by BatchGetItem request. A filter
     * condition for hash-key attribute must exist. Querying by range key is not allowed.
     */
    public boolean canSearchByBatchGet( Map<String,Condition> searchConditions )
    {
        // tables with a range key are not searched by batchGet
        if ( getRangeKeyName( ) != null )
            return false;
        // This is reached only for tables without a range key.
        return FilterModel.canSearchByBatchGet( getHashKeyName( ), searchConditions );
    }
    
    /**
     * Creates and returns the merged list of union filter specification
     * and key parameter defintions. If an associated value exists for
     * a key parameter binding, any previous filter specification definition
     * would be overridden.
     */
    public Map<String,Condition> createScanTableConditions( )
    {
        // The filter conditions are copied into a new map, so the key-parameter overrides below do
        // not change the filter model's own conditions.
        Map<String,Condition> scanConditions = new HashMap<String,Condition>( getFilterSpecConditions( ) );

        // overwrite the existing filter condition if there is assigned value for hash key parameter
        if ( hasHashKeyParamValue( ) )
        {
            Condition hashKeyCondition = createHashKeyParamCondition( );
            // The condition is null when the parameter value cannot be turned into an attribute
            // value. In that case the filter condition on that key, if any, is kept.
            if ( hashKeyCondition != null )
            {
                String key = getHashKeyName( );
                // A bound hash key parameter value replaces any filter condition on the same
                // attribute. The replaced condition is logged at info level.
                Condition previous = scanConditions.put( key, hashKeyCondition );
                if ( previous != null )
                    getLogger( ).info( Messages.bind( 
                            Messages.queryModel_overrodeFilterValue, previous, key ) );
            }
        }
        // overwrite the existing filter condition if there is a parameter-assigned value for range key name
        if ( hasRangeKeyParamValue( ) )
        {
            Condition rangeKeyCondition = createRangeKeyParamCondition( );
            if ( rangeKeyCondition != null )
            {
                String key = getRangeKeyName( );
                Condition previous = scanConditions.put( key, rangeKeyCondition );
                if ( previous != null )
                    getLogger( ).info( Messages.bind(     
                            Messages.queryModel_overrodeFilterValue, previous, key ) );
            }
        }
        
        return scanConditions;
    }
    
    public AttributeValue getHashKeyAttributeValue( Map<String,Condition> searchConditions )
    {
        // get the hash key values specified in this search expression
        List<AttributeValue> hashKeyList = getHashKeyAttributeValues( 
                searchConditions, FilterModel.getQueryTableOperators( ) );
        
        // should only be recording a single value for a given table's hash key attribute
        return ( ( hashKeyList == null || hashKeyList.size( ) < 1 ) ? null : hashKeyList.get( 0 ) );
    }

    public List<AttributeValue> getBatchHashKeyAttributeValues( Map<String,Condition> searchConditions )
    {
        return getHashKeyAttributeValues( searchConditions, FilterModel.getBatchGetOperators( ) );
    }

    private List<AttributeValue> getHashKeyAttributeValues( Map<String,Condition> searchConditions, 
                                                    List<String> allowedOperations )
    {
        if ( searchConditions == null )
            return Collections.emptyList( );
        
        // check the given search conditions to get the one associated to the hash key name
        Condition hashKeyCondition = searchConditions.get( getHashKeyName( ) );
        if ( hashKeyCondition == null )
            return Collections.emptyList( );
        
        // only the given operators are allowed on the hash key
        String hashOperation = hashKeyCondition.getComparisonOperator( );
        // A condition on the hash key whose operator is not in the allowed list counts the same as
        // no hash key condition.
        if ( ! allowedOperations.contains( hashOperation ) )
            return Collections.emptyList( );
        
        return hashKeyCondition.getAttributeValueList( );
    }

    public Condition getRangeKeyCondition( Map<String,Condition> searchConditions )
    {
        // The range key condition is returned whatever its operator is.
        return ( ( searchConditions != null ) ? searchConditions.get( getRangeKeyName( ) ) : null );
    }

    /**
     * Parses the given query specification, checks that it conforms to the query text
     * segment defined by this parser, and adds it into the query's current specification
     * if valid. A null query specification is ignored by this method.
     * 
     * @param querySpec
     * @throws OdaException
     */
    public void addQuerySpec( QuerySpecification querySpec ) throws OdaException
    {
        if ( querySpec == null )
            return;    // nothing to parse
            
        // insert parameter definition and valid values, if any, into ValidationContext
        ValidationContext validator = 
            ExprValidator.addQuerySpecParametersToContext( querySpec, null );

        // parse and validate the query's result set specification 
        addResultSetSpec( querySpec.getResultSetSpecification( ), validator );
    }

    // parses the given result set specification
    private void addResultSetSpec( ResultSetSpecification resultSetSpec, ValidationContext validator ) 
        throws OdaException
    {
        // search the result set spec for filter expression
        if ( resultSetSpec == null )
            return;
        
        // parse the filter specification as the search conditions to this query
        FilterExpression filterExpr = getFilterSpec( resultSetSpec );
        if ( filterExpr == null )
        {
            return;    // no filter condition; assume it is not an error
        }

        // Validation runs before the spec is stored, so an invalid filter is never kept. A
        // validation failure is rethrown unchanged. Only a failure while storing the validated
        // spec is wrapped with the filter expression.
        boolean isParsed = false;
        try
        {
            m_filterModel.validateFilterSpec( filterExpr, validator );        
            isParsed = true;
            m_filterModel.setFilterSpec( filterExpr );
        }
        catch ( OdaException e )
        {
            throw ( isParsed ? ValidatorUtil.newFilterExprException( filterExpr, e ) : e );
        }
    }
    
    private Map<String,Condition> getFilterSpecConditions( )
    {
        return m_filterModel.getFilterSpecConditions( );
    }

    // extracts the filter specification from the given result set specification, if exists
    private static FilterExpression getFilterSpec( ResultSetSpecification resultSetSpec )
    {
        return ( ( resultSetSpec != null ) ? resultSetSpec.getFilterSpecification( ) : null ); 
    }    

    public static String [] splitStringSegments( String str, String delimiter )
    {
        // A throwaway instance is created only to reach the inner TextProcessor. The delimiter is
        // escaped so that split treats it literally. For example, "&|" becomes "&\|", and "a&|b"
        // splits into "a" and "b".
        return str.split( ( new QueryModel( ) ).new TextProcessor( ).
                       escapeRegExMetaChars( delimiter ) );
    }
    
    private static OdaException newInvalidQueryException( String queryText )    
    {
        return new OdaException( Messages.bind( Messages.queryModel_invalidQueryText, queryText ) );    
    }

    /**
     * Clears any existing data source parameter bindings of the value being
     * passed through the outside data set parameter binding, typically through insertInParameter( ).
     * This method is a pair-call to parameter binding initialization prior
     * to populating the latest values in outgoing calls.
     * @throws OdaException
     */
    public void clearInParameters( ) throws OdaException
    {
        // This clears whatever value map the current query specification returns. With no
        // specification, the map is empty.
        m_paramHelper.getValues( ).clear( );
    }
    
    // sets the specified parameter identifier name to the indicated value
    public void setParameterValue( String ddbAttrNameOrParamId, Object paramValue ) 
    {
        m_paramHelper.setValue( ddbAttrNameOrParamId, paramValue );
    }

    // sets the parameter value specified by the 1-based parameter index to the indicated value
    public void setParameterValue( int paramPositionIndex, Object paramValue ) 
    {
        m_paramHelper.setValue( paramPositionIndex, paramValue );
    }

    private boolean hasHashKeyParamValue( )
    {
        return m_paramHelper.getHashKeyParamValue( ) != null;
    }

    private AttributeValue createHashKeyParamAttrValue( )
    {
        Object paramValue = m_paramHelper.getHashKeyParamValue( );
        return m_filterModel.createPrimaryKeyAttributeValue( paramValue, DDbParameterMetaData.HASH_KEY_PARAM_ID );
    }

    // creates an equality condition on the hash key with the assigned parameter value
    private Condition createHashKeyParamCondition( )
    {
        AttributeValue attrValue = createHashKeyParamAttrValue( );
        if ( attrValue == null )
            return null;

        // A parameter value always becomes a single-value equality condition.
        return new Condition( ).withComparisonOperator( ComparisonOperator.EQ )
                .withAttributeValueList( new AttributeValue[] { attrValue } );
    }

    private boolean hasRangeKeyParamValue( )
    {
        return m_paramHelper.getRangeKeyParamValue( ) != null;
    }

    // creates an equality condition on the range key with the assigned parameter value
    private Condition createRangeKeyParamCondition( )
    {
        Object paramValue = m_paramHelper.getRangeKeyParamValue( );
        AttributeValue attrValue = m_filterModel.createPrimaryKeyAttributeValue( paramValue, DDbParameterMetaData.RANGE_KEY_PARAM_ID );
        if ( attrValue == null )
            return null;

        return new Condition( ).withComparisonOperator( ComparisonOperator.EQ )
                .withAttributeValueList( new AttributeValue[] { attrValue } );
    }

    /*
     * Helper class that manages user-defined parameter values, and any metadata 
     * pertaining to query parameters injection, management, and validation.
     */
    class ParameterHelper
    {
        /**
         * These are set only while parsing version 11.0.5 text, and the outer class reads them
         * directly.
         */
        private String m_paramHashKey;
        private String m_paramRangeKey;
        
        private Object getHashKeyParamValue( )
        {
            return getValue( getParameterizedHashKey( ) );
        }
        
        private Object getRangeKeyParamValue( )
        {
            return getValue( getParameterizedRangeKey( ) );
        }

        // gets the value associated to the specified parameter index
        private Object getValue( int paramNumber )
        {
            QuerySpecification querySpec = getQuerySpec( );
            return ( querySpec == null ? null :
                             querySpec.getParameterValue( paramNumber ) );
        }
        
        // gets the value associated to the specified attribute name or predefined parameter id
        private Object getValue( String ddbAttrNameOrParamId )
        {
            // An unparameterized key has a null name, so it never has a value and never produces a
            // condition.
            if ( ddbAttrNameOrParamId == null )
                return null;    // nothing to look up
            
            QuerySpecification querySpec = getQuerySpec( );
            return ( querySpec == null ? null :
                             querySpec.getParameterValue( ddbAttrNameOrParamId ) );
        }
        
        // gets all available parameter name/value pairs
        private Map<QuerySpecification.ParameterIdentifier,Object> getValues( )
        {
            QuerySpecification querySpec = getQuerySpec( );
            return ( ( querySpec == null ) ? Collections.<QuerySpecification.ParameterIdentifier,Object>emptyMap( ) : 
                        querySpec.getParameterValues( ) );
        }

        // sets a default value to the specified parameter identifier name
        private void setValue( String ddbAttrNameOrParamId, Object paramValue )
        {
            // create a query specification if it's not yet assigned, 
            // so that any parameter values can be remembered there first
            // instead of m_query until needed to get validated
            QuerySpecification querySpec = getQuerySpec( );
            // When there is no spec yet, one is created so the value has somewhere to be stored.
            // This needs a related query.
            if ( querySpec == null )
                querySpec = createAndSetQuerySpec( );
            
            // get the ordered parameter index using the optional parameter name
            QuerySpecification.ParameterIdentifier paramId;
            try
            {
                // When the name is a known input parameter, its position is stored with it.
                // Otherwise, the value is kept by name alone.
                int index = m_query.findInParameter( ddbAttrNameOrParamId );
                paramId = querySpec.new ParameterIdentifier( ddbAttrNameOrParamId, index );
            }
            catch ( OdaException e )
            {
                // assume it's just not defined
                paramId = querySpec.new ParameterIdentifier( ddbAttrNameOrParamId );
            }
            querySpec.setParameterValue( paramId, paramValue );
        }

        // sets a default value to the parameter identifier specified by the ordinal position
        private void setValue( int paramPositionIndex, Object value )
        {
            // create a query specification if it's not yet assigned, 
            // so that any parameter values can be remembered there first
            // instead of m_query until needed to get validated
            QuerySpecification querySpec = getQuerySpec( );
            if ( querySpec == null )
                querySpec = createAndSetQuerySpec( );

            // if available, get the parameter name as part of the parameter identifier
            QuerySpecification.ParameterIdentifier paramId;
            try
            {
                // Any failure to look up the name, including missing parameter metadata, falls
                // back to an identifier with only the position.
                String name = m_query.getParameterMetaData( ).getParameterName( paramPositionIndex );
                paramId = querySpec.new ParameterIdentifier( name, paramPositionIndex );
            }
            catch ( Exception e )
            {
                // assume it's not available
                paramId = querySpec.new ParameterIdentifier( paramPositionIndex );
            }

            querySpec.setParameterValue( paramId, value );
        }

        // gets the query specification if available; may be null
        private QuerySpecification getQuerySpec( )
        {
            return ( ( m_query == null ) ? null : m_query.getSpecification( ) );
        }

        // creates a new empty query specification instance and sets to the current spec;
        // returns the new specification, or the current, if unable to create a new instance
        private QuerySpecification createAndSetQuerySpec( )
        {
            try 
            {
                m_query.setSpecification( ( new QuerySpecificationHelper( RESULT_SET_EXT_ID ) ).createQuerySpecification( ) );
            } 
            catch (UnsupportedOperationException e) 
            {
                getLogger().warning( "QueryModel#createAndSetQuerySpec: " + e.getMessage( ) ); //$NON-NLS-1$
            } 
            catch (OdaException e) 
            {
                getLogger().warning( "QueryModel#createAndSetQuerySpec: " + e.getMessage( ) ); //$NON-NLS-1$
            }

            // The query's current spec is returned whether or not creation succeeded, so a failure
            // leaves the earlier spec, which may be null.
            return m_query.getSpecification( );
        }
    }

    /**
     * Returns the user-defined primary hash key parameter name, or null if not parameterized.
     */
    String getParameterizedHashKey( )
    {
        return m_paramHelper.m_paramHashKey;
    }
    
    /**
     * Returns the user-defined primary range key parameter name, or null if not parameterized.
     */
    String getParameterizedRangeKey( )
    {
        return m_paramHelper.m_paramRangeKey;
    }
    
    /*
     * Inner class that encapsulates the policy of the parsing of query text
     * segment, which can be in different versions.
     */
    private class TextProcessor
    {
        /*
         * Format of version 11.0.5:
         * "tableName&|attribute1...n&|[Parameterized:[&|H:hashKeyParamName][&|R:rangeKeyParamName]]"
         */
        // list of version identifiers
        private static final String QUERY_TEXT_VERSION_1105 = "v:11.0.5";
        /**
         * The current version is both the prefix every formatted text starts with and the version
         * assumed when parsed text has none.
         */
        private static final String QUERY_TEXT_CURRENT_VERSION = QUERY_TEXT_VERSION_1105;
        private static final String QUERY_TEXT_VERSION_PREFIX = "v:";
        
        // list of constant delimiters
        private static final String QUERY_FRAGMENT_SEPARATOR = "&|";
        private static final String QUERY_TEXT_PARAMETER_MARKER = "Parameterized:";
         
        // list of other record identifiers
        private static final String QUERY_TEXT_PARAMETERIZED_HASH_KEY_PREFIX = "H:";
        private static final String QUERY_TEXT_PARAMETERIZED_RANGE_KEY_PREFIX = "R:";
        
        /*
         * Composes the query text using the following parts:
         * tableName,[attributes],[parameterizedHashKey],[parameterizedRangeKey]
         */
        private String formatQueryText( String tableName, 
                        List<String> attributesToGet,
                        String primaryHashKeyParam,
                        String primaryRangeKeyParam ) 
        {
            // this textManager uses the current-version format
            StringBuffer queryText = new StringBuffer( QUERY_TEXT_CURRENT_VERSION );
            
            // compose the key parts of the text, that currently includes the table name and its attributes
            queryText.append( QUERY_FRAGMENT_SEPARATOR );
            // attributesToGet may be null when there are none. This text is the
            // inverse of parse(). For example, table Music with attribute Artist and hash
            // parameter p1 gives "v:11.0.5&|Music&|Artist&|Parameterized:&|H:p1".
            queryText.append( tableName );
            // list of column attributes may be omitted if there is none
            if ( attributesToGet != null && ! attributesToGet.isEmpty( ) )
            {
                for ( String name : attributesToGet )
                {
                    queryText.append( QUERY_FRAGMENT_SEPARATOR );
                    queryText.append( name );
                }
            }
            
            // append any partition hash parameterization to assign on runtime
            boolean canParameterize = ( primaryHashKeyParam != null || primaryRangeKeyParam != null );
            // The marker is written only when at least one key is parameterized, so a query
            // without parameters has no trailing marker fragment.
            if ( canParameterize )
            {
                queryText.append( QUERY_FRAGMENT_SEPARATOR );
                queryText.append( QUERY_TEXT_PARAMETER_MARKER );
                if ( primaryHashKeyParam != null )
                {
                    queryText.append( QUERY_FRAGMENT_SEPARATOR );
                    queryText.append( QUERY_TEXT_PARAMETERIZED_HASH_KEY_PREFIX );
                    queryText.append( primaryHashKeyParam );
                }
                if ( primaryRangeKeyParam != null )
                {
                    queryText.append( QUERY_FRAGMENT_SEPARATOR );
                    queryText.append( QUERY_TEXT_PARAMETERIZED_RANGE_KEY_PREFIX );
                    queryText.append( primaryRangeKeyParam );
                }
            }            

            return queryText.toString( );
        }
    
        /**
         * Parses the given segment of RSM query text into its version, table name
         * and any optional list of column attributes. 
         * @throws OdaException if the format of given text does not match any of 
         * defined versions
         */
        private void parse( String queryText ) throws OdaException
        {
            // reset any previously cached state from earlier parsing
            resetParsedState( );

            // Text without a separator is taken as a bare table name. Any inner space after
            // trimming rejects it, so "Music" is accepted and "select Music" is not. Empty text
            // leaves an empty table name, which isValid() reports as invalid. queryText must not
            // be null, because contains() is called on it.
            if ( ! queryText.contains( QUERY_FRAGMENT_SEPARATOR ) )
            {
                // a single word would be seen as table name, otherwise it's an invalid format
                if ( queryText.trim( ).indexOf( ' ' ) > 0 )
                    throw newInvalidQueryException( queryText );

                m_tableName = queryText.trim( );
                return;
            }
            
            // untokenize the query fragments, and do a trim on each segment
            String[] str_fragments;
            try
            {
                // The separator "&|" is escaped before splitting because unescaped '|' is regex
                // alternation, and "&|" would then also match the empty string. For example,
                // "v:11.0.5&|Music&|Artist" splits into "v:11.0.5", "Music" and "Artist".
                str_fragments = queryText.split( escapeRegExMetaChars( QUERY_FRAGMENT_SEPARATOR ) );
            }
            catch ( PatternSyntaxException e )
            {
                throw newInvalidQueryException( queryText );
            }
            List<String> fragments = new ArrayList<String>( str_fragments.length );
            for ( int i=0; i < str_fragments.length; i++ )
            {
                // Each fragment is trimmed, and empty fragments are dropped. This means a leading,
                // trailing or doubled separator such as "Music&|&|Artist" still yields only Music
                // and Artist.
                String frag = str_fragments[ i ].trim( );
                if ( ! frag.isEmpty( ) )
                    fragments.add( frag );
            }

            if ( fragments.size( ) == 0 )
                throw newInvalidQueryException( queryText );
            
            // check for version identifier
            String textVersion = null;
            // The version fragment is optional. When it is absent, every fragment counts as
            // content, and parseAsVersion treats the text as the current version.
            if ( fragments.get( 0 ).startsWith( QUERY_TEXT_VERSION_PREFIX ) )
            {
                textVersion = fragments.get( 0 );    // remember the identified format
                // remove the version identifier fragment to parse for actual texts, which may 
                // vary from version to version
                fragments.remove( 0 );    
            }
            
            // does the processing based on the given version
            try 
            {
                parseAsVersion( textVersion, fragments );
            } 
            catch ( OdaException e )
            {
                // The invalid-text exception names the whole query text, and the version or
                // table-name failure is kept as its cause.
                OdaException exception = newInvalidQueryException( queryText );
                exception.initCause( e );
                throw exception;
            }
        }    

        // processes the query fragments as the given version; a missing version is taken as the current one
        // throws an exception if the version is not supported
        private void parseAsVersion( String version, List<String> fragments ) throws OdaException
        {
            if ( version == null )
                version = QUERY_TEXT_CURRENT_VERSION;
            
            // The version is compared ignoring case, so "V:11.0.5" is accepted. Any other version
            // is rejected with an exception, which parse() wraps together with the full query
            // text.
            if ( version.equalsIgnoreCase( QUERY_TEXT_VERSION_1105 ) )
            {
                parseAsV1105( fragments );
                return;
            }
             
            // not yet supports other known versions
            throw new OdaException( Messages.bind( Messages.queryModel_invalidQueryVersion, version ) );
        }

        // version 11.0.5; table name followed by list of attributes, and its parameterization
        private void parseAsV1105( List<String> fragments ) throws OdaException
        {
            // assume fragments[0] is the table name
            if ( fragments.size( ) == 0 )
                throw new OdaException( Messages.queryModel_missingTableName );
            // The first remaining fragment is always the table name. No check is made that it is
            // not the marker.
            m_tableName = fragments.get( 0 );
            
            int fragCount = fragments.size( );
            // stop processing if it reaches the last fragment
            if ( fragCount == 1 )
                return;
            
            // peek for any parameter marker, and tries to extract the parameterized key names
            int paramIndex = fragments.indexOf( QUERY_TEXT_PARAMETER_MARKER );
            if ( paramIndex != -1 )
            {
                // saves any user-defined primary key parameter that follows the marker
                final int hashPrefixLen = QUERY_TEXT_PARAMETERIZED_HASH_KEY_PREFIX.length( );
                final int rangePrefixLen = QUERY_TEXT_PARAMETERIZED_RANGE_KEY_PREFIX.length( );
                for ( int ndx = paramIndex + 1; ndx < fragments.size( ); ndx++ )
                {
                    String fragment = fragments.get( ndx );
                    // A key fragment must be longer than its prefix, so a bare "H:" or "R:" is
                    // ignored. A later fragment with the same prefix overwrites an earlier one.
                    // Fragments after the marker without either prefix are dropped.
                    if ( fragment.startsWith( QUERY_TEXT_PARAMETERIZED_HASH_KEY_PREFIX ) && 
                                fragment.length( ) > hashPrefixLen )
                    {
                        m_paramHelper.m_paramHashKey = fragment.substring( hashPrefixLen );
                    } 
                    else if ( fragment.startsWith( QUERY_TEXT_PARAMETERIZED_RANGE_KEY_PREFIX ) && 
                                fragment.length( ) > rangePrefixLen )
                    {
                        m_paramHelper.m_paramRangeKey = fragment.substring( rangePrefixLen );
                    }
                }
            }
            
            // process remaining portion of fragments as attribute names
            int lastAttrIndex = ( ( paramIndex != -1 ) ? paramIndex - 1 : fragCount - 1 );
            // as convenience, instantiates the list of attribute to get on this table
            if ( m_attributesToGet == null ) 
                m_attributesToGet = new ArrayList<String>( lastAttrIndex );
            // Attributes are the fragments between the table name and the marker, or all fragments
            // after the table name if there is no marker. For example, [Music, Artist, Year,
            // Parameterized:, H:p1] gives paramIndex 3 and lastAttrIndex 2, so the attributes are
            // Artist and Year. Fragments after the marker never become attributes.
            m_attributesToGet.addAll( fragments.subList( 1, lastAttrIndex + 1 ) );
        }
        
        // escapes various metachar [\^$.|?*+()
        private String escapeRegExMetaChars( String literal )
        {
            // Only these characters are escaped. Every other character, including '&', is copied
            // unchanged.
            char[] metachars = new char[] {
                    '[', 
                    '\\', 
                    '^', 
                    '$', 
                    '.',
                    '|',
                    '?', 
                    '*', 
                    '+', 
                    '(', 
                    ')'
                    };
            
            char escapeChar = '\\';
            StringBuffer original = new StringBuffer( literal );
            StringBuffer escaped = new StringBuffer( literal.length( ) );
            
            for ( int i=0; i < original.length( ); i++ )
            {
                char ch = original.charAt( i );
                for ( char metachar : metachars )
                {
                    if ( ch == metachar )
                    {
                        escaped.append( escapeChar );
                        // The break stops the scan after the first match, so a metachar gets
                        // exactly one escape char before it is appended.
                        break;
                    }
                }
                // copies the given char, preceded by the escape char if it's a reg ex meta char
                escaped.append( ch );
            }
            
            return escaped.toString( );
        }

    }
    
}
