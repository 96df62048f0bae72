package com.elbedor.api.lib.exception;

/**
 * Thrown when a property path cannot be resolved.
 */
public class UnknownPropertyException extends NodeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Create an instance without message
	 */
	public UnknownPropertyException() {
		super();
	}

	/**
	 * Create an instance with the given message
	 * @param message message
	 */
	public UnknownPropertyException(String message) {
		super(message);
	}

	/**
	 * Create an instance with the given message and cause
	 * @param message message
	 * @param cause cause
	 */
	public UnknownPropertyException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Create an instance with the given cause
	 * @param cause cause
	 */
	public UnknownPropertyException(Throwable cause) {
		super(cause);
	}
}
