package com.obvivio.data.oda.amazonaws.dynamodb.impl;

import com.obvivio.data.oda.amazonaws.dynamodb.internal.impl.DataAccessOperation;
import com.obvivio.data.oda.amazonaws.dynamodb.nls.Messages;
import com.amazonaws.services.dynamodb.model.AttributeValue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.datatools.connectivity.oda.IBlob;
import org.eclipse.datatools.connectivity.oda.IClob;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.IResultSetMetaData;
import org.eclipse.datatools.connectivity.oda.OdaException;

/*
 * Class implementing the OdaAmazonDynamoDB ODA driver 
 * class methods for data access on a result set
 */
public class DDbResultSet implements IResultSet
{
	/**
	 * Used by getString to join the values of a string or number set when no separator is given.
	 * For example, SS [a, b, c] becomes "a|b|c".
	 */
	public static String DEFAULT_SET_VALUE_SEPARATOR = "|";
	
    private static String sm_className = DDbResultSet.class.getName( );
    private static Logger sm_logger = Logger.getLogger( sm_className );

	private DDbQuery m_query;   			// parent
	private DataAccessOperation m_dataOp;	// AWS data access operation
	private int m_maxRows;
	/**
	 * This is a 1-based position within the block that getResultItems holds. 0 means no row is
	 * current yet.
	 */
	private int m_currentRowId = 0;
	/**
	 * Running total of items fetched across all blocks. next() compares it with m_maxRows, so the
	 * cap counts items fetched, not rows read.
	 */
	private int m_rsFetchCount;				// fetch count for max rows check
	private String m_setValueSeparator;		// string separator to concatenate set values
	/**
	 * Each getter sets this, so wasNull reports on the value read most recently.
	 */
	private boolean m_wasNull = true;
	
	
	DDbResultSet( DDbQuery query, DataAccessOperation dataAccessOp )
	{
		this( query, dataAccessOp, null );
	}
	
	DDbResultSet( DDbQuery query, DataAccessOperation dataAccessOp, String setValueSeparator )
	{
		if( query == null || dataAccessOp == null  )
			throw new NullPointerException( "null DDbQuery and/or DataAccessOperation" ); //$NON-NLS-1$

		m_query = query;
		m_dataOp = dataAccessOp;
		// The block already fetched counts toward max rows, so next() only asks for the shortfall.
		m_rsFetchCount = m_dataOp.getResultItems( ).size( );	// fetched count
		m_setValueSeparator = (setValueSeparator != null) ? 
				setValueSeparator : DEFAULT_SET_VALUE_SEPARATOR;
	}
	
    /* (non-Javadoc)
     * @see org.eclipse.datatools.connectivity.oda.IResultSet#getMetaData()
     */
    public IResultSetMetaData getMetaData( ) throws OdaException
    {
        return m_query.getMetaData( );
    }

	/*
	 * @see org.eclipse.datatools.connectivity.oda.IResultSet#setMaxRows(int)
	 */
	public void setMaxRows( int max ) throws OdaException
	{
		m_maxRows = max;
	}

	protected int getMaxRows( )
	{
		return m_maxRows;
	}

    /* (non-Javadoc)
     * @see org.eclipse.datatools.connectivity.oda.IResultSet#next()
     */
    public boolean next( ) throws OdaException
    {
        // First step through the items already in the current block before asking the data source
        // for more.
        if( m_currentRowId < m_dataOp.getResultItems( ).size( ) )
        {
			m_currentRowId++;
			return true;
        }
        
        // no more result; check if any non-fetched items
        Integer nFetchNowLimit = null;
        // A max rows value of 0 or less means no cap. For example, with maxRows 100, 80 already
        // fetched and a fetch size of 50, this call asks for only 20.
        if( getMaxRows( ) > 0 )
        {
        	nFetchNowLimit = Integer.valueOf( getMaxRows( ) - m_rsFetchCount );
        	if( nFetchNowLimit.intValue( ) <= 0 )
        		return false;	// reached the max rows
        }
        
        int nLimit =  m_dataOp.getFetchSize( );	// default fetch limit
	    // adjust limit if less than max row count remaining to be fetched
        if( nFetchNowLimit != null && nFetchNowLimit < nLimit )
        	nLimit = nFetchNowLimit; 
        
        // A result of 0 or less ends the result set, even if the cap has not been reached.
        int nFetched = m_dataOp.fetchMoreItems( nLimit );
        // fetch next block of rows
        if( nFetched <= 0 )
        	return false;	// none fetched
        
        m_rsFetchCount += nFetched;
        // has retrieved more rows from the data source
		m_currentRowId = 1;
		return true;
    }
    
