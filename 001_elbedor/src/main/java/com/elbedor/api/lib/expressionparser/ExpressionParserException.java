package com.elbedor.api.lib.expressionparser;

import com.elbedor.api.lib.exception.NodeException;

/**
 * Exception thrown while evaluating expressions or generating filters from them.
 */
public class ExpressionParserException extends NodeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Expression in which the error occurred
	 */
	protected String expressionString;

	/**
	 * Create an instance with the given message
	 * @param message message
	 */
	public ExpressionParserException(String message) {
		super(message);
	}

	/**
	 * Create an instance with the given message and cause
	 * @param message message
	 * @param cause cause
	 */
	public ExpressionParserException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Create an instance with the given cause
	 * @param cause cause
	 */
	public ExpressionParserException(Throwable cause) {
		super(cause != null ? cause.getMessage() : null, cause);
	}

	/**
	 * Set the expression in which the error occurred
	 * @param expressionString expression
	 */
	public void setExpressionString(String expressionString) {
		this.expressionString = expressionString;
	}

	/**
	 * Get the expression in which the error occurred
	 * @return expression or null
	 */
	public String getExpressionString() {
		return expressionString;
	}

	@Override
	public String getMessage() {
		return expressionString == null ? super.getMessage() : super.getMessage() + " (in expression {" + expressionString + "})";
	}
}
