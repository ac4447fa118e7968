/*
 * Describes the two input parameters of a DynamoDB query, id 1 being the table's hash key and
 * every other id the range key. Names and types are read from the key schema of the owning
 * DDbQuery on each call, so they follow whatever table that query's model names at the time.
 * findInParameter maps a name back to its id by comparing it with these names.
 */
package com.obvivio.data.oda.amazonaws.dynamodb.impl;

import com.obvivio.data.oda.amazonaws.dynamodb.internal.impl.DDbMetaData;
import com.amazonaws.services.dynamodb.model.KeySchema;

import org.eclipse.datatools.connectivity.oda.IParameterMetaData;
import org.eclipse.datatools.connectivity.oda.OdaException;

public class DDbParameterMetaData implements IParameterMetaData
{
    public static final int HASH_KEY_PARAM_ID = 1;
    public static final int RANGE_KEY_PARAM_ID = 2;

    private DDbQuery m_query;

    public DDbParameterMetaData( DDbQuery query )
    {
        if( query == null )
            throw new NullPointerException( "null DDbQuery" );
        m_query = query;
    }

    public int getParameterCount() throws OdaException 
    {
        // supports only a maximum of two key fields (hash, and range keys);
        // at a minimum, a search condition must be for the hash key;
        // search condition for the range key is optional;
        // therefore, parameter count supported by DDb ODA is 2;
        return 2;
    }

    public int getParameterMode( int param ) throws OdaException 
    {
        return parameterModeIn;
    }

    public String getParameterName( int param ) throws OdaException 
    {
        // Any id other than 1 falls to the range key, so ids such as 0 or 3 report the range key
        // name.
        return ( param == HASH_KEY_PARAM_ID ) ?
                DDbMetaData.getHashKeyName( getKeySchema() ) : 
                DDbMetaData.getRangeKeyName( getKeySchema() );
    }
    
    /**
     * Returns 1 or 2 on a match, or 0 when the name is blank, matches neither key, or a lookup
     * throws. For example, a name equal to the hash key name gives 1; the hash key is checked
     * first, so it wins if both names match.
     */
    int findInParameter( String paramName )
    {
        if( paramName == null || paramName.trim().isEmpty() )
            return 0;
        try
        {
            for( int i = 1; i <= getParameterCount(); i++ )
                if( paramName.equals( getParameterName( i )))
                    return i;   // found the input parameter
        }
        catch( OdaException ex )
        {
            // fall thru and return 0
        }

        return 0;
    }

    public int getParameterType( int param ) throws OdaException 
    {
        return ( param == HASH_KEY_PARAM_ID ) ?
                DDbMetaData.getHashKeyDataType( getKeySchema() ) :
                DDbMetaData.getRangeKeyDataType( getKeySchema() );
    }

    public String getParameterTypeName( int param )
            throws OdaException 
    {
        // Derived from the numeric code of getParameterType, so the name always describes the same
        // key as that type.
        return DDbMetaData.getNativeDataTypeName( getParameterType( param ) );
    }

    public int getPrecision( int param ) throws OdaException 
    {
        return DDbResultSetMetaData.NUMERIC_PRECISION;
    }

    public int getScale( int param ) throws OdaException 
    {
        return 0;
    }

    public int isNullable( int param ) throws OdaException 
    {
        return parameterNullable;
    }

    private KeySchema getKeySchema()
    {
        return m_query.getTableKeySchema();
    }
}