	private Map<String, AttributeValue> getCurrentRowAttributes( ) 
	{
		// Valid only after next() has returned true. With a row id of 0 the index would be -1.
		int itemIndex = m_currentRowId - 1;	// zero-based
		return m_dataOp.getResultItems( ).get( itemIndex );
	}    
    /* (non-Javadoc)
     * @see org.eclipse.datatools.connectivity.oda.IResultSet#close()
     */
    public void close( ) throws OdaException
    {
    	// Once closed, the row accessors have no query or data operation to read from.
    	m_query = null;
    	if( m_dataOp != null )
    	{
    		m_dataOp.close( );
    		m_dataOp = null;
    	}
    	m_currentRowId = 0;	// resets
    }

    /* (non-Javadoc)
     * @see org.eclipse.datatools.connectivity.oda.IResultSet#getRow()
     */
    public int getRow( ) throws OdaException
    {
        throw DDbQuery.sm_unSupportedOpEx;
    }

    /* (non-Javadoc)
     * @see org.eclipse.datatools.connectivity.oda.IResultSet#getString(int)
     */
    public String getString( int index ) throws OdaException
    {
        // Maps the 1-based column index to an attribute name through the metadata. An out-of-range
        // index throws OdaException.
        String attrName = findAttributeName( index );  // 1-based
        return getString( attrName );
    }

    /* (non-Javadoc)
     * @see org.eclipse.datatools.connectivity.oda.IResultSet#getString(java.lang.String)
     */
    public String getString( String attributeName ) throws OdaException
    {
		// If the row lacks this attribute, getString returns null and wasNull is true.
		AttributeValue attrValue = getCurrentRowAttributes( ).get( attributeName );

		// assume either a single is present, if not check if a set is present  
		String stringValue = concatenateSetValues( getAttributeStringValues(attrValue), 
										m_setValueSeparator, false );
		
		// Neither a string nor a number is present. A binary value is then rendered as hex bytes,
		// each followed by a space.
		if( stringValue == null )
		{
			// converts the blob value to a string
			stringValue = convertBlobToString(
					getAttributeBlobValue( attrValue, attributeName ) );
		}
		// Set after the fallback so it reflects the final value. This overrides what
		// getAttributeStringValues recorded.
		m_wasNull = stringValue == null;
		return stringValue;
    }

    /**
     * Reads the whole blob from position 1. For example, bytes 10 and 31 give "A 1F ". A null or
     * empty blob gives null.
     */
    private static String convertBlobToString( IBlob blob ) throws OdaException
    {
    	if( blob == null )
    		return null;
    	byte[] blobValue = blob.getBytes( 1, -1 );
    	if( blobValue == null || blobValue.length == 0 )
    		return null;
    	
    	// convert byte[] to a string
    	StringBuffer strBuilder = new StringBuffer( );
    	for( byte bte : blobValue )
    	{
    		String byteValue = Integer.toHexString( bte & 0xFF ).toUpperCase( );
    		strBuilder.append( byteValue ).append( SPACE );
    	}
        return strBuilder.toString( );
    }
    private static String SPACE = " "; //$NON-NLS-1$

    /* (non-Javadoc)
     * @see org.eclipse.datatools.connectivity.oda.IResultSet#getInt(int)
     */
    public int getInt( int index ) throws OdaException
    {
        String attrName = findAttributeName( index );  // 1-based
        
        return getInt( attrName );
    }

