/*
 * Turns an ODA filter expression tree into DynamoDB Condition objects, one per attribute, and
 * decides which request kind can serve them. setFilterSpec clears the held filters and walks AND,
 * NOT and custom nodes. A NOT marks its custom child with a data flag, so
 * parseCustomFilterExpression swaps in the opposite operator from a static map.
 * getFilterSpecConditions then keys each condition by attribute name, and the static
 * canSearchByQueryRequest and canSearchByBatchGet check those conditions against key names and
 * allowed operator lists. Argument values become string, number or binary AttributeValues based on
 * their ODA data type; primary key values are typed through the query model's parameter metadata.
 */
package com.obvivio.data.oda.amazonaws.dynamodb.internal.impl;

import com.obvivio.data.oda.amazonaws.dynamodb.nls.Messages;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.ComparisonOperator;
import com.amazonaws.services.dynamodb.model.Condition;

import java.nio.ByteBuffer;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.spec.ExpressionArguments;
import org.eclipse.datatools.connectivity.oda.spec.ValidationContext;
import org.eclipse.datatools.connectivity.oda.spec.ValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.FilterExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.AndExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.CompositeExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.CustomExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.NotExpression;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.SimpleValueExpression;
import org.eclipse.datatools.connectivity.oda.util.manifest.DataTypeMapping;

public class FilterModel {
	/**
	 * Data key stored on a custom expression found under a NOT and read back in
	 * parseCustomFilterExpression; it is set on the expression object itself, so it stays on it
	 * after parsing.
	 */
	private static final String PROPERTY_IS_NEGATED_EXPRESSION = "isNegatedExpression"; //$NON-NLS-1$
	/**
	 * Pairs each operator with its logical opposite. Operators not listed here, such as
	 * BEGINS_WITH, BETWEEN and IN, map to null, so a negated filter using them is dropped during
	 * parsing.
	 */
	private static Map<ComparisonOperator, ComparisonOperator> sm_negatingOperatorMap = createNegatingOperatorMap();
	/**
	 * Operator names allowed on the range key of a query request; they are strings because
	 * Condition.getComparisonOperator returns the operator as a string.
	 */
	private static List<String> sm_rangeKeyOperators = createRangeKeyOperators();
	/**
	 * Built lazily under double-checked locking in the getters below; volatile makes the fully
	 * filled list visible to other threads once assigned.
	 */
	private static volatile List<String> sm_queryTableOperators;
	private static volatile List<String> sm_batchGetOperators;
	
	private QueryModel m_queryModel;
	/**
	 * Rebuilt by each setFilterSpec call, in the order the filters appear in the expression tree.
	 */
	private List<AttributeFilter> m_attributeFilters;
	
	public FilterModel(QueryModel model) {
		m_attributeFilters = new LinkedList<AttributeFilter>();
		m_queryModel = model;
	}

	/**
	 * Validation is delegated to the expression itself, which receives the given context; a null
	 * expression passes.
	 */
	void validateFilterSpec( FilterExpression expr, 
			ValidationContext context ) 
		throws OdaException
	{
		// does nothing if given null expression
    	if( expr == null )
    		return;
    	        
    	expr.validate( context );
    }
	
    void setFilterSpec( FilterExpression expr ) 
    		throws OdaException
    {
		// Cleared before the null check so that a null spec leaves no filters from an earlier
		// call.
		m_attributeFilters.clear();
		
		if ( expr == null )
		{
			return;
		}
		
		parseAndAdd( expr );
	}
    
    /**
     * Only AND, NOT and custom expressions are accepted; any other composite or expression type
     * throws with the expression's name.
     */
    private void parseAndAdd( FilterExpression expr ) 
		throws OdaException
	{
		if ( expr instanceof AndExpression )
		{
			addChildrenExpression( (AndExpression) expr );
		}
		else if ( expr instanceof NotExpression )
		{
			addNotExpression( (NotExpression) expr );
		}
		else if ( expr instanceof CustomExpression )
		{
			AttributeFilter attrFilter = parseCustomFilterExpression( (CustomExpression) expr );
			// null is a negated filter without a negating operator, which adds nothing
			if ( attrFilter != null )
				m_attributeFilters.add( attrFilter );
		}
		else
		{
			throw new OdaException( Messages.bind( Messages.filterModel_filterExprNotSuppt, expr.getName() ) );
		}
	}

