package com.obvivio.data.oda.amazonaws.dynamodb.impl;

import com.obvivio.data.oda.amazonaws.dynamodb.internal.impl.BatchGetOperation;
import com.obvivio.data.oda.amazonaws.dynamodb.internal.impl.DDbMetaData;
import com.obvivio.data.oda.amazonaws.dynamodb.internal.impl.DataAccessOperation;
import com.obvivio.data.oda.amazonaws.dynamodb.internal.impl.QueryModel;
import com.obvivio.data.oda.amazonaws.dynamodb.internal.impl.QueryTableOperation;
import com.obvivio.data.oda.amazonaws.dynamodb.internal.impl.ScanTableOperation;
import com.obvivio.data.oda.amazonaws.dynamodb.nls.Messages;
import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.Condition;
import com.amazonaws.services.dynamodb.model.KeySchema;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.datatools.connectivity.oda.IParameterMetaData;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.IResultSetMetaData;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.SortSpec;
import org.eclipse.datatools.connectivity.oda.spec.QuerySpecification;

/**
 * Text is parsed into a QueryModel by prepare(). Most operations need a valid model and throw
 * OdaException otherwise. Merged search conditions are cached per execution.
 */
public class DDbQuery implements IQuery {
	private DDbConnection m_dbConn;
	private DDbMetaData m_metaDataHelper;
	private QueryModel m_model;
	private Map<String, Condition> m_mergedSearchConditions;
	private int m_maxRows;
	private QuerySpecification m_querySpec;
	private DataSetProperties m_dataSetProps = new DataSetProperties();

	/**
	 * Every unsupported setter throws this one shared instance, so its stack trace records where
	 * the class was initialized, not the failing call.
	 */
	static UnsupportedOperationException sm_unSupportedOpEx = new UnsupportedOperationException();
	static String EMPTY_STRING = "";
	private static String sm_className = DDbQuery.class.getName();
	private static Logger sm_logger = Logger.getLogger(sm_className);

	DDbQuery(DDbConnection dbConn) {
		if (dbConn == null)
			throw new NullPointerException("null connection");
		m_dbConn = dbConn;
	}

	private void resetPreparedQuery() {
		// reset to start over
		m_model = null;
		// Both fields are cleared together so cached conditions never outlive the model they were
		// built from.
		m_mergedSearchConditions = null;
	}

	public void prepare(String queryText) throws OdaException {
		// Reset first, so a parse that throws leaves no model from an earlier prepare in place.
		resetPreparedQuery();

		// parse the query text and construct a metadata model
		m_model = new QueryModel(queryText, this);
		// the data set property also sets how many items are scanned for the columns
		m_model.setMetaDataScanLimit(m_dataSetProps.getRuntimeMetaDataScanLimit());

		// The specification is merged only into a valid model. An invalid model stays and is
		// rejected later by validatePreparedState().
		if (hasValidModel()) {
			// combine the query specification from the report 
			// with the query text from dataSet 
			m_model.addQuerySpec(getSpecification());
		}
	}

	private void validatePreparedState() throws OdaException {
		if (!hasValidModel()) {
			throw new OdaException(new IllegalStateException(Messages.dDbQuery_invalidPreparedState));
		}
	}

	private boolean hasValidModel() {
		return (m_model != null && m_model.isValid());
	}

	/**
	 * Passes a context object from the consumer to its oda runtime driver. 
	 * This optimization hint is used for multiple queries executing 
	 * in the context of the same session.
	 */
	public void setAppContext(Object context) throws OdaException {
		if (context == null) {
			return; // no context to cache; query to create new client object as needed
		}
	}

	/**
	 * Closes this query and releases its resources immediately. 
	 * Does not close the connection, which is closed separately.
	 */
	public void close() throws OdaException {
		// The connection stays open, but this query can no longer reach a client, so it must not
		// be executed again.
		resetPreparedQuery();

		// clear reference to connection, though leave connection open
		m_dbConn = null;
	}

