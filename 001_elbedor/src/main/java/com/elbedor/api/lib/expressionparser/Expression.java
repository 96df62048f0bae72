package com.elbedor.api.lib.expressionparser;

/**
 * A parsed expression.
 */
public interface Expression {

	/**
	 * Get the expression as it was parsed
	 * @return expression string
	 */
	String getExpressionString();
}