	/**
	 * Children are parsed recursively, so nested AND expressions flatten into the same single
	 * filter list.
	 */
	private void addChildrenExpression( CompositeExpression compositeExpr ) 
        		throws OdaException
    	{
    		FilterExpression[] children = compositeExpr.getChildren(); 
    		if ( children.length == 0 ) 
    			return;
    		
    		for ( int i = 0; i < children.length; i++ )
    		{
    			parseAndAdd( children[i] );
    		}
    	}    
    
    /**
     * Only a NOT directly over a custom expression contributes a filter; a NOT over an AND or
     * another NOT adds nothing.
     */
    private void addNotExpression( NotExpression notExpr ) 
        		throws OdaException
    	{
		FilterExpression negatingExpr = notExpr.getNegatingExpression();
		if ( negatingExpr instanceof CustomExpression )
		{
			CustomExpression customExpr = (CustomExpression) negatingExpr;
        		// The flag goes on the child itself, where parseCustomFilterExpression looks for
        		// it after the recursive call.
        		customExpr.setData( PROPERTY_IS_NEGATED_EXPRESSION, Boolean.TRUE );
        		parseAndAdd( customExpr );
        	}	
    	}
    
    boolean hasFilterSpecConditions()
	{
    		return ! m_attributeFilters.isEmpty();  
	}
    
    /**
     * Example: filters (id, EQ 5) and (age, GT 30) give the map {id -> EQ condition, age -> GT
     * condition}. If two filters share an attribute name, the later put replaces the earlier one.
     */
    Map<String, Condition> getFilterSpecConditions()
    {
    		if ( m_attributeFilters.isEmpty() )
    		{
    			return Collections.emptyMap();
    		}
    		
    		Map<String, Condition> conditions = new HashMap<String, Condition>( m_attributeFilters.size() );
		for ( AttributeFilter attrFilter : m_attributeFilters )
		{
			conditions.put( attrFilter.getAttributeName(), 
	        			   	attrFilter.getFilterCondition() );
		}
    	
		return conditions;    	
    }
    
    private static AttributeValue createAttributeValue( ValueExpression valueExpression )
	{
		return createAttributeValue( getValueOf( valueExpression ), getNativeDataType( valueExpression ) );
	}

	/**
	 * Byte arrays and ByteBuffers always become binary values whatever the type says; everything
	 * else is sent as its string form. For example, the value 5 becomes N "5" when the type is
	 * Types.NUMERIC and S "5" for any other type.
	 */
	private static AttributeValue createAttributeValue( Object rawValue, int nativeDataType )
	{
		if ( rawValue == null )
		{
			return null;
		}
		
		if ( rawValue instanceof byte[] )
		{
			// invoke the byte array overload
			return createAttributeValue( (byte[]) rawValue );
		}
		else if ( rawValue instanceof ByteBuffer )
		{
			// invoke the ByteBuffer overload
			return createAttributeValue( (ByteBuffer) rawValue );
		}
		
		// invoke the String overload with string value
		return createAttributeValue( rawValue.toString(), 
				nativeDataType == Types.NUMERIC );
	}

	private static AttributeValue createAttributeValue( String strValue, 
			boolean isNumberType )
	{
		if ( strValue == null )
		{
			return null;
		}
		
		AttributeValue attrValue = new AttributeValue();
		if (isNumberType)
		{
			attrValue.setN( strValue );
		}
		else
		{
			attrValue.setS( strValue );
		}
		
		return attrValue;
	}

	private static AttributeValue createAttributeValue( byte[] byteArrayValue )
	{
		if ( byteArrayValue == null )
			return null;
		
		// The array is cloned so later changes to the caller's array do not reach the wrapped
		// buffer.
		ByteBuffer byteBuffer = ByteBuffer.wrap( byteArrayValue.clone() );
		return createAttributeValue( byteBuffer );
	}

	private static AttributeValue createAttributeValue( ByteBuffer byteBuffer )
	{
		if ( byteBuffer == null )
			return null;
		
		return new AttributeValue().withB( byteBuffer );
	}