	public IResultSetMetaData getMetaData() throws OdaException {
		// return metadata in prepared state;
		// no explicit prepare() needed;
		// consumer can explicitly check for prepared state, handled via exception
		DDbResultSetMetaData resultSetMetaData = getDDbResultSetMetaData();
		// Null only when the model is absent or invalid, so validatePreparedState() always throws
		// here.
		if (resultSetMetaData == null) // could not prepare
			validatePreparedState(); // throws
		return resultSetMetaData;
	}

	DDbResultSetMetaData getDDbResultSetMetaData() {
		if (!hasValidModel()) // not in prepared state
			return null;

		return m_model.getDDbResultSetMetaData();
	}

	public void setMetaDataScanLimit( int value ){

		// Requires prepare() to have created a model.
		m_model.setMetaDataScanLimit( value );
	}
	/**
	 * @param rsMetaData
	 * @return "&|"-delimited list of column names of binary type
	 */
	public String getBinaryAttributeNamesHint(IResultSetMetaData rsMetaData){
		try {
			// A lookup error yields an empty hint rather than an exception.
			return m_dataSetProps.getBinaryAttributeNamesHint( rsMetaData );
		} catch (OdaException e) {
			return EMPTY_STRING;
		}
	}//getBinaryAttributeNamesHint
	
	/**
	 * @param rsMetaData
	 * @return "&|"-delimited list of column names of type String
	 */
	public String getStringAttributeNamesHint(IResultSetMetaData rsMetaData){
		try {
			return m_dataSetProps.getStringAttributeNamesHint( rsMetaData );
		} catch (OdaException e) {
			return EMPTY_STRING;
		}
		
	}//getStringAttributeNamesHint
 
	/**
	 * @param tableName : the table to scan
	 * @param maxUniqueKeys : max number of unique attributes to send back 
	 * @return list of unique column names and order of entries are NOT guaranteed
	 */
	public List<String> fetchColumnAttributes( String tableName, int maxUniqueKeys ){
				
		// would be more efficient if scan only for unique keys, and not the attribute values
		return getMetaDataHelper().getTableAttributes( tableName, 
				maxUniqueKeys,	m_dataSetProps.getAWSFetchSize() );
	}

	// helper method
	DDbMetaData.AttributesDataTypes getAttributesDataTypes(){
				
		// Requires a prepared model and an open connection.
		return m_model.getAttributesDataTypes( m_dataSetProps, getDbClient() );
	}
	
	/**
	 * @param tableName
	 * @return table's key schema, or null if not accessible
	 */
	public KeySchema fetchTableKeySchema( String tableName ) {
		
		return getMetaDataHelper().getTableKeySchema( tableName, false );
	}

	KeySchema getTableKeySchema(){
		
		return m_model.getKeySchema();
	}
	
	// private helper method
	private DDbMetaData getMetaDataHelper()
	{
		// Created from the client current at first use and then kept for the life of this query.
		if( m_metaDataHelper == null )
			m_metaDataHelper = new DDbMetaData( getDbClient() );
		return m_metaDataHelper;
	}
	
	/** Executes the prepared statement. */
	public IResultSet executeQuery() throws OdaException {
		validatePreparedState(); // throws if not prepared

		int fetchSize = m_dataSetProps.getAWSFetchSize();
		// Example: with an AWS fetch size of 100 and max rows 20, 20 items are requested. With max
		// rows 0 the fetch size stays 100.
		if( getMaxRows() > 0 // max rows > zero (0) implies a capping limit
		    && getMaxRows() < fetchSize )
			fetchSize = getMaxRows();   // set to lesser of max rows for better performance

		// attempt to run the table search operation with optimal read performance
		// according to user-specified search conditions, merged anew as parameter values may
		// have changed since the last execution
		m_mergedSearchConditions = null;
		Map<String, Condition> mergedConditions = getMergedSearchConditions();
		DataAccessOperation dataOperation = null;
		// Tried from most to least selective: a Query by primary key, then BatchGet on hash keys,
		// with a full Scan as the fallback.
		if( m_model.canQueryByPrimaryKey( mergedConditions ) ) // if condition allows search by Query operation 
			dataOperation = startQueryTableOp( fetchSize );
		else if( m_model.canSearchByBatchGet( mergedConditions ) ) // if condition allows search by BatchGet operation
			dataOperation = startBatchGetOp( fetchSize );
		else
			dataOperation = startScanTableOp( fetchSize );

		IResultSet resultSet = new DDbResultSet( this, dataOperation, m_dataSetProps.getSetValueSeparator() );
		// The row cap is also set on the result set, besides any reduction already applied to
		// fetchSize.
		resultSet.setMaxRows(getMaxRows());
		return resultSet;
	}

