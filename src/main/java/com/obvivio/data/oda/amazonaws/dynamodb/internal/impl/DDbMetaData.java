package com.obvivio.data.oda.amazonaws.dynamodb.internal.impl;

import com.obvivio.data.oda.amazonaws.dynamodb.impl.DynamoDBDriver;
import com.obvivio.data.oda.amazonaws.dynamodb.nls.Messages;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.DescribeTableRequest;
import com.amazonaws.services.dynamodb.model.DescribeTableResult;
import com.amazonaws.services.dynamodb.model.KeySchema;
import com.amazonaws.services.dynamodb.model.KeySchemaElement;
import com.amazonaws.services.dynamodb.model.ListTablesRequest;
import com.amazonaws.services.dynamodb.model.ListTablesResult;
import com.amazonaws.services.dynamodb.model.ScalarAttributeType;
import com.amazonaws.services.dynamodb.model.TableDescription;
import com.amazonaws.services.dynamodb.model.TableStatus;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Logger;

import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.util.manifest.DataTypeMapping;

/**
 * Provides various utility methods to retrieve meta-data from Amazon DynamoDB.
 */
public class DDbMetaData
{
	/**
	 * The DynamoDB scalar types S, N and B map to the JDBC type codes below.
	 */
	public static final int STRING_DATA_TYPE = Types.VARCHAR;
	/**
	 * The boxed forms are compared against the Set<Integer> candidates held by
	 * AttributesDataTypes.
	 */
	public static final Integer STRING_DATA_TYPE_OBJ = STRING_DATA_TYPE;

	public static final int NUMBER_DATA_TYPE = Types.NUMERIC;
	public static final Integer NUMBER_DATA_TYPE_OBJ = NUMBER_DATA_TYPE;

	public static final int BINARY_DATA_TYPE = Types.BINARY;
	public static final Integer BINARY_DATA_TYPE_OBJ = BINARY_DATA_TYPE;

	/**
	 * Differs from all three type codes above, so an unrecognized type never matches a real one.
	 */
	public static final int UNKNOWN_DATA_TYPE = 0;

	private static String sm_className = DDbMetaData.class.getName();
	private static Logger sm_logger = Logger.getLogger( sm_className );

	private AmazonDynamoDBClient m_dbClient;

	/**
	 * Leaves the client null. Within this class it only serves as the outer instance needed to
	 * create AttributesDataTypes.
	 */
	@SuppressWarnings("unused")
	private DDbMetaData()
	{
	}

	/**
	 * Constructor.
	 * 
	 * @param dbClient
	 *            a non-null Amazon DynamoDB client instance
	 */
	public DDbMetaData( AmazonDynamoDBClient dbClient )
	{
		m_dbClient = dbClient;
	}

	private AmazonDynamoDBClient getDbClient()
	{
		return m_dbClient;
	}
	
	/**
	 * Gets all the table names in the current region.
	 * @param limit maximum table names to fetch per request; if non-positive, 100 is assumed
	 */
	public List<String> getTablesList( int limit ) 
    {
        // A non-positive limit becomes 100 tables per page.
        if ( limit <= 0 )
            limit = 100;
  
        ListTablesRequest req = new ListTablesRequest();
        req.setLimit( new Integer( limit ) );
        
        List<String> allTables = null;
        String lastTableEvaluated = null;

        // Pages through the table names. The first request has a null start name, and each later
        // request starts after the last name the previous page returned.
        do
        {
            req.setExclusiveStartTableName( lastTableEvaluated );
            ListTablesResult result = getDbClient().listTables( req );
            List<String> tables = result.getTableNames();
            lastTableEvaluated = result.getLastEvaluatedTableName();
            // With a single page, the service's own list is returned without copying.
            if ( allTables == null && lastTableEvaluated == null )
                return tables;            // only one scan necessary; no need to create new container
            else if ( allTables == null )
                allTables = new ArrayList<>( limit*2 ); // conservative approach to get larger set of tables

            allTables.addAll( tables );
        } while( lastTableEvaluated != null );

        return allTables;
    }

