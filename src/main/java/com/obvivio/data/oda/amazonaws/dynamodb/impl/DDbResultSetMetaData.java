package com.obvivio.data.oda.amazonaws.dynamodb.impl;

import com.obvivio.data.oda.amazonaws.dynamodb.internal.impl.DDbMetaData;
import com.obvivio.data.oda.amazonaws.dynamodb.nls.Messages;
import com.amazonaws.services.dynamodb.model.KeySchema;

import java.sql.Types;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.datatools.connectivity.oda.IResultSetMetaData;
import org.eclipse.datatools.connectivity.oda.OdaException;

/**
 * Describes the attribute columns of a DynamoDB table. Key columns take their types from the key
 * schema. Other columns take the native types the query reports.
 */
public class DDbResultSetMetaData implements IResultSetMetaData
{	
	/* Precision reported for DynamoDB number columns.
	*/
	static final int NUMERIC_PRECISION = 38;

	private DDbQuery m_query;					// parent

	private List<String> m_attributeNames;		// all attributes for the table
	private KeySchema m_tableKeySchema;			// the table primary key schema
	private DDbMetaData.AttributesDataTypes m_attributeNativeDataTypes;	// attribute native data types
	
	/**
	 * The order of attributeNames fixes the 1-based column numbers. The query is required, and
	 * data types are loaded on first use.
	 */
	public DDbResultSetMetaData( DDbQuery query, List<String> attributeNames, 
						KeySchema tableKeySchema )
	{
		if( query == null )
			throw new IllegalArgumentException( );
		
		m_query = query;
		m_attributeNames = attributeNames;
		m_tableKeySchema = tableKeySchema;
		
		// defers to first request for metadata column
	}
	/**
	 * Loaded lazily and cached. A null result is requested again on the next call.
	 */
	private DDbMetaData.AttributesDataTypes getAttributeDataTypes( )
	{
		if( m_attributeNativeDataTypes == null )
			m_attributeNativeDataTypes = m_query.getAttributesDataTypes( );
		
		return m_attributeNativeDataTypes;
		
	}
	/* (non-Javadoc)
	 * @see java.sql.ResultSetMetaData#getColumnCount()
	 */
	public int getColumnCount( ) throws OdaException
	{
		return m_attributeNames.size( );
	}
	