	/**
	 * Converts a key parameter value using the type recorded in the query model's parameter
	 * metadata at paramPosition, rather than the value's own type.
	 */
	AttributeValue createPrimaryKeyAttributeValue( Object value, int paramPosition )
	{
		if ( value == null )
			return null;

		// Stays Types.NULL when the metadata lookup fails. That skips the binary check below
		// and sends a non-binary value as a string.
		int nativeDataType = Types.NULL;
		try 
		{
			nativeDataType = m_queryModel.getDDbParameterMetaData().getParameterType( paramPosition );
		} 
		catch (OdaException e)
		{
			QueryModel.getLogger().warning("FilterModel#createPrimaryKeyAttributeValue: " + e.getMessage()); //$NON-NLS-1$
			// let it fall through
		}

		// check if nativeDataType is BINARY while the param value is not a byte array type
		if ( nativeDataType == Types.BINARY &&
			 ! (value instanceof byte[]) &&
			 ! (value instanceof ByteBuffer) )
		{
			String paramName;
			try
			{
				paramName = m_queryModel.getDDbParameterMetaData().getParameterName(paramPosition);
			}
			catch (OdaException e)
			{
				// When the name lookup fails too, the position number stands in for the name in
				// the warning.
				paramName = String.valueOf( paramPosition );
			}

			QueryModel.getLogger().warning(
					Messages.bind( 
							Messages.filterModel_needBinaryParamValue, 
							value.getClass().getName(), 
							paramName ));
			
			return null;
		}
		
		return createAttributeValue( value, nativeDataType );
	}
    
    /**
     * Returns null when the filter is negated and its operator has no opposite in the map; an
     * unknown operator id throws from getComparisonOperator.
     */
    private AttributeFilter parseCustomFilterExpression ( CustomExpression filterExpr )
    	throws OdaException
    {
    		// get comparison operator from the custom filter 
    		ComparisonOperator comparisonOperator = getComparisonOperator( filterExpr.getId() ); 
    	
    		// find negating operator for the negated custom filter
    		Object negatingFlag = filterExpr.getData( PROPERTY_IS_NEGATED_EXPRESSION );
    		// A missing flag or a non-Boolean value counts as not negated.
    		boolean isNegated = negatingFlag instanceof Boolean ? ( (Boolean)negatingFlag ).booleanValue() : false;
    		if ( isNegated )
    		{
    			ComparisonOperator comparisonOpForNegatedFilter = getNegatingOperator( comparisonOperator );
    			// can't deal with it if negating operator is not found
    			if ( comparisonOpForNegatedFilter == null )
    			{
    				return null;
    			}
    			comparisonOperator = comparisonOpForNegatedFilter;
    		}
    	
    		// Example: NOT(age GT 30) arrives here flagged, GT is swapped for LE, and the
    		// condition becomes LE with the single value 30.
    		Condition condition = createCondition( comparisonOperator, filterExpr.getArguments() ); 
    		return new AttributeFilter( filterExpr.getVariable().getIdentifier(), condition );
    }
    
    static ComparisonOperator getNegatingOperator( ComparisonOperator operator ) 
    {
		//check if the "negating" option is available for the ComparisonOperator 
    		return sm_negatingOperatorMap.get( operator );
	}
    
    /**
     * Arguments that convert to null are skipped, so the value list can be shorter than the count
     * the operator calls for.
     */
    private static Condition createCondition( ComparisonOperator oper, 
    		ExpressionArguments exprArgs ) 
    {
    		if ( oper == null )
    			return null;
    	
    		// Example: BETWEEN reads only the first two arguments even if more are given, IN reads
    		// all of them, and NULL reads none.
    		int count = getFilterTypeArgumentCount( oper, exprArgs.valueCount() );
    		
    		List<AttributeValue> attrVals = new ArrayList<AttributeValue>( count );
    		for ( int i = 0; i < count; i++ ) 
    		{
    			AttributeValue attrValue = createAttributeValue( exprArgs.getValueExpression( i ) );
    			if ( attrValue != null )
    			{
    				attrVals.add ( attrValue );
    			}    			
        }
    		
    		Condition condition = new Condition().withComparisonOperator( oper );
    		condition.setAttributeValueList( attrVals );
    		
    		return condition;
    }
    
