package com.obvivio.data.oda.amazonaws.dynamodb.internal.impl;

import com.obvivio.data.oda.amazonaws.dynamodb.nls.Messages;
import com.amazonaws.services.dynamodb.model.ComparisonOperator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.spec.ExpressionArguments;
import org.eclipse.datatools.connectivity.oda.spec.ExpressionVariable;
import org.eclipse.datatools.connectivity.oda.spec.IValidator;
import org.eclipse.datatools.connectivity.oda.spec.QuerySpecification;
import org.eclipse.datatools.connectivity.oda.spec.ValidationContext;
import org.eclipse.datatools.connectivity.oda.spec.ValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.impl.ValidatorBaseImpl;
import org.eclipse.datatools.connectivity.oda.spec.result.FilterExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.ResultProjection;
import org.eclipse.datatools.connectivity.oda.spec.result.ResultSetSpecification;
import org.eclipse.datatools.connectivity.oda.spec.result.SortSpecification;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.AndExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.CompositeExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.CustomExpression;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.NotExpression;
import org.eclipse.datatools.connectivity.oda.spec.util.ValidatorUtil;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.SimpleValueExpression;

/**
 * Validator for the DynamoDB result set extension. It rejects projections and sorts, and accepts
 * filters that are custom expressions, NOTs of them, or ANDs of them. Each attribute may be
 * filtered at most once and must not repeat an attribute already bound by a query parameter.
 */