	/**
	 * Gets the specified table's key schema information.
	 * 
	 * @param tableName
	 *            name of the table
	 * @param activeTableOnly
	 *            true to return a reference only when the table's status is
	 *            ACTIVE
	 * @return a reference to the table's key schema, or null if none found
	 */
	public KeySchema getTableKeySchema( String tableName, boolean activeTableOnly )
	{
    	return getTableKeySchema( getDbClient(), tableName, activeTableOnly );
	}

	/**
	 * Gets the specified table's key schema information; however, if not 
	 * available, only returns null.
	 * @param dbClient  non-null Amazon DynamoDB client instance
	 * @param tableName	name of the table to be described
	 * @param activeTableOnly true only if table is in ACTIVE status
	 * @return a reference to the table's key schema, or null if none found
	 */
	@SuppressWarnings("deprecation")
	private static KeySchema getTableKeySchema( AmazonDynamoDBClient dbClient, String tableName, boolean activeTableOnly )
	{
        // A null or empty name returns null without calling the service.
        if ( tableName == null || tableName.isEmpty() )
        	return null;
		// Service errors, such as a missing table, propagate to the caller. Null is returned only
		// for the cases checked here.
		DescribeTableResult result = dbClient.describeTable( new DescribeTableRequest().withTableName( tableName ) );
		TableDescription tableDescrip = result.getTable();

		if ( tableDescrip == null )
			return null;
		// The status is compared as a string. Tables that are creating, updating or deleting give
		// null when activeTableOnly is true.
		if ( activeTableOnly && ! TableStatus.ACTIVE.toString().equals( tableDescrip.getTableStatus() ) )
			return null;

    	return tableDescrip.getKeySchema();
	}

	/**
	 * Returns the Partition Key Name element.
	 * @param keySchema	source instance
	 */
	public static String getHashKeyName( KeySchema keySchema )
	{
		// Assumes a non-null schema always has a hash key element.
		return keySchema != null? keySchema.getHashKeyElement().getAttributeName() : null;
	}

	/**
	 * Returns the Partition Key element's data type.
	 * @param keySchema	source instance
	 * @return one of the supported native data types, or unknown
	 */
	public static int getHashKeyDataType( KeySchema keySchema )
	{
        if ( keySchema == null )
            return UNKNOWN_DATA_TYPE;     

		KeySchemaElement keyElem = keySchema.getHashKeyElement();
        // The type name must be one of the ScalarAttributeType names, or valueOf throws.
        return convertToNativeDataType( keyElem.getAttributeType() );
	}

	/**
	 * Checks if the table has any Sort Key in its index.
	 * @param keySchema	source instance
	 * @return true if has Sort Key in Composite Primary Key index
	 */
	public static boolean hasRangeKey( KeySchema keySchema )
	{
		if ( keySchema == null )
			return false;
		return keySchema.getRangeKeyElement() != null;
	}

	/**
	 * Returns the Sort Key element name.
	 * @param keySchema	source instance
	 * @return the Sort Key name, or null
	 */
	public static String getRangeKeyName( KeySchema keySchema )
	{
		return hasRangeKey( keySchema )? keySchema.getRangeKeyElement().getAttributeName() : null;
	}

	/**
	 * Returns the Sort Key element's data type.
	 * @param keySchema	source instance
	 * @return one of the supported native data types, or unknown
	 */
	public static int getRangeKeyDataType( KeySchema keySchema )
	{
		if ( ! hasRangeKey( keySchema ) )
			return UNKNOWN_DATA_TYPE;

		KeySchemaElement keyElem = keySchema.getRangeKeyElement();
        return convertToNativeDataType( keyElem.getAttributeType() );
	}

	/**
	 * Checks if the table has any Sort Key in its index.
	 * No-sorted indexed tables can't be queried by their key & value.
	 * @param keySchema	source instance
	 * @return true if has Sort Key defined in Composite Primary Key index
	 */
	public static boolean canSearchByQueryParameters( KeySchema keySchema )
	{
		// Same test as hasRangeKey: only tables with a range key can be searched by query
		// parameters.
		return hasRangeKey( keySchema );
	}