	private QueryTableOperation startQueryTableOp(int fetchSize) throws OdaException {
		// The same cached map that executeQuery() used to choose this operation, so the choice and
		// the request agree.
		Map<String, Condition> mergedConditions = getMergedSearchConditions();
		AttributeValue hashKeyValue = m_model.getHashKeyAttributeValue(mergedConditions);
		Condition rangeKeyCondition = m_model.getRangeKeyCondition(mergedConditions);

		QueryTableOperation getItemsOp = new QueryTableOperation(this.getDbClient());
		// Gets both the possibly reduced fetchSize and the configured AWS fetch size, plus the
		// consistent-read setting.
		getItemsOp.fetchItems(m_model.getTableName(), m_model.getColumnAttributes(),
				hashKeyValue, rangeKeyCondition, fetchSize, m_dataSetProps.getAWSFetchSize(),
				m_dataSetProps.useStronglyConsistentRead());
		return getItemsOp;
	}

	private BatchGetOperation startBatchGetOp(int fetchSize) throws OdaException {
		Map<String, Condition> mergedConditions = getMergedSearchConditions();
		List<AttributeValue> hashKeyAttrValues = m_model.getBatchHashKeyAttributeValues(mergedConditions);

		BatchGetOperation getItemsOp = new BatchGetOperation(this.getDbClient());
		getItemsOp.fetchItems(m_model.getTableName(), m_model.getColumnAttributes(),
				hashKeyAttrValues, fetchSize);
		return getItemsOp;
	}

	private ScanTableOperation startScanTableOp(int fetchSize) throws OdaException {
		Map<String, Condition> mergedConditions = getMergedSearchConditions();

		ScanTableOperation getItemsOp = new ScanTableOperation(this.getDbClient());
		getItemsOp.fetchItems( m_model.getTableName(), m_model.getColumnAttributes(),
				mergedConditions, fetchSize, m_dataSetProps.getAWSFetchSize() );
		return getItemsOp;
	}

	private Map<String, Condition> getMergedSearchConditions() {
		if (m_mergedSearchConditions == null)
			m_mergedSearchConditions = m_model.createScanTableConditions();
		return m_mergedSearchConditions;
	}

	/** Sets a named property on this open query for a data driver's custom property; ignored by this driver. */
	public void setProperty(String name, String value) throws OdaException {
		return;
	}

	public void setMaxRows(int max) throws OdaException {
		// Zero or a negative value means no cap, since executeQuery() treats only values above
		// zero as a limit.
		m_maxRows = max;
		return;  
	}

	public int getMaxRows() throws OdaException {
		return this.m_maxRows;
	}

	public void clearInParameters() throws OdaException {
		// Silently does nothing when not prepared, unlike the parameter setters, which throw.
		if (hasValidModel())
			m_model.clearInParameters();
	}

	public void setInt(String parameterName, int value) throws OdaException {
		// All parameter setters require prepared state. Primitive values are boxed before being
		// handed to the model.
		validatePreparedState();
		m_model.setParameterValue(parameterName, Integer.valueOf(value));
	}

	public void setInt(int parameterId, int value) throws OdaException {
		validatePreparedState();
		m_model.setParameterValue(parameterId, Integer.valueOf(value));
	}

	public void setDouble(String parameterName, double value)
			throws OdaException {
		validatePreparedState();
		m_model.setParameterValue(parameterName, Double.valueOf(value));
	}

	public void setDouble(int parameterId, double value) throws OdaException {
		validatePreparedState();
		m_model.setParameterValue(parameterId, Double.valueOf(value));
	}

