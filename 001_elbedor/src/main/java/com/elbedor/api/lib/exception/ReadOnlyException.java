package com.elbedor.api.lib.exception;

/**
 * Thrown when an object is requested for editing but can only be read (e.g. because it is locked by another user).
 */
public class ReadOnlyException extends NodeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Create an instance without message
	 */
	public ReadOnlyException() {
		super();
	}

	/**
	 * Create an instance with the given message
	 * @param message message
	 */
	public ReadOnlyException(String message) {
		super(message);
	}

	/**
	 * Create an instance with the given message and cause
	 * @param message message
	 * @param cause cause
	 */
	public ReadOnlyException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Create an instance with the given cause
	 * @param cause cause
	 */
	public ReadOnlyException(Throwable cause) {
		super(cause);
	}
}