	/**
	 * Gets the specified table's attribute names.
	 * @param tableName the source table to obtain attributes on
	 * @param scanLimit if non-positive, won't attempt to gather attributes
	 * @param fetchSize      limit on fetched rows from service
	 * @return a sorted list (by name in ascending order) of attribute names, or an empty list if none found
	 */
    public List<String> getTableAttributes( String tableName, int scanLimit, int fetchSize ) 
    {
    	return getTableAttributesImpl( tableName, scanLimit, fetchSize, false );    	
    }

    /**
     * Gets the specified table's attribute names excluding the table's primary key 
     * (implied non-key tables are those that have composite primary keys).
	 * @param tableName the source table to obtain attributes on
	 * @param scanLimit if non-positive, won't attempt to gather attributes
	 * @param fetchSize      limit on fetched rows from service
	 * @return a sorted list (by name in ascending order) of attribute names, or an empty list if none found
     */
    public List<String> getTableNonKeyAttributes( String tableName, int scanLimit, int fetchSize ) 
    {
    	return getTableAttributesImpl( tableName, scanLimit, fetchSize, true );    	
    }

    private List<String> getTableAttributesImpl( String tableName, int scanLimit, int fetchSize, boolean nonKeyOnly ) 
    {
        // Empty lists are passed as both hints, so addDataTypeHints adds nothing.
        List<String> sortedAttributes = Collections.emptyList();
    	AttributesDataTypes attributesAndTypes = getTableAttributesMetaDataImpl( tableName, null, sortedAttributes, sortedAttributes, getDbClient(), scanLimit, fetchSize, nonKeyOnly );
    	if ( attributesAndTypes != null )
    		sortedAttributes = attributesAndTypes.getSortedAttributeNames();

    	return sortedAttributes;
    }

    /**
     * Predicts the given table attributes' data types, by doing a forward scan of items to query.
	 * @param tableName the source table to obtain attributes on
	 * @param binaryNamesHint an expected list of attributes that should be treated as binary type
	 * @param stringNamesHint an expected list of attributes that should be treated as string type
	 * @param dbClient a non-null Amazon DynamoDB client instance
	 * @param scanLimit if non-positive, won't attempt to predict data types
	 * @param fetchSize      limit on fetched rows from service
	 * @param ignoreKeyAttributes true to exclude attributes that make up a table's primary key (non-sql table)
     */
    public static AttributesDataTypes getTableAttributesMetaDataImpl( String tableName, 
    			List<String> attributesToGet, List<String> binaryNamesHint, List<String> stringNamesHint, 
    			AmazonDynamoDBClient dbClient, int scanLimit, int fetchSize, boolean ignoreKeyAttributes ) 
    {
        // This helper has no client; it exists only to create the inner AttributesDataTypes
        // instance.
        DDbMetaData helper = new DDbMetaData(); // helper instance that provide no-static access
        AttributesDataTypes attributesAndTypes = helper.new AttributesDataTypes();
        
    	// Without a scan, the result holds only hinted attributes, or nothing when attributesToGet
    	// is null.
    	if ( scanLimit > 0 )
    	{
            ScanTableOperation scanOp = new ScanTableOperation( dbClient );
            int totalFetched = scanOp.fetchItemsIgnoresException( tableName, null, null, scanLimit, fetchSize );
            // With no scanned items, attributesAndTypes keeps no scanned names.
            if ( totalFetched > 0 )
            {
            	List<Map<String, AttributeValue>> scannedItems = scanOp.getResultItems();
            	attributesAndTypes = getScannedAttributesDataTypes( attributesAndTypes, scannedItems, attributesToGet );
            }
    	}
    	
    	// add any data type hints
    	attributesAndTypes.addDataTypeHints( attributesToGet, binaryNamesHint, stringNamesHint );

    	// whether to remove key attributes
    	if ( ignoreKeyAttributes )
    	{
    		// Needs one more describeTable call. Key attributes are kept unless the table is
    		// ACTIVE.
    		KeySchema keySchema = getTableKeySchema( dbClient, tableName, true );
			if ( keySchema != null )
			{
				attributesAndTypes.removeAttribute( getHashKeyName( keySchema ) );
				// Without a range key the name is null, and removeAttribute ignores null.
				attributesAndTypes.removeAttribute( getRangeKeyName( keySchema ) );
			}
    	}
    	
    	return attributesAndTypes;
    }