public class ExprValidator extends ValidatorBaseImpl
		implements IValidator
{
    /**
     * Every custom filter expression must declare this extension id; validateSyntax rejects
     * expressions declared by any other extension.
     */
    static final String DDB_DYNAMIC_RESULT_SET_EXTENSION_ID = "com.obvivio.data.oda.amazonaws.dynamodb.ddbResultSetExtension";  //$NON-NLS-1$
    
    /* Context data keys for holding query information to help validate query specification */
    static final String PARAMETER_NAMES_QUERY_CONTEXT_KEY = "com.obvivio.data.oda.amazonaws.dynamodb.paramNames";  //$NON-NLS-1$

    /**
     * Only result-set column variables may appear in a custom filter; validateSyntax checks each
     * expression against this list.
     */
    private static final ExpressionVariable.VariableType[] sm_supportedVariableTypes = { 
            ExpressionVariable.VariableType.RESULT_SET_COLUMN };    

    /*
     * @see org.eclipse.datatools.connectivity.oda.spec.IValidator#validate(QuerySpecification, ValidationContext)
     */
    @Override
    public void validate( QuerySpecification querySpec, ValidationContext context )
            throws OdaException
    {
        // Parameter names go into the context before super.validate, so the filter checks reached
        // from it can see which attributes query parameters already condition.
        context = addQuerySpecParametersToContext( querySpec, context );
        
        // call super to validate parameters
        super.validate( querySpec, context );
    }

    /**
     * Determines the specified result set specification complies with the data set extension specification.
     * @param resultSpec    A result set specification
     * @throws OdaException
     */
    public void validate( ResultSetSpecification resultSpec, ValidationContext context )
            throws OdaException
    {
        // does nothing if given null specification
        if( resultSpec == null || resultSpec.isEmpty() )
            return;

        /* Validate unsupported elements of result set specification. 
         * If detects any unsupported class instances, throws an OdaException.
         */
        validateSupportability( resultSpec );
        
        // validate the specified filter exprs if any were defined
        OdaException topLevelException = null;
        // Supportability failures above throw directly. Filter failures are routed through
        // addException into the single exception thrown below.
        try
        {
            validate( resultSpec.getFilterSpecification(), context );
        }
        catch( OdaException e )
        {
            topLevelException = ValidatorUtil.addException( topLevelException, e );
        }

        if( topLevelException != null )
            throw topLevelException;
    }
    
    /**
     * When a projection and a sort are both present, both are reported in one chained exception
     * rather than stopping at the first.
     */
    private void validateSupportability( ResultSetSpecification resultSpec )
            throws OdaException
    {
        OdaException topLevelException = null;
        
        ResultProjection projection = resultSpec.getResultProjection();
        if( projection != null && ! projection.isEmpty() )
            topLevelException = ValidatorUtil.addException( topLevelException,
                        ValidatorUtil.newResultProjectionException(
                                Messages.queryModel_resultProjectionNotSuppt, projection ) );
            
        SortSpecification sortSpec = resultSpec.getSortSpecification();
        if( sortSpec != null && sortSpec.getSortKeyCount() > 0 )
            topLevelException = ValidatorUtil.addException( topLevelException,
                        ValidatorUtil.newSortSpecException(
                                Messages.queryModel_sortSpecNotSuppt, sortSpec ) );
        
        if( topLevelException != null )
            throw topLevelException;
    }
    
    /* extract all host-variable parameter names from the specified query text */
    private static ValidationContext addQueryParameterNamesToContext( ValidationContext context )
    {
        if( context == null )   // nothing to do
            return context;
        
        // Names stored by an earlier step win; the query text is parsed only when none are stored
        // yet.
        if( hasParameterNamesInContext( context ) )
            return context;     // already has the parameter names
        
        String queryText = context.getQueryText();
        if( queryText == null || queryText.isEmpty() )
            return context;     // nothing to do

        // Holds at most two names: the parameterized hash key and the parameterized range key.
        List<String> paramNames = new ArrayList<String>( 2 );
        try
        {
            // A parse failure leaves the list empty, so nothing is stored and the
            // duplicate-parameter check in validateFilterExpression is skipped.
            QueryModel qryModel = new QueryModel( queryText );
            String hashParamName = qryModel.getParameterizedHashKey();
            if( hashParamName != null )
                paramNames.add( hashParamName );
            
            String sortParamName = qryModel.getParameterizedRangeKey();
            if( sortParamName != null )
                paramNames.add( sortParamName );
        }
        catch( OdaException e )
        {
            // ignore and expect query validation to catch invalid query syntax
        }
        
        return addParameterNamesToContext( paramNames, context );
    }
    
    static ValidationContext addQuerySpecParametersToContext( QuerySpecification qrySpec, ValidationContext context )
    {
        // Checked before the null spec, so a context that already has names comes back unchanged.
        if( hasParameterNamesInContext( context ) )
            return context;     // already has the parameter names

        if( qrySpec == null )   // nothing to do
            return context;

        Map<QuerySpecification.ParameterIdentifier, Object> namedParamValues = qrySpec.getParameterValues();
        if( namedParamValues.isEmpty() )
            return context;     // nothing to do
        
        List<String> paramNames = new ArrayList<String>( 2 );
        Set<QuerySpecification.ParameterIdentifier> keySet = namedParamValues.keySet();
        for( QuerySpecification.ParameterIdentifier paramId : keySet )
        {
            String paramName = paramId.getParameterName();
            // Different identifiers may carry the same name; each name is listed once, in the key
            // set's iteration order.
            if( ! paramNames.contains( paramName ) )
                paramNames.add( paramName );
        }
        return addParameterNamesToContext( paramNames, context );
    }
    
    /**
     * Returns the given context unchanged when there are no names. Otherwise it stores the names,
     * creating a context if none was given, so callers must use the returned context.
     */
    private static ValidationContext addParameterNamesToContext( List<String> paramNames, 
            ValidationContext context )
    {
        if( paramNames == null || paramNames.isEmpty() )
            return context;     // nothing to do

        // create a validation context if necessary, for holding extracted param names 
        if( context == null )
            context = new ValidationContext( new ExprValidator() );

        // Replaces any list stored earlier under this key.
        context.setData( PARAMETER_NAMES_QUERY_CONTEXT_KEY, paramNames );
        return context;
    }

    /**
     * Returns true if the given validation context already has parameter names. 
     */
    private static boolean hasParameterNamesInContext( ValidationContext context )
    {
        return context != null &&
                context.getData( PARAMETER_NAMES_QUERY_CONTEXT_KEY ) != null;
    }

    /**
     * Validates the specified filter expression made up of unique AND logic, and contained filter attribute names as well
     * as their conditions must satisfy DynamoDB attributes requirements.
     */
    public void validate( FilterExpression filterExpr, ValidationContext context )
            throws OdaException
    {
        // does nothing if given null expression
        if( filterExpr == null )
            return;
        
        try
        {
            // Nested ANDs are validated recursively, but their attribute names are not added to
            // this level's duplicate set.
            if( filterExpr instanceof AndExpression )
            {
                // expect composite custom expressions set up with UNIQUE-AND logic
                FilterExpression[] childExprs = ( (CompositeExpression) filterExpr ).getChildren();
                Set<String> uniqueNames = new HashSet<String>( childExprs.length );
                for( int i = 0; i < childExprs.length; i++ )
                {
                    FilterExpression child = childExprs[i];
                    validate( child, context );
                    
                    // check that each attribute is filtered only once, looking inside negated filters
                    FilterExpression filter = child;
                    // One level of NOT is unwrapped, so a filter and a negated filter on the same
                    // attribute count as duplicates.
                    if( filter instanceof NotExpression )
                         filter= ( (NotExpression) filter ).getNegatingExpression();    
                    if( filter instanceof CustomExpression )
                    {
                        String filterName = ( (CustomExpression) filter ).getVariable().getIdentifier();
	                    // FilterModel keys conditions by attribute name, so a second filter on the
	                    // same attribute would replace the first. For example, "price > 5 AND
	                    // price < 9" fails here.
	                    if( ! uniqueNames.add( filterName ) )
	                    {
	                        // found a duplicate 
	                        throw ValidatorUtil.newFilterExprException( filter, 
	                            new OdaException( 
	                                    Messages.bind( Messages.exprValidator_duplicateAttributeFilters, 
	                                                filterName ) ) );	                        
	                    }	                    
                    }
                }
            }
            else if( filterExpr instanceof NotExpression )
            {
                FilterExpression negatingExpr = ((NotExpression) filterExpr).getNegatingExpression();
                
                // check if the filterExpr is negatable
                if( negatingExpr instanceof CustomExpression )
                {
                    // An id that names no ComparisonOperator throws here and is wrapped with this
                    // NOT expression below.
                    ComparisonOperator operator = FilterModel.getComparisonOperator( ((CustomExpression) negatingExpr).getId() );
                    // NOT is accepted only when the operator has an opposite in FilterModel's
                    // negating map; BETWEEN, IN and BEGINS_WITH have none.
                    if( FilterModel.getNegatingOperator( operator ) == null )
                    {
                        throw new OdaException( Messages.bind( Messages.exprValidator_filterExprNotNegatable, 
                                                                negatingExpr.getName() ) );
                    }
                }
                
                // Any other negated expression is still validated, and is rejected there unless it
                // is an AND or a custom expression.
                validate( negatingExpr, context );
            }
            else if( filterExpr instanceof CustomExpression )
                validateFilterExpression( (CustomExpression)filterExpr, context );
            else
                throw new OdaException( Messages.bind( Messages.filterModel_filterExprNotSuppt, filterExpr.getName() ) );
        }
        catch( OdaException e )
        {
            // avoid redundant wrapping
            if( filterExpr instanceof AndExpression )
                throw e;
            
            // Errors from an AND already carry their child's wrapping, so only errors from other
            // expression types are wrapped here with their own expression.
            throw ValidatorUtil.newFilterExprException( filterExpr, e );
        }
    }
    
    /**
     * Validates DynamoDB specific requirement for filter expression 
     */
    private static void validateFilterExpression( CustomExpression customExpr, ValidationContext context )
        throws OdaException
    {
        // does nothing if given null expression
        if( customExpr == null )
            return;
        
        // A blank attribute name is rejected even when no context is given.
        String attributeName = customExpr.getVariable().getIdentifier();
        if( attributeName == null || attributeName.isEmpty() )
            throw new OdaException( Messages.exprValidator_missingAttributeName );
        
        if( context == null )
            return;     // nothing to do
        
        // check for duplicate attribute condition if context has parameter names
        context = addQueryParameterNamesToContext( context );
        Object data = context.getData( PARAMETER_NAMES_QUERY_CONTEXT_KEY );
        if( data == null || ! ( data instanceof List<?> ) )
            return;   // nothing to do

        List<String> paramNames = (List<String>) data;
        if( paramNames.isEmpty() )
            return;     // nothing to do
        
        // check whether this attribute name has already been used by query parameter
        for( String paramName : paramNames )
        {
            // An attribute already bound by a key parameter would get a second condition under the
            // same name, so it is rejected.
            if( attributeName.equals( paramName ) )
                throw new OdaException( 
                        Messages.bind( Messages.exprValidator_duplicateAttributeCondition,
                                        attributeName ) );
        }
    }

    
    /**
     * Only checks that the id names a ComparisonOperator; the returned value is discarded.
     */
    private static void validateConditionOperator( String operator )
        throws OdaException
    {
        FilterModel.getComparisonOperator( operator );
    }
    
    
    /**
     * Only custom expressions get syntax checks. They run in order: expression type and extension,
     * operator id, variable presence and type, then argument values.
     */
    public void validateSyntax( FilterExpression filterExpr, ValidationContext context )
        throws OdaException
    {
        if( ! ( filterExpr instanceof CustomExpression) )
        	//do nothing.
        	return;
        
        CustomExpression customExpr = (CustomExpression) filterExpr;
    	//Verify if the custom expression is as expected
        ValidatorUtil.validateCustomExprType( customExpr, DDbFilterExpression.class );
        ValidatorUtil.validateCustomExprExtension( customExpr, DDB_DYNAMIC_RESULT_SET_EXTENSION_ID );
            
        //Check if the operator (ID) is valid
        validateConditionOperator( customExpr.getId() );
        
        //an argument should have an attribute name defined as variable value
        ValidatorUtil.validateHasExprVariable( customExpr );
        ValidatorUtil.validateSupportedVariableTypes( customExpr, sm_supportedVariableTypes );
        
        //validate the arguments data type
        validateArgumentsType( customExpr, -1 );
    }
    
	/**
	 * An expectedCount of -1 checks every argument the expression has; any other value checks
	 * exactly that many. Failures are numbered from 1 in their messages and chained into one
	 * exception.
	 */
	private static void validateArgumentsType( CustomExpression expr, int expectedCount )
			throws OdaException
	{
		OdaException topLevelException = null;
		
		ExpressionArguments exprArgs = expr.getArguments();
		// For example, three arguments with -1 checks indexes 0, 1 and 2.
		int actualCount = expectedCount == -1 ? exprArgs.valueCount() : expectedCount;
		
		for( int i = 0; i < actualCount; i++ )
		{
			ValueExpression valueExpr = exprArgs.getValueExpression( i );
			if( valueExpr instanceof SimpleValueExpression )
			{
				Object value = ((SimpleValueExpression) valueExpr).getValue();
				if (value != null)
					continue;

				topLevelException = ValidatorUtil.addException(
						topLevelException,
						ValidatorUtil
								.newValueExprException(
										Messages.bind(
												Messages.exprValidator_invalidNullExprArgValue,
												Integer.valueOf(i + 1)),
										valueExpr));
				continue;
			}

			// Reached by every argument that is not a simple value expression.
			topLevelException = ValidatorUtil.addException(
					topLevelException,
					ValidatorUtil.newValueExprException(
							Messages.bind(
									Messages.exprValidator_invalidFilterExprArg,
									Integer.valueOf( i+1 ), valueExpr.getName() ),
							valueExpr ) );
		}

		if( topLevelException != null )
			throw topLevelException;
	}

}