    /* (non-Javadoc)
     * @see org.eclipse.datatools.connectivity.oda.IResultSet#getInt(java.lang.String)
     */
    public int getInt( String attributeName ) throws OdaException
    {
		
		// A missing attribute returns 0 with wasNull true. For a set, only the first element is
		// used and the size is logged at FINER.
		List<String> attrValues = getAttributeStringValues( attributeName );
		if( attrValues == null || attrValues.isEmpty( ) )
			return 0;
		
		try
		{
			// A value with a fraction, such as "1.5", or one outside int range fails to parse and
			// surfaces as OdaException.
			int intValue = Integer.valueOf( attrValues.get( 0 ) );
			logFetchedFirstNumberFromSet( attributeName, attrValues.size( ) );
			return intValue;
		}
		catch( NumberFormatException ex )
		{
			throw new OdaException( ex );
		}
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.datatools.connectivity.oda.IResultSet#getDouble(int)
     */
    public double getDouble( int index ) throws OdaException
    {
        String attrName = findAttributeName( index );  // 1-based
        
        return getDouble( attrName );
    }

    /* (non-Javadoc)
     * @see org.eclipse.datatools.connectivity.oda.IResultSet#getDouble(java.lang.String)
     */
    public double getDouble( String attributeName ) throws OdaException
    {
		// A missing attribute returns 0.0 with wasNull true. A set contributes only its first
		// element.
		List<String> attrValues = getAttributeStringValues( attributeName );
		if( attrValues == null || attrValues.isEmpty( ) )
			return 0.0;
		
		try
		{
			double dValue = Double.valueOf( attrValues.get(0) );	// get first value if in set
			logFetchedFirstNumberFromSet( attributeName, attrValues.size( ) );
			return dValue;
		}
		catch( NumberFormatException ex )
		{
			throw new OdaException( ex );
		}
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.datatools.connectivity.oda.IResultSet#getBigDecimal(int)
     */
    public BigDecimal getBigDecimal( int index ) throws OdaException
    {
        String attrName = findAttributeName( index );  // 1-based
        return getBigDecimal( attrName );
    }

    /* (non-Javadoc)
     * @see org.eclipse.datatools.connectivity.oda.IResultSet#getBigDecimal(java.lang.String)
     */
    public BigDecimal getBigDecimal( String attributeName ) throws OdaException
    {
		// Unlike getInt and getDouble, a missing attribute gives null here rather than a zero.
		List<String> attrValues = getAttributeStringValues( attributeName );
		if( attrValues == null || attrValues.isEmpty( ) )
			return null;
		
		try
		{
			// BigDecimal keeps every digit of the text. A non-numeric value surfaces as
			// OdaException.
			BigDecimal decValue = new BigDecimal( attrValues.get(0) ); // get first if in set
			logFetchedFirstNumberFromSet( attributeName, attrValues.size( ) );
			return decValue;
		}
		catch( NumberFormatException ex )
		{
			throw new OdaException( ex );
		}
    }

    /* (non-Javadoc)
     * @see org.eclipse.datatools.connectivity.oda.IResultSet#getDate(int)
     */
    public Date getDate( int index ) throws OdaException
    {
        throw DDbQuery.sm_unSupportedOpEx;
    }

    /* (non-Javadoc)
     * @see org.eclipse.datatools.connectivity.oda.IResultSet#getDate(java.lang.String)
     */
    public Date getDate( String attributeName ) throws OdaException
    {
        throw DDbQuery.sm_unSupportedOpEx;
    }

    /* (non-Javadoc)
     * @see org.eclipse.datatools.connectivity.oda.IResultSet#getTime(int)
     */
    public Time getTime( int index ) throws OdaException
    {
        throw DDbQuery.sm_unSupportedOpEx;
    }

    /* (non-Javadoc)
     * @see org.eclipse.datatools.connectivity.oda.IResultSet#getTime(java.lang.String)
     */
    public Time getTime( String attributeName ) throws OdaException
    {
        throw DDbQuery.sm_unSupportedOpEx;
    }

    /* (non-Javadoc)
     * @see org.eclipse.datatools.connectivity.oda.IResultSet#getTimestamp(int)
     */
    public Timestamp getTimestamp( int index ) throws OdaException
    {
        throw DDbQuery.sm_unSupportedOpEx;
    }

    /* (non-Javadoc)
     * @see org.eclipse.datatools.connectivity.oda.IResultSet#getTimestamp(java.lang.String)
     */
    public Timestamp getTimestamp( String attributeName ) throws OdaException
    {
        throw DDbQuery.sm_unSupportedOpEx;
    }

    /* (non-Javadoc)
     * @see org.eclipse.datatools.connectivity.oda.IResultSet#getBlob(int)
     */
    public IBlob getBlob( int index ) throws OdaException
    {
        String attrName = findAttributeName( index );  // 1-based
        
        return getBlob( attrName );  
    }

    /* (non-Javadoc)
     * @see org.eclipse.datatools.connectivity.oda.IResultSet#getBlob(java.lang.String)
     */
    public IBlob getBlob( String attributeName ) throws OdaException
    {
		// Null, with wasNull true, when the attribute is absent or holds neither B nor a non-empty
		// BS.
		AttributeValue attrValue = getCurrentRowAttributes( ).get( attributeName );
		// assume either a single bytebuffer is present, if not a list of bytebuffers  
		IBlob blobValue = getAttributeBlobValue( attrValue, attributeName );
		m_wasNull = (blobValue == null);
		return blobValue;
    }

    /**
     * A single B value takes precedence. A BS set is exposed as one blob that reads its buffers in
     * list order. Multi-element sets are logged at FINEST.
     */
    private IBlob getAttributeBlobValue( AttributeValue attrValue, String attributeName )
    		throws OdaException
    {
		if( attrValue == null )
			return null;
		
		// assume either a single bytebuffer is present, if not a list of bytebuffers 
		ByteBuffer bByteBuffer = attrValue.getB( );
		if( bByteBuffer != null )
			return new ByteBufferBlob( bByteBuffer );
		// else
		List<ByteBuffer> bSet = attrValue.getBS( );
		if( bSet == null || bSet.size( ) <= 0  )
			return null;
		// else
		if( bSet.size( ) > 1 && sm_logger.isLoggable( Level.FINEST ) )
			sm_logger.finest( Messages.bind( Messages.dDbResultSet_binarySetToBlob, 
					Integer.valueOf(bSet.size( )), attributeName ) );
		return new ByteBufferBlob( bSet );
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.datatools.connectivity.oda.IResultSet#getClob(int)
     */
    public IClob getClob( int index ) throws OdaException
    {
        throw DDbQuery.sm_unSupportedOpEx;
    }

    /* (non-Javadoc)
     * @see org.eclipse.datatools.connectivity.oda.IResultSet#getClob(java.lang.String)
     */
    public IClob getClob( String attributeName ) throws OdaException
    {
        throw DDbQuery.sm_unSupportedOpEx;
    }

    /* (non-Javadoc)
     * @see org.eclipse.datatools.connectivity.oda.IResultSet#getBoolean(int)
     */
    public boolean getBoolean( int index ) throws OdaException
    {
        throw DDbQuery.sm_unSupportedOpEx;
    }

    /* (non-Javadoc)
     * @see org.eclipse.datatools.connectivity.oda.IResultSet#getBoolean(java.lang.String)
     */
    public boolean getBoolean( String attributeName ) throws OdaException
    {
        throw DDbQuery.sm_unSupportedOpEx;
    }

    /* (non-Javadoc)
     * @see org.eclipse.datatools.connectivity.oda.IResultSet#getObject(int)
     */
    public Object getObject( int index ) throws OdaException
    {
        throw DDbQuery.sm_unSupportedOpEx;
    }

    /* (non-Javadoc)
     * @see org.eclipse.datatools.connectivity.oda.IResultSet#getObject(java.lang.String)
     */
    public Object getObject( String attributeName ) throws OdaException
    {
        throw DDbQuery.sm_unSupportedOpEx;
    }

    /* (non-Javadoc)
     * @see org.eclipse.datatools.connectivity.oda.IResultSet#wasNull()
     */
    public boolean wasNull( ) throws OdaException
    {
        return m_wasNull;
    }
    /* (non-Javadoc)
     * @see org.eclipse.datatools.connectivity.oda.IResultSet#findColumn(java.lang.String)
     */
    public int findColumn( String columnName ) throws OdaException
    {
        // Returns 0 for a name that is not among the attributes.
        return ((DDbResultSetMetaData)getMetaData( )).getColumnNumber( columnName );
    }

    private String findAttributeName( int ordinalColumnNum ) throws OdaException
    {
        // The metadata rejects numbers outside 1..column count with OdaException before any row is
        // touched.
        return getMetaData( ).getColumnName( ordinalColumnNum );  // checks if valid num
    }
	
	/**
	 * Records wasNull as a side effect. The numeric getters rely on it, and getString overwrites
	 * it afterwards.
	 */
	private List<String> getAttributeStringValues( String attributeName ) 
			throws OdaException
	{
		List<String> attrValues = getAttributeStringValues( getCurrentRowAttributes( ).get( attributeName ) );
		m_wasNull = (attrValues == null);
		return attrValues;
	}
	
	/**
	 * The first non-null of S, N, SS, NS wins, in that order. Binary attributes give null here.
	 */
	private static List<String> getAttributeStringValues( AttributeValue attrValue )
	{
		if( attrValue == null )
			return null;
		
		// assume either a single value is present, if not check if a set is present
		if( attrValue.getS( ) != null )
			return Collections.singletonList( attrValue.getS( ) );

		if( attrValue.getN( ) != null )
			return Collections.singletonList( attrValue.getN( ) );

		if( attrValue.getSS( ) != null )
			return attrValue.getSS( );

		if( attrValue.getNS( ) != null )
			return attrValue.getNS( );

		return null;
	}

	/**
	 * A single value is returned as is, with no separator. Null or empty input gives null. For
	 * example, [1, 2] with "|" gives "1|2", or "2|1" when reverseOrder is true.
	 */
	private static String concatenateSetValues( List<String> attrValues, String separator, 
			boolean reverseOrder )
	{
		if( attrValues == null || attrValues.isEmpty( ) )
			return null;
		if( attrValues.size( ) == 1 )
			return attrValues.get( 0 );
		
		StringBuffer strBuilder = new StringBuffer( );
		
		if( reverseOrder )
		{
			for( int i = attrValues.size( ) - 1; i >= 0; i-- )
			{
				String attrValue = attrValues.get( i );
				if( strBuilder.length( ) > 0 )
					strBuilder.append( separator );
	        	strBuilder.append( attrValue );
			}
		}
		else
		{
			for( String attrValue : attrValues )
			{
				if( strBuilder.length( ) > 0 )
					strBuilder.append( separator );
				strBuilder.append( attrValue );
			}
		}
		return strBuilder.toString( );
	}
	
	/**
	 * Numeric getters return only the first value of a set. This records, at FINER, that the other
	 * values were dropped.
	 */
	private static void logFetchedFirstNumberFromSet( String attributeName, int size )
	{
		// logs the case when result set contains a set of N values,
		// in which it returns only the first value 
		if( size > 1 && sm_logger.isLoggable( Level.FINER ) )
		{
			sm_logger.finer( Messages.bind( Messages.dDbResultSet_fetchedFirstNumberInSet, 
					Integer.valueOf( size ), attributeName ) );
		}
	}

	/**
	 * IBlob implementation to hold a single ByteBuffer object or a list of them
	 */
	public class ByteBufferBlob implements IBlob
	{
		/**
		 * One stream per blob. getBinaryStream always returns this same object; getBytes reads the
		 * same buffers through a stream of its own, so neither moves the other.
		 */
		private ByteBufferListInputStream m_byteBufferListStream;
				
		private ByteBufferBlob( ByteBuffer byteBuffer )
		{
			m_byteBufferListStream = new ByteBufferListInputStream( byteBuffer );
		}
		
		private ByteBufferBlob( List<ByteBuffer> byteBufferList )
		{
			m_byteBufferListStream = new ByteBufferListInputStream( byteBufferList );
		}

		/* (non-Javadoc)
		 * @see org.eclipse.datatools.connectivity.oda.IBlob#getBinaryStream()
		 */
		public InputStream getBinaryStream( ) throws OdaException 
		{
			return m_byteBufferListStream;
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.datatools.connectivity.oda.IBlob#getBytes(long, int)
		 */
		public byte[] getBytes( long position, int length ) throws OdaException
		{
			// a new stream over the same buffers starts at position 1, wherever the binary stream is
			ByteBufferListInputStream byteBufferListStream = new ByteBufferListInputStream( m_byteBufferListStream.m_byteBufferList );
			if( !byteBufferListStream.hasAvailable( ) )
				return null;

			try
			{
				// IBlob position uses 1-based absolute position
				int startOffset = Long.valueOf( position ).intValue( );
				startOffset--;	// converts to a zero-based index
				if( startOffset < 0 )
					startOffset = 0;
				
				int remaining = byteBufferListStream.available( );
				
				int toReadLen = length;
				
				// A negative length means read to the end of the data.
				if( toReadLen < 0 )			// IBlob requirement
					toReadLen = remaining; 	// to end of buffer
				
				// For example, with 10 bytes available, position 4 and length -1, the offset is 3
				// and 7 bytes are read.
				toReadLen = Math.min( toReadLen, remaining - startOffset );
				// A position at or past the end gives null instead of an empty array.
				if ( toReadLen <= 0 )
					return null;			// IBlob requirement

				// adjust for offset position in byte buffer based on 
				// given input offset and requested read length
				byteBufferListStream.skip( startOffset );

				byte[] byteArray = new byte[toReadLen];
				byteBufferListStream.read( byteArray, 0, toReadLen );

				return byteArray;
			}
			catch( IOException ex )
			{
				throw new OdaException( ex );
			}
		}

		/*
		 * @see org.eclipse.datatools.connectivity.oda.IBlob#length()
		 */
		public long length( ) throws OdaException
		{
			// Sums the limits of all buffers, so the result does not change as bytes are read.
			return m_byteBufferListStream.limit( ); 
		}

	}	// end inner class ByteBufferBlob	

	/**
	 * Presents a list of buffers as one continuous stream. When the current buffer is exhausted,
	 * reading moves on to the next.
	 */
	private class ByteBufferListInputStream extends InputStream
	{
		private List<ByteBuffer> m_byteBufferList;
		/**
		 * -1 with a null stream means no buffer is current, which is either past the last buffer
		 * or before initialisation.
		 */
		private int m_curListIndex = -1;
		private ByteBufferInputStream m_curBufferStream;

		private ByteBufferListInputStream( List<ByteBuffer> byteBufferList )
		{
			// An empty or null list is rejected, so a current buffer always exists after
			// construction.
			if( byteBufferList != null && byteBufferList.size( ) > 0 )
			{
				m_byteBufferList = byteBufferList;
				setCurrentBufferInputStream( 0 );	// initialize
			}
			else
				throw new IllegalArgumentException( "ByteBufferListInputStream( null )" ); //$NON-NLS-1$

		}
		
		private ByteBufferListInputStream( ByteBuffer byteBuffer )
		{
			if( byteBuffer == null )
				throw new IllegalArgumentException( "ByteBufferListInputStream( null )" ); //$NON-NLS-1$
			
			m_byteBufferList = Collections.singletonList( byteBuffer );
			
			setCurrentBufferInputStream( 0 );	// initialize
		}
		
		private ByteBufferInputStream getBufferInputStream( )
		{
			return m_curBufferStream;
		}
		
		private ByteBufferInputStream setCurrentBufferInputStream( int listIndex )
		{
			if( listIndex >= 0 && listIndex < m_byteBufferList.size( ) )
			{
				// Re-selecting the current index keeps the existing stream and its position.
				if( listIndex != m_curListIndex)
				{
					m_curBufferStream = new ByteBufferInputStream( m_byteBufferList.get( listIndex ) );
					m_curListIndex = listIndex;
				}
			}
			else
			{
				// Any out-of-range index ends the stream. The null returned stops the read and
				// skip loops.
				m_curListIndex = -1;
				m_curBufferStream = null;
			}
			return getBufferInputStream( );
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#read()
		 */
		public int read( ) throws IOException 
		{
			int listIndex = m_curListIndex;
			
			ByteBufferInputStream bufferStream = getBufferInputStream( );
			while( bufferStream != null )
			{
				int one = bufferStream.read( );
				
				if( one != -1 )
					return one;	// got a byte
				// current buffer exhausted, go to next buffer
				listIndex++;
				bufferStream = setCurrentBufferInputStream( listIndex );
			}
			return -1;	// reached end
		}
			
        /*
         * @see java.io.InputStream#read(byte[], int, int)
         */
		public int read( byte[] buff, int offset, int length ) throws IOException 
		{
			int listIndex = m_curListIndex;

			ByteBufferInputStream bufferStream = getBufferInputStream( );

			int nReadCount = 0;
			
			while( bufferStream != null )
			{
				// The remaining length shrinks as bytes arrive, so a later buffer only fills what
				// earlier ones left.
				// an exhausted buffer reads -1, which adds nothing
				nReadCount += Math.max( bufferStream.read( buff, offset + nReadCount, length - nReadCount ), 0 );
				if( nReadCount >= length )
					return nReadCount;	// got all requested
				// current buffer exhausted, go to next buffer
				listIndex++;
				bufferStream = setCurrentBufferInputStream( listIndex );
			}
			return nReadCount;	// reached end
		}
		
        /*
         * @see java.io.InputStream#skip(long)
         */
		public long skip( long skipLength ) throws IOException
		{
			if( skipLength <= 0 )
				return 0;

			int listIndex = m_curListIndex;
			int nSkipCount = 0;
			
			ByteBufferInputStream bufferStream = getBufferInputStream( );
			while( bufferStream != null )
			{
				// Carries any unskipped remainder into the following buffers until the full length
				// has been skipped.
				nSkipCount += bufferStream.skip( skipLength - nSkipCount );
				if( nSkipCount == skipLength )
					return nSkipCount;	// got all to skip
				// current buffer exhausted, go to next buffer
				listIndex++;
				bufferStream = setCurrentBufferInputStream( listIndex );
			}
			return nSkipCount;	// reached end
		}

		/*
		 * @see java.io.InputStream#available()
		 */
		public int available( ) throws IOException 
		{
			// -1 is past the last buffer; the current buffer's stream knows its own position
			if( m_curListIndex < 0 )
				return 0;
			int remaining = m_curBufferStream.available( );
			for( int i = m_curListIndex + 1;  i < m_byteBufferList.size( ); i++ )
			{
				remaining += m_byteBufferList.get( i ).remaining( );
			}
			return remaining;  
		}

		private boolean hasAvailable( )
		{
			if( m_curListIndex < 0 )
				return false;
			if( m_curBufferStream.hasAvailable( ) )
				return true;
			for( int i = m_curListIndex + 1;  i < m_byteBufferList.size( ); i++ )
			{
				if( m_byteBufferList.get( i ).hasRemaining( ) )
					return true;
			}
			return false;
		}

		private int limit( )
		{
			int cnt = 0;
			for( int i = 0; i < m_byteBufferList.size( ); i++ )
			{
				cnt += m_byteBufferList.get( i ).limit( );
			}
			return cnt;
		}

        /*
         * @see java.io.InputStream#markSupported()
         */
        public boolean markSupported( )
        {
        	// mark and reset are not supported on ByteBuffer
            return false;
        }

	}	// end inner class ByteBufferListInputStream

	/**
	 * Wraps a duplicate of the given buffer, which shares its bytes but not its position, so reads
	 * and skips leave the item's own buffer where it was.
	 */
	private class ByteBufferInputStream extends InputStream
	{
		private ByteBuffer m_byteBuffer;
		
		private ByteBufferInputStream( ByteBuffer byteBuffer )
		{
			m_byteBuffer = byteBuffer.duplicate( );
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#read()
		 */
		public int read( ) throws IOException 
		{
			// Masking maps a signed byte to 0..255, so a 0xFF byte returns 255 rather than -1,
			// which marks the end.
			if( hasAvailable( ) )
				return m_byteBuffer.get( ) & 0xFF;
			// else
			return -1;	// indicates end
		}
				
        /*
         * @see java.io.InputStream#read(byte[], int, int)
         */
		public int read( byte[] buff, int offset, int length ) throws IOException 
		{
			if( !hasAvailable( ) )
				return -1;
			
			// Reads fewer bytes than requested when the buffer holds less. The caller continues
			// with the next buffer.
			int toReadLen = Math.min( length, m_byteBuffer.remaining( ) );

			try
			{
				m_byteBuffer.get( buff, offset, toReadLen );
				return toReadLen;
			}
			catch( Exception ex )
			{
				throw new IOException( ex );
			}
		}
		
        /*
         * @see java.io.InputStream#skip(long)
         */
		public long skip( long skipLength ) throws IOException
		{
			long skipped = 0;
			// The skip is clamped to what remains. For example, with 5 bytes left a skip of 8
			// returns 5 and moves the position to the limit.
			if( available( ) < skipLength )
			{
				skipped = available( );
				// skip the remaining buffer
				m_byteBuffer.position( m_byteBuffer.limit( ) );
			}
			else
			{
				skipped = skipLength;
				m_byteBuffer.position( (int)(m_byteBuffer.position( ) + skipLength) );
			}
			return skipped;
		}

		/*
		 * @see java.io.InputStream#available()
		 */
		public int available( ) throws IOException 
		{
			return m_byteBuffer.remaining( );  
		}

		private boolean hasAvailable( )
		{
			return m_byteBuffer.hasRemaining( );  
		}

		private int limit( )
		{
			return m_byteBuffer.limit( );
		}

        /*
         * @see java.io.InputStream#markSupported()
         */
        public boolean markSupported( )
        {
        	// mark and reset are not supported on ByteBuffer
            return false;
        }
	}	// end inner class ByteBufferInputStream
}