    private static AttributesDataTypes getScannedAttributesDataTypes( AttributesDataTypes attributesAndTypes, List<Map<String, AttributeValue>> scannedItems, List<String> attributesToGet )
    {
    	for ( Map<String, AttributeValue> item : scannedItems )
    	{
    		Set<Entry<String, AttributeValue>> attributesEntries = item.entrySet();
    		for ( Entry<String, AttributeValue> entry : attributesEntries )
    		{
    			String attribName = entry.getKey();
                // A null attributesToGet keeps every scanned attribute.
                if ( attributesToGet == null || attributesToGet.contains( attribName ) )
                {
        			// Each item adds its own type, so an attribute whose values differ across
        			// items collects several candidate types.
        			int attribDataType = getAttributeNativeDataType( entry.getValue() );
        			attributesAndTypes.addDataTypeForAttribute( attribName, attribDataType );
                }
    		}
    	}
    	return attributesAndTypes;
    }
    
    /**
     * Converts the DynamoDB defined data type to the corresponding data type
	 * supported by the driver.
	 * @param dynamoDBDataType	source type
	 * @return unknown only if the query fails on supported data types
	 */
    static int convertToNativeDataType( String dynamoDBDataType )
    {
		// valueOf throws IllegalArgumentException for unknown names and NullPointerException for
		// null.
		ScalarAttributeType scalarAttributeType = ScalarAttributeType.valueOf( dynamoDBDataType );
		if ( scalarAttributeType == ScalarAttributeType.S )
			return STRING_DATA_TYPE;
		else if ( scalarAttributeType == ScalarAttributeType.N )
			return NUMBER_DATA_TYPE;
		else if ( scalarAttributeType == ScalarAttributeType.B )
			return BINARY_DATA_TYPE;

        // Reached only for an enum constant other than S, N and B.
        return UNKNOWN_DATA_TYPE;
    }

	/**
	 * Gets the attribute's data type, by examining the returned its first defined value.
	 * @param attributeValue	value to examine
	 * @return one of the supported native data types, or unknown 
	 */
	private static int getAttributeNativeDataType( AttributeValue attributeValue )
	{
		if ( attributeValue == null )
			return UNKNOWN_DATA_TYPE;
		
		// The first non-null accessor wins, checked in the order string, number, binary.
		if ( attributeValue.getS() != null || attributeValue.getSS() != null )
			return STRING_DATA_TYPE;
		else if ( attributeValue.getN() != null || attributeValue.getNS() != null )
			return STRING_DATA_TYPE;	// number values are also reported as string type
		else if ( attributeValue.getB() != null || attributeValue.getBS() != null )
			return BINARY_DATA_TYPE;
		
		// A value with none of these set counts as UNKNOWN_DATA_TYPE, and that still becomes a
		// candidate for the attribute.
		return UNKNOWN_DATA_TYPE;
	}

	/**
	 * Gets the data set type's mapped name for the specified data type from manifest.
	 * @param nativeDataType	one of the native data type
	 * @return the data type name that was declared in driver manifest file; 
	 * 	if not found, returns <em>undefined</em>
	 */
	public static String getNativeDataTypeName( int nativeDataType ) throws OdaException
	{
        // use manifest metadata as the reference source
		DataTypeMapping dataTypeMap = DynamoDBDriver.getManifest().getDataSetType( null )
								.getDataTypeMapping( nativeDataType );
		// When the manifest has no mapping for the code, the message literal is returned instead.
		return dataTypeMap != null? dataTypeMap.getNativeType() 
    	                            : Messages.dDbMetaData_nonDefinedDataTypeLiteral;
	}