    /**
     * Only simple value expressions yield a value; any other kind gives null, and createCondition
     * then leaves that argument out.
     */
    private static Object getValueOf( ValueExpression valueExpr ) 
	{
		if ( valueExpr instanceof SimpleValueExpression )
		{
			Object value = ( (SimpleValueExpression) valueExpr ).getValue();
			
			if ( ( value instanceof byte[] ) || ( value instanceof ByteBuffer ) )
			{
				return value;
			}
			
			// Non-binary values are reduced to strings here, so whether a value is sent as a
			// number depends only on getNativeDataType.
			return value != null ? 
							value.toString() : null;
		}
		
		return null;
	}

	/**
	 * Maps an ODA type code to the three java.sql.Types the conversion tells apart. String codes
	 * are checked first and give VARCHAR, BLOB gives BINARY, numeric codes give NUMERIC, and an
	 * absent or unknown code gives NULL, which is then sent as a string.
	 */
	private static int getNativeDataType( ValueExpression valueExpr )
	{
		Integer odaDataType = valueExpr.getOdaDataType();
		if ( odaDataType == null || odaDataType.intValue() == Types.NULL )
		{
			return Types.NULL;
		}
		
		for ( int i = 0; i < DataTypeMapping.ODA_STRING_DATA_TYPE_CODES.length; i++ )
		{
			if ( odaDataType.intValue() == DataTypeMapping.ODA_STRING_DATA_TYPE_CODES[ i ] )
			{
				return Types.VARCHAR;
			}
		}
		
		if ( odaDataType.intValue() == Types.BLOB )
		{
			return Types.BINARY;
		}
		
		for ( int i = 0; i < DataTypeMapping.ODA_NUMERIC_DATA_TYPE_CODES.length; i++ )
		{
			if ( odaDataType.intValue() == DataTypeMapping.ODA_NUMERIC_DATA_TYPE_CODES[ i ] )
			{
				return Types.NUMERIC;
			}
		}
		
		return Types.NULL;
	}

	static ComparisonOperator getComparisonOperator ( String filterExprId ) 
	    	throws OdaException
	{
		try
		{
			// fromValue matches the operator's string name, such as "EQ"; an unknown name is
			// rethrown as an OdaException wrapping the original exception.
			return  ComparisonOperator.fromValue( filterExprId );
		}
		catch( IllegalArgumentException ex )
		{
			throw new OdaException( ex );
		}
	}
    
    private static int getFilterTypeArgumentCount ( ComparisonOperator oper, 
    		int inCount )
    {
    	if ( oper == null )
    		return 0;
    	
    	// One argument is the default and covers EQ, NE, LE, LT, GE, GT, CONTAINS, NOT_CONTAINS
    	// and BEGINS_WITH.
    	int count = 1;
    	if ( oper.equals( ComparisonOperator.NULL ) || 
    		 oper.equals( ComparisonOperator.NOT_NULL ) )
    	{
    		count = 0;
    	}
    	else if ( oper.equals( ComparisonOperator.BETWEEN ) )
    	{
    		count = 2;
    	}
    	else if ( oper.equals( ComparisonOperator.IN ) )
    	{
    		count = inCount;
    	}

    	return count;
    }
    
    private static Map<ComparisonOperator, ComparisonOperator> createNegatingOperatorMap() 
    {
    		Map<ComparisonOperator, ComparisonOperator> negatingOperatorMap =
    				new HashMap<ComparisonOperator, ComparisonOperator>( 10 );

    		negatingOperatorMap.put( ComparisonOperator.EQ, ComparisonOperator.NE );
    		negatingOperatorMap.put( ComparisonOperator.NE, ComparisonOperator.EQ );
    		negatingOperatorMap.put( ComparisonOperator.LE, ComparisonOperator.GT );
    		negatingOperatorMap.put( ComparisonOperator.GT, ComparisonOperator.LE );
    		negatingOperatorMap.put( ComparisonOperator.LT, ComparisonOperator.GE );
    		negatingOperatorMap.put( ComparisonOperator.GE, ComparisonOperator.LT );
    		negatingOperatorMap.put( ComparisonOperator.NOT_NULL, ComparisonOperator.NULL );
    		negatingOperatorMap.put( ComparisonOperator.NULL, ComparisonOperator.NOT_NULL );
    		negatingOperatorMap.put( ComparisonOperator.CONTAINS, ComparisonOperator.NOT_CONTAINS );
    		negatingOperatorMap.put( ComparisonOperator.NOT_CONTAINS, ComparisonOperator.CONTAINS );
    	
    		return negatingOperatorMap;
	}

