package com.elbedor.api.lib.exception;

/**
 * Thrown when an expression or rule cannot be parsed.
 */
public class ParserException extends NodeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Create an instance without message
	 */
	public ParserException() {
		super();
	}

	/**
	 * Create an instance with the given message
	 * @param message message
	 */
	public ParserException(String message) {
		super(message);
	}

	/**
	 * Create an instance with the given message and cause
	 * @param message message
	 * @param cause cause
	 */
	public ParserException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Create an instance with the given cause
	 * @param cause cause
	 */
	public ParserException(Throwable cause) {
		super(cause);
	}
}