	/**
	 * Waits for the specified table to become available.
	 * @param tableName	name of table to monitor until it becomes ACTIVE, or time out is reached
	 */
    void waitForTableToBecomeAvailable( String tableName )
    {
        // Polls every 20 seconds against a 600-second deadline, so there are about 30 status
        // checks at most, the first after 20 seconds.
        final long endTimeMs = System.currentTimeMillis() + 600*1000L;   // max wait time of up to 10 minutes

        while ( System.currentTimeMillis() < endTimeMs )
        {
            // Interruption is swallowed, so the wait continues until the deadline.
            try { Thread.sleep( 20*1000L ); } catch ( Exception E ) {}

            try 
            {
                DescribeTableRequest request = new DescribeTableRequest().withTableName( tableName );
                String tableStatus = getDbClient().describeTable( request ).getTable().getTableStatus();
                if ( ! tableStatus.equals( TableStatus.ACTIVE.toString() ) )
                {
                	sm_logger.finer( Messages.bind( Messages.dDbMetaData_tableStatus, tableName, tableStatus ) );
                }
                else 
                    return; // table is now available
            }
            catch( AmazonServiceException ase )
            {
                // resource not found is tolerated; keep waiting for the table
                if ( ! ase.getErrorCode().equalsIgnoreCase( "ResourceNotFoundException" ) )
                    throw ase;
            }
        }
        // Reached only when the deadline passes without an ACTIVE status.
        throw new RuntimeException( "Table " +tableName+ " never went active" );
    }

    /**
     * Helper class that manages the mapping between table attribute names
     * and their respective candidate data type(s).
     * Depending on each instance's source data, one or more native data type may be possible 
     * for any given attribute name: if one or more attribute values are not defined in the session, 
     * their mapping may not be detected; hence the possible returned data types for such are at least 
     * treated as unknown, and/or predicted as having one or more data types.
     */
   public class AttributesDataTypes 
   {
	   /**
	    * Maps each attribute name to every type seen for it. Names absent from the map have no
	    * candidates.
	    */
	   private Map<String, Set<Integer>> m_nameAndDataTypes = new HashMap<String, Set<Integer>>( );

	   /**
	    * Adds a likely attribute name and one of its corresponding data type.
	    * @param attributeName	its name mapped by scanned result values
	    * @param dataType	one of its associated data type based on given mapped attribute value 
	    */
		private void addDataTypeForAttribute( String attributeName, int dataType )
		{
			Set<Integer> dataTypes = m_nameAndDataTypes.get( attributeName );
			if ( dataTypes == null )
				dataTypes = new HashSet<Integer>( 3 );	// at most 3 different types are possible	
			dataTypes.add( dataType );
			m_nameAndDataTypes.put( attributeName, dataTypes );
		}
		
	   /**
	     * Removes an attribute from the collection of possible names and candidate data types.
	     * @param attributeName name to remove
	     */
	    private void removeAttribute( String attributeName )
	    {
	    	if ( attributeName != null )
	    		m_nameAndDataTypes.remove( attributeName );
	    }	   

		/**
		 * Gets the set of candidate data types mapped by an attribute name.
		 * @param attributeName	attribute name to test
		 * @return either an empty set or a set with at least one candidate data type
		 */
		public Set<Integer> getNativeDataTypes( String attributeName )
		{
			Set<Integer> dataTypes = m_nameAndDataTypes.get( attributeName );
			// When present, the set returned is the map's own set, so changing it changes this
			// mapping.
			return dataTypes == null? Collections.<Integer>emptySet() : dataTypes;
		}

