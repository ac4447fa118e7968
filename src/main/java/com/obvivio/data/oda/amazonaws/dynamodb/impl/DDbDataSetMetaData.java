/*
 * Answers BIRT's ODA data-set metadata questions for this driver with fixed values. Each method
 * returns a constant, a message string or the connection given at construction, and none of them
 * sends a request to DynamoDB, so they work before that connection is opened. The capability
 * answers have to agree with what queries really accept, because BIRT relies on them when it
 * decides whether to offer parameters, result-set names or sorting.
 */
package com.obvivio.data.oda.amazonaws.dynamodb.impl;

import com.obvivio.data.oda.amazonaws.dynamodb.nls.Messages;

import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IDataSetMetaData;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.OdaException;

/**
 * Describes the capabilities of a DynamoDB data source, as DDbQuery implements them: input
 * parameters by name and by position, one unnamed result set, and no sorting.
 */
public class DDbDataSetMetaData implements IDataSetMetaData
{
    /**
     * The connection this metadata was created for. getConnection hands back this same object,
     * which DDbConnectionTest checks with assertSame.
     */
    private IConnection m_connection;

    /**
     * Package-private, so only code in this package creates it. The argument is stored without any
     * check, including a check for null.
     */
    DDbDataSetMetaData( IConnection connection )
    {
        m_connection = connection;
    }

    /*
     * @see org.eclipse.datatools.connectivity.oda.IDataSetMetaData#getConnection()
     */
    public IConnection getConnection( ) throws OdaException
    {
        return m_connection;
    }

    /*
     * @see org.eclipse.datatools.connectivity.oda.IDataSetMetaData#getDataSourceObjects(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    public IResultSet getDataSourceObjects( String catalog, String schema,
            String object, String version ) throws OdaException
    {
        // Catalog browsing is not offered. The exception object held in DDbQuery is thrown rather
        // than a new one being built.
        throw DDbQuery.sm_unSupportedOpEx;
    }

    /*
     * @see org.eclipse.datatools.connectivity.oda.IDataSetMetaData#getDataSourceMajorVersion()
     */
    public int getDataSourceMajorVersion( ) throws OdaException
    {
        return 1;
    }

    /*
     * @see org.eclipse.datatools.connectivity.oda.IDataSetMetaData#getDataSourceMinorVersion()
     */
    public int getDataSourceMinorVersion( ) throws OdaException
    {
        return 0;
    }

    /*
     * @see org.eclipse.datatools.connectivity.oda.IDataSetMetaData#getDataSourceProductName()
     */
    public String getDataSourceProductName( ) throws OdaException
    {
        // The name is read from the message bundle, so a translation can change it.
        // DDbConnectionTest expects it to read "Amazon DynamoDB".
        return Messages.dataSetMetaData_dataSourceName;
    }

    /*
     * @see org.eclipse.datatools.connectivity.oda.IDataSetMetaData#getDataSourceProductVersion()
     */
    public String getDataSourceProductVersion( ) throws OdaException
    {
        // Built from the two methods above, so major 1 and minor 0 yield "1.0". Changing either
        // number changes this string too.
        return getDataSourceMajorVersion( ) + "." + getDataSourceMinorVersion( ); //$NON-NLS-1$
    }

    /*
     * @see org.eclipse.datatools.connectivity.oda.IDataSetMetaData#getSQLStateType()
     */
    public int getSQLStateType( ) throws OdaException
    {
        return IDataSetMetaData.sqlStateSQL99;
    }

    /*
     * @see org.eclipse.datatools.connectivity.oda.IDataSetMetaData#supportsMultipleResultSets()
     */
    public boolean supportsMultipleResultSets( ) throws OdaException
    {
        // Each query yields exactly one result set, with no name, as the next two answers also
        // state.
        return false;
    }

    /*
     * @see org.eclipse.datatools.connectivity.oda.IDataSetMetaData#supportsMultipleOpenResults()
     */
    public boolean supportsMultipleOpenResults( ) throws OdaException
    {
        return false;
    }

    /*
     * @see org.eclipse.datatools.connectivity.oda.IDataSetMetaData#supportsNamedResultSets()
     */
    public boolean supportsNamedResultSets( ) throws OdaException
    {
        return false;
    }

    /*
     * @see org.eclipse.datatools.connectivity.oda.IDataSetMetaData#supportsNamedParameters()
     */
    public boolean supportsNamedParameters( ) throws OdaException
    {
        // Key parameters can be set by name as well as by position, for example
        // setString("Artist", ...) and setString(2, ...) in KeySearchTest.
        return true;
    }

    /*
     * @see org.eclipse.datatools.connectivity.oda.IDataSetMetaData#supportsInParameters()
     */
    public boolean supportsInParameters( ) throws OdaException
    {
        return true;
    }

    /*
     * @see org.eclipse.datatools.connectivity.oda.IDataSetMetaData#supportsOutParameters()
     */
    public boolean supportsOutParameters( ) throws OdaException
    {
        // Only input parameters exist, so a query never writes values back.
        return false;
    }

    /*
     * @see org.eclipse.datatools.connectivity.oda.IDataSetMetaData#getSortMode()
     */
    public int getSortMode( )
    {
        // No sort is passed to DynamoDB. A query's setSortSpec throws
        // UnsupportedOperationException and a sort specification fails validation, so this answer
        // must stay in step with both.
        return IDataSetMetaData.sortModeNone;
    }

}
