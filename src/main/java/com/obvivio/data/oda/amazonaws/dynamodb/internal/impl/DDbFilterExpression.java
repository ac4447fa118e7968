/*
 * Declares a filter expression type that adds no behavior of its own: each constructor passes its
 * arguments unchanged to the matching CustomExpression constructor, so the superclass holds the
 * display name, description, variable and arguments.
 */
package com.obvivio.data.oda.amazonaws.dynamodb.internal.impl;

import org.eclipse.datatools.connectivity.oda.spec.ExpressionArguments;
import org.eclipse.datatools.connectivity.oda.spec.ExpressionVariable;
import org.eclipse.datatools.connectivity.oda.spec.result.filter.CustomExpression;

/**
 * A custom expression for column filtering.
 */
public class DDbFilterExpression extends CustomExpression {

	public DDbFilterExpression() {
		super();
	}
	
	public DDbFilterExpression(String displayName, String description) {
		super( displayName, description );
	}

	public DDbFilterExpression(String displayName, String description,
			ExpressionVariable variable, ExpressionArguments arguments) {
		super( displayName, description, variable, arguments );
	}
}