		/**
		 * Predicts an attribute's data type mapping by its likely possible associated types.
		 * For instance, returns binary type if available; then string type if available;
		 * then number if available; otherwise any other candidate type of this attribute.
		 * @param attributeName	attribute name to test
		 * @return null if no candidate data types are available, otherwise
		 * 	the data type of most importance as described above
		 */
		public Integer getPreferredNativeDataType( String attributeName )
		{
			// Precedence is binary, then string, then number, then any other candidate; for
			// example, {VARCHAR, BINARY} gives BINARY.
			Set<Integer> dataTypes = getNativeDataTypes( attributeName );
			if ( dataTypes.isEmpty() )
				return null;
			else if ( dataTypes.contains( BINARY_DATA_TYPE_OBJ ) )
				return BINARY_DATA_TYPE_OBJ;
			else if ( dataTypes.contains( STRING_DATA_TYPE_OBJ ) )
				return STRING_DATA_TYPE_OBJ;
			else if ( dataTypes.contains( NUMBER_DATA_TYPE_OBJ ) )
				return NUMBER_DATA_TYPE_OBJ;
			
			// return any data type if available
			return dataTypes.iterator().next();
		}
		
		/**
		 * Sets any known or well-established data type references to given attribute names.
		 * @param attributes     optional collection of attribute names
		 * @param binaryNamesHint       non-null attribute names that should support binary type
		 * @param stringNamesHint       non-null attribute names that should support string type
		 */
		private void addDataTypeHints( List<String> attributes, List<String> binaryNamesHint, List<String> stringNamesHint )
		{
			// Nothing is added without a name list, or when both hint lists are empty.
			if ( attributes == null )
				return;
			if ( binaryNamesHint.isEmpty() && stringNamesHint.isEmpty() )
				return;

			// do check for each referenced attribute
			for ( String attribName : attributes )
			{
				// A name in both hint lists gets both types, and binary then wins in
				// getPreferredNativeDataType.
				if ( binaryNamesHint.contains( attribName ) )
				{
					addDataTypeForAttribute( attribName, BINARY_DATA_TYPE );
				}
				
				if ( stringNamesHint.contains( attribName ) )
				{
					addDataTypeForAttribute( attribName, STRING_DATA_TYPE );
				}
			}		
		}
		
		/**
		 * Predicts the preferred data type for the given attribute name based on a one or two-hint(s) given by caller,
		 * after examining data types for attribute values that are not null.
		 * <P>
		 * (This method is only useful if caller has earlier included hints about these attributes..)
		 * @param attributeName	attribute name to test
		 * @return null if none of the preferred data types are applicable, otherwise
		 * 	one of the hint is returned on matching criteria
		 */
		public Integer getPreferredDataTypeForHint( String attributeName )
		{
			// Binary wins over string; null when neither is a candidate.
			Set<Integer> dataTypes = getNativeDataTypes( attributeName );
			if ( dataTypes.isEmpty() )
				return null;
			else if ( dataTypes.contains( BINARY_DATA_TYPE_OBJ ) )
				return BINARY_DATA_TYPE_OBJ;
			else if ( dataTypes.contains( STRING_DATA_TYPE_OBJ ) )
				return STRING_DATA_TYPE_OBJ;

			return null;
		}
		
		
		/**
		 * Gets the attribute names from all the rows that were successfully mapped,
		 * and returns them sorted in ascending order.
		 * @return a sorted list of attribute names with at least one entry, or zero-sized list
		 */
	    public List<String> getSortedAttributeNames()
	    {
	    	// Includes names added by hints and excludes names dropped by removeAttribute.
	    	return sortAttributeNames( m_nameAndDataTypes.keySet() );
	    }

	    /**
	     * Converts given a set of attribute names to a natural-order-sorted list.
	     * @param attributes  source set of attributes to sort and convert
	     * @return  a non-null list, possibly of zero sized
	     */
	    private List<String> sortAttributeNames( Set<String> attributes )
	    {
	        // The empty result is immutable. Otherwise a new mutable list is returned.
	        if ( attributes == null || attributes.isEmpty() )
	            return Collections.emptyList();

	        // use a temporary array to predict a natural ordering of attributes
	        String[] sortedArray = new String[ attributes.size() ];
	        sortedArray = attributes.toArray( sortedArray );
	        // String natural order is case-sensitive, so "Zeta" sorts before "alpha".
	        Arrays.sort( sortedArray );

	        List<String> orderedList = new ArrayList<String>( sortedArray.length );
	        orderedList.addAll( Arrays.asList( sortedArray ) ); // copy from temp

	        return orderedList;
	    }    
   }
}