	public void setBigDecimal(String parameterName, BigDecimal value)
			throws OdaException {
		validatePreparedState();
		m_model.setParameterValue(parameterName, value);
	}

	public void setBigDecimal(int parameterId, BigDecimal value)
			throws OdaException {
		validatePreparedState();
		m_model.setParameterValue(parameterId, value);
	}

	public void setString(String parameterName, String value)
			throws OdaException {
		validatePreparedState();
		m_model.setParameterValue(parameterName, value);
	}

	public void setString(int parameterId, String value) throws OdaException {
		validatePreparedState();
		m_model.setParameterValue(parameterId, value);
	}

	public void setDate(String parameterName, Date value) throws OdaException {
		// Date, time, timestamp and boolean parameters are rejected with an unchecked exception,
		// not an OdaException.
		throw sm_unSupportedOpEx;
	}

	public void setDate(int parameterId, Date value) throws OdaException {
		throw sm_unSupportedOpEx;
	}

	public void setTime(String parameterName, Time value) throws OdaException {
		throw sm_unSupportedOpEx;
	}

	public void setTime(int parameterId, Time value) throws OdaException {
		throw sm_unSupportedOpEx;
	}

	public void setTimestamp(String parameterName, Timestamp value)
			throws OdaException {
		throw sm_unSupportedOpEx;
	}

	public void setTimestamp(int parameterId, Timestamp value)
			throws OdaException {
		throw sm_unSupportedOpEx;
	}

	public void setBoolean(String parameterName, boolean value)
			throws OdaException {
		throw sm_unSupportedOpEx;
	}

	public void setBoolean(int parameterId, boolean value) throws OdaException {
		throw sm_unSupportedOpEx;
	}

	public void setObject(String parameterName, Object value)
			throws OdaException {
		validatePreparedState();
		m_model.setParameterValue(parameterName, value);
	}

	public void setObject(int parameterId, Object value) throws OdaException {
		validatePreparedState();
		m_model.setParameterValue(parameterId, value);
	}

	public void setNull(String parameterName) throws OdaException {
		validatePreparedState();
		// A null value is passed through to the model as the parameter value.
		m_model.setParameterValue(parameterName, null);
	}

	public void setNull(int parameterId) throws OdaException {
		validatePreparedState();
		m_model.setParameterValue(parameterId, null);
	}

	public int findInParameter(String parameterName) throws OdaException {
		validatePreparedState();
		// Returns 0 when the name matches neither key parameter.
		return getDDbParameterMetaData().findInParameter(parameterName);
	}

	public IParameterMetaData getParameterMetaData() throws OdaException {
		// return metadata in prepared state;
		// no explicit prepare() needed;
		// consumer can explicitly check for prepared state, handled via exception
		DDbParameterMetaData parameterMetaData = getDDbParameterMetaData();
		// Null only in the unprepared state, so validatePreparedState() always throws here.
		if (parameterMetaData == null) // not in prepared state
			validatePreparedState(); // throws
		return parameterMetaData;
	}

	private DDbParameterMetaData getDDbParameterMetaData() {
		if (!hasValidModel()) // not in prepared state
			return null;

		return m_model.getDDbParameterMetaData();
	}

	public void setSortSpec(SortSpec sortBy) throws OdaException {
		throw sm_unSupportedOpEx;
	}

	public SortSpec getSortSpec() throws OdaException {
		// Always null, as setSortSpec() rejects every sort specification.
		return null;
	}

	public void setSpecification(QuerySpecification querySpec)
			throws OdaException, UnsupportedOperationException {
		// Properties apply at once, but the specification is merged into the model only during
		// prepare(), so it must be set before prepare(). A null specification restores all
		// defaults.
		m_querySpec = querySpec;
		if( querySpec == null ){
			m_dataSetProps.setDefaultValues();
			return;
		}
		
		m_dataSetProps.setValues( querySpec.getProperties() );
	}

	public QuerySpecification getSpecification() {
		return m_querySpec;
	}

