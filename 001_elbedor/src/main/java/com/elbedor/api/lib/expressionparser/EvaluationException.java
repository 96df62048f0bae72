package com.elbedor.api.lib.expressionparser;

/**
 * Exception thrown when an expression cannot be evaluated.
 */
public class EvaluationException extends ExpressionParserException {
	private static final long serialVersionUID = 1L;

	/**
	 * Create an instance with the given message
	 * @param message message
	 */
	public EvaluationException(String message) {
		super(message);
	}

	/**
	 * Create an instance with the given message and cause
	 * @param message message
	 * @param cause cause
	 */
	public EvaluationException(String message, Throwable cause) {
		super(message, cause);
	}
}