	private void validateColumnNumber( int index ) throws OdaException
	{
		// Valid column numbers run from 1 to the column count. Anything else throws OdaException
		// wrapping IndexOutOfBoundsException.
		if( index < 1 || index > getColumnCount( ) )
			throw new OdaException( new IndexOutOfBoundsException( 
					Messages.resultSetMetaData_columnNumber + index ) );
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSetMetaData#getColumnName(int)
	 */
	public String getColumnName( int index ) throws OdaException
	{
		validateColumnNumber( index );
		
		return m_attributeNames.get( index - 1 );
	}
	
	int getColumnNumber( String columnName )
	{
		// An unknown name gives 0, because indexOf returns -1.
		return m_attributeNames.indexOf( columnName ) + 1;	//1-based
	}

	/*
	 * @see java.sql.ResultSetMetaData#getColumnLabel(int)
	 */
	public String getColumnLabel( int index ) throws OdaException
	{
		return getColumnName( index );	// no aliasing support
	}
		
	/* (non-Javadoc)
	 * @see java.sql.ResultSetMetaData#getColumnType(int)
	 */
	public int getColumnType( int index ) throws OdaException
	{
		// Resolution order is the key schema's declared type, then the preferred native type, then
		// VARCHAR as the fallback.
		String columnName = getColumnName( index );

		// check if it is a primary key first
		Integer columnType = getPrimaryKeyColumnType( columnName ); 
		if( columnType != null )
			return columnType.intValue( ); 	// the column's declared type

		// uses the preferred attribute type for a non-key column 
		// that is used for JDBC, ODA types
		columnType = getAttributeDataTypes( ).getPreferredNativeDataType( columnName );
		if( columnType != null )
			return columnType.intValue( );

		return Types.VARCHAR;
	}

	/**
	 * A non-key attribute may carry several native types across items. A key column always has
	 * exactly one.
	 */
	Set<Integer> getColumnTypes( int index ) throws OdaException
	{
		String columnName = getColumnName( index );
		
		// check if it is a primary key first
		Integer columnType = getPrimaryKeyColumnType( columnName ); 
		if( columnType != null )
			return Collections.singleton( columnType ); 	// the pkey column's declared type

		// uses the native data type type for a non-key column 
		return getAttributeDataTypes( ).getNativeDataTypes( columnName );
	}

	/**
	 * Null for hash and range keys, whose declared type is fixed by the key schema.
	 */
	Integer getColumnTypeHint( int index ) throws OdaException
	{
		String columnName = getColumnName( index );
		
		// check if it is a primary key first
		if( isHashKey( columnName ) || isRangeKey( columnName ) )
			return null; 	// primary key, no need for available type as hint
	
		return getAttributeDataTypes( ).getPreferredDataTypeForHint( columnName );
	}
	
	private Integer getPrimaryKeyColumnType( String columnName )
	{
		if( isHashKey( columnName ) )
			return DDbMetaData.getHashKeyDataType( m_tableKeySchema );
		if( isRangeKey( columnName ) )
			return DDbMetaData.getRangeKeyDataType( m_tableKeySchema );
		
		// else
		return null;
	}
	/*
	 * @see java.sql.ResultSetMetaData#getColumnTypeName(int)
	 */
	public String getColumnTypeName( int index ) throws OdaException
	{
		return DDbMetaData.getNativeDataTypeName( getColumnType( index ) );
	}

	/*
	 * @see java.sql.ResultSetMetaData#getColumnDisplayLength(int)
	 */
	public int getColumnDisplayLength( int index ) throws OdaException
	{
		return -1;	// default for unknown length
	}
	
	/*
	 * @see java.sql.ResultSetMetaData#getPrecision(int)
	 */
	public int getPrecision( int index ) throws OdaException
	{
		// Defaults a large value for DynamoDB number type
		return NUMERIC_PRECISION;
	}
	
	/*
	 * @see java.sql.ResultSetMetaData#getScale(int)
	 */
	public int getScale( int index ) throws OdaException
	{
		return -1;	// default
	}
	
	/*
	 * @see java.sql.ResultSetMetaData#isNullable(int)
	 */
	public int isNullable( int index ) throws OdaException
	{
		// dynamodb uses hash and/or range keys to identify each row
		// it does not allow null keys; assume other columns are nullable
		String columnName = getColumnName( index );
		// Items are identified by their keys, so key columns never hold nulls. All other columns
		// are reported as nullable.
		return (isHashKey( columnName ) || isRangeKey( columnName )) ? 
				columnNoNulls : columnNullable;
	}
	
	private boolean isHashKey( String columnName )
	{
		// A schema without a hash key name never matches any column.
		String hashKeyName = DDbMetaData.getHashKeyName( m_tableKeySchema );
		return hashKeyName != null && hashKeyName.equals( columnName );
	}
	
	private boolean isRangeKey( String columnName )
	{
		String rangeKeyName = DDbMetaData.getRangeKeyName( m_tableKeySchema );
		return rangeKeyName != null && rangeKeyName.equals( columnName );
	}

	public boolean hasRangeKey( )
	{
		return DDbMetaData.hasRangeKey( m_tableKeySchema );
	}

	public String getHashKeyName( )
	{
		return DDbMetaData.getHashKeyName( m_tableKeySchema );
	}

	public String getRangeKeyName( )
	{
		return DDbMetaData.getRangeKeyName( m_tableKeySchema );
	}

	public KeySchema getKeySchema( )
	{
		return m_tableKeySchema;
	}
	
}