	/**
	 * Gets the text string of the effective query that will be executed.
	 * Note: unlike other method implementations about state, this method returns a string
	 *    without encountering an exception, and returns an empty string,
	 *    if the query has not been prepared.
	 */
	public String getEffectiveQueryText() {
		// Only a null model is checked, so an invalid model still returns its own text.
		if( m_model == null ) // not in prepared state
			return EMPTY_STRING;

		// the current query model accurately represents the effective query text
		return m_model.toString();
	}

	public void cancel() throws OdaException, UnsupportedOperationException {
		// just reset this query
		resetPreparedQuery();
	}

	// helper method
	AmazonDynamoDBClient getDbClient(){
		return m_dbConn.getDbClient();
	}
	
	/**
	 * Encapsulates driver-specific query properties
	 */
	public class DataSetProperties {
		// public constants for property names and default values
		public static final String CONSISTENT_READ_PROP = "useConsistentReadQuery";
		public static final String AWS_FETCH_SIZE_PROP = "awsFetchSize";
		public static final String SET_VALUE_SEPR_PROP = "setValueSeparator";
		// add a property for a configurable number of entries
		public static final String RT_META_DATA_SCAN_LIMIT = "runtimeMetaDataScanLimit";
		public static final String BINARY_ATTR_NAMES = "binaryAttributeNames";
		public static final String STRING_ATTR_NAMES = "stringAttributeNames";
		public static final int DEFAULT_META_DATA_SCAN_LIMIT = 1;

		/**
		 * Used both to split configured name lists and to join generated hints, for example
		 * "a&|b".
		 */
		private static final String ATTR_NAME_SEPARATOR = "&|";

		// property members
		private Boolean m_stronglyConsistentReadProp;
		private int m_awsFetchSizeProp;
		private String m_setValueSeparatorProp;
		private int m_rtMetaDataScanLimit;
		
		private List<String> m_binaryAttributeNames;
		private List<String> m_stringAttributeNames;

		DataSetProperties() {
			setDefaultValues(); // set default properties till data set property values are known
		}

		void setDefaultValues() {
			m_stronglyConsistentReadProp = false;
			m_awsFetchSizeProp = DataAccessOperation.DEFAULT_WS_FETCH_SIZE;
			m_rtMetaDataScanLimit = DEFAULT_META_DATA_SCAN_LIMIT;
			m_setValueSeparatorProp = null; // default separator
			
			m_binaryAttributeNames = Collections.emptyList();
			m_stringAttributeNames = Collections.emptyList();
		}// setDefaultValues

		// name-value property pairs setter; may accept an empty map of props
		private void setValues(Map<String, Object> props) {
			// A null or empty map resets every property to its default.
			if (props == null || props.isEmpty()) { // default values to use
				setDefaultValues();
				return;
			}

			// Use the query properties specified in BIRT report design,
			// or default values otherwise.
			// Note not all properties may be specified

			// Uses the consistent read property
			Object propValue = props.get(CONSISTENT_READ_PROP);
			// Only a String counts. "true" in any letter case gives true; anything else, including
			// a Boolean object, gives false.
			m_stronglyConsistentReadProp = (propValue instanceof String) ? 
					Boolean.valueOf((String) propValue).booleanValue() : false;

			// Uses the explicit fetch size for AWS services provisioning
			m_awsFetchSizeProp = DataAccessOperation.DEFAULT_WS_FETCH_SIZE;
			propValue = props.get(AWS_FETCH_SIZE_PROP);
			try {
				if (propValue instanceof String){

					m_awsFetchSizeProp =  Integer.valueOf((String) propValue).intValue();
				}
			} catch (NumberFormatException ex) {
				// A malformed value such as "abc" is only logged, and the default stays in effect.
				sm_logger.warning(Messages.bind(Messages.dDbQuery_invalidFetchSize, propValue,ex.getMessage()));
			}
			
			// Uses explicit number of entries to scan for runtime Table metadata
			m_rtMetaDataScanLimit = DEFAULT_META_DATA_SCAN_LIMIT;
			propValue = props.get( RT_META_DATA_SCAN_LIMIT );
			try {
				if (propValue instanceof String)
					m_rtMetaDataScanLimit = Integer.valueOf((String) propValue).intValue();
			} catch (NumberFormatException ex) {
				sm_logger.warning(Messages.bind(Messages.dDbQuery_invalidMetaDataScanLimitProp, propValue,ex.getMessage()));
			}
			
			// Uses the optional set-valued column separator
			propValue = props.get(SET_VALUE_SEPR_PROP);
			// A missing or non-String value leaves the separator null.
			m_setValueSeparatorProp = (propValue instanceof String) ? (String) propValue
					: null;

			propValue = props.get(BINARY_ATTR_NAMES);
			// A blank string gives the empty list. The split names are copied into an ArrayList,
			// so the stored list is modifiable, unlike the empty default.
			if ( propValue instanceof String && ! (((String)propValue).trim().isEmpty()) ){
				String[] attrNames = QueryModel.splitStringSegments(
						(String)propValue, ATTR_NAME_SEPARATOR );
				m_binaryAttributeNames = new ArrayList<String>( attrNames.length );
				m_binaryAttributeNames.addAll( Arrays.asList(attrNames) );
			}
			else
				m_binaryAttributeNames = Collections.emptyList();
				
			propValue = props.get(STRING_ATTR_NAMES);
			if ( propValue instanceof String && ! (((String)propValue).trim().isEmpty()) ){
				String[] attrNames = QueryModel.splitStringSegments(
						(String)propValue, ATTR_NAME_SEPARATOR );
				m_stringAttributeNames = new ArrayList<String>( attrNames.length );
				m_stringAttributeNames.addAll( Arrays.asList(attrNames) );
			}
			else
				m_stringAttributeNames = Collections.emptyList();

		}// setValues