    private static List<String> createRangeKeyOperators()
    {
   		List<String> rangeOperators = new ArrayList<String>( 7 );
   		rangeOperators.add( ComparisonOperator.EQ.toString() );
   		rangeOperators.add( ComparisonOperator.LE.toString() );
   		rangeOperators.add( ComparisonOperator.LT.toString() );
   		rangeOperators.add( ComparisonOperator.GE.toString() );
   		rangeOperators.add( ComparisonOperator.GT.toString() );
   		rangeOperators.add( ComparisonOperator.BEGINS_WITH.toString() );
   		rangeOperators.add( ComparisonOperator.BETWEEN.toString() );
   		
    		return rangeOperators;
    }
    
	static List<String> getQueryTableOperators()
	{
		if ( sm_queryTableOperators == null )
		{
			synchronized( FilterModel.class )
			{
				if ( sm_queryTableOperators == null )
				{
					List<String> queryTableOperators = new ArrayList<String>( 2 );
					queryTableOperators.add( ComparisonOperator.EQ.toString() );
					sm_queryTableOperators = queryTableOperators;	// published once filled
				}
			}
		}
		
		return sm_queryTableOperators;
	}
    
	static List<String> getBatchGetOperators()
	{
		if ( sm_batchGetOperators == null )
		{
			synchronized( FilterModel.class )
			{
				if ( sm_batchGetOperators == null )
				{
					List<String> batchGetOperators = new ArrayList<String>( 2 );
					batchGetOperators.add( ComparisonOperator.EQ.toString() );
					batchGetOperators.add( ComparisonOperator.IN.toString() );
					sm_batchGetOperators = batchGetOperators;	// published once filled
				}
			}
		}
		
		return sm_batchGetOperators;
	}
	
    static boolean canSearchByQueryRequest( String hashKeyName, 
                                      	   String rangeKeyName, 
                                      	   Map<String, Condition> conditions )
    {
    		// Example: with hash key "id" and range key "ts", {id EQ, ts BETWEEN} passes every
    		// check and returns true, while {id EQ, name EQ} fails because no condition is found
    		// under "ts".
    		int maxKeys = rangeKeyName != null ? 2 : 1;

    		int size = conditions.size(); 
    		if ( size < 1 || size > maxKeys )
    			return false;
        
    		Condition hashCond = conditions.get( hashKeyName );
    		if ( hashCond == null )
    			return false;
        
    		// The condition holds its operator as a string, so it is compared with the enum's
    		// string form.
    		if ( ! hashCond.getComparisonOperator().equals( ComparisonOperator.EQ.toString() ) ) 
    			return false;    	
        
    		if ( size == 1 )
    			return true;
        
    		Condition rangeCond = conditions.get( rangeKeyName );
    		if ( rangeCond == null )
    			return false;
        
    		// The range condition may use any operator in the range key list, not just equality.
    		return sm_rangeKeyOperators.contains( rangeCond.getComparisonOperator() );
    }

    static boolean canSearchByBatchGet( String keyName, 
    			Map<String, Condition> conditions )
    {
        // Example: {id IN [1, 2]} or {id EQ 1} returns true; {id GT 1} returns false, as does any
        // map with a second attribute.
        if ( conditions.size() != 1 )
        	return false;
        
        Condition condition = conditions.get( keyName );
        if ( condition == null )
        	return false;
        
        return getBatchGetOperators().contains( condition.getComparisonOperator() );
    }
    
    /**
     * Holds one attribute name with the condition built for it; it is an inner class, so each
     * instance is tied to the FilterModel that created it.
     */
    private class AttributeFilter
    {
    		private String m_attributeName;
	    	private Condition m_filterCondition;
    	
    		AttributeFilter( String attrName, Condition attrCondition )
    		{
    			m_attributeName = attrName;
    			m_filterCondition = attrCondition;
    		}
    	
    		private String getAttributeName()
    		{
    			return m_attributeName;
    		}
    	
    		private Condition getFilterCondition()
    		{
    			return m_filterCondition;
    		}
    }
}