		private String getBinaryAttributeNamesHint(IResultSetMetaData rsMetaData ) throws OdaException{
			return getAttributeNamesHintOfDataType( rsMetaData, Types.BINARY );
		}
		
		private String getStringAttributeNamesHint(IResultSetMetaData rsMetaData ) throws OdaException{
			return getAttributeNamesHintOfDataType( rsMetaData, Types.VARCHAR );
		}

		private String getAttributeNamesHintOfDataType(IResultSetMetaData rsMetaData, int inferredSqlDataType ) throws OdaException{
			// Metadata from another driver yields an empty hint.
			if( rsMetaData instanceof DDbResultSetMetaData == false )
				return EMPTY_STRING; //Defensive check
			
			DDbResultSetMetaData resultSetMetaData = (DDbResultSetMetaData)rsMetaData;
			
			int cols = rsMetaData.getColumnCount();
			if( cols == 0 )
				return EMPTY_STRING; //Defensive check
			
			StringBuffer result = new StringBuffer();
			for( int i = 1; i <= cols; i++){
				// Columns without a type hint are skipped. The comparison unboxes the hint, so it
				// compares numeric values.
				Integer aDataType = resultSetMetaData.getColumnTypeHint( i );
				if( aDataType == null || aDataType != inferredSqlDataType ) 
					continue;
				
				// The separator goes only between names. For example, matching columns a and c
				// give "a&|c".
				if( result.length() > 0 )
					result.append( ATTR_NAME_SEPARATOR );
				result.append( rsMetaData.getColumnName(i) );
			}//loop
						
			return result.toString();
		}//getAttributeNamesHintOfDataType
		
		// inline accessor methods for the query properties
		boolean useStronglyConsistentRead() {
			// Never null, since both setDefaultValues() and setValues() always assign it.
			return m_stronglyConsistentReadProp.booleanValue();
		}

		public int getAWSFetchSize() {
			return m_awsFetchSizeProp;
		}

		/** Return the configurable number of entries Scanned by DynamoDB, for
		 * retrieving runtime metadata (column attributes and their data types).
		 */
		public int getRuntimeMetaDataScanLimit( ){
			return m_rtMetaDataScanLimit;
		}
		
		String getSetValueSeparator() {
			return m_setValueSeparatorProp;
		}

		public List<String> getBinaryAttributeNames(){
			return m_binaryAttributeNames;
		}
		
		public List<String> getStringAttributeNames(){
			return m_stringAttributeNames;
		}
		
	}// DataSetProperties

}
