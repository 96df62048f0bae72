package com.elbedor.api.lib.exception;

/**
 * Thrown when the current user lacks the permission for an action, e.g. when setting a property of a {@link com.elbedor.api.lib.resolving.Changeable}.
 */
public class InsufficientPrivilegesException extends NodeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Create an instance without message
	 */
	public InsufficientPrivilegesException() {
		super();
	}

	/**
	 * Create an instance with the given message
	 * @param message message
	 */
	public InsufficientPrivilegesException(String message) {
		super(message);
	}

	/**
	 * Create an instance with the given message and cause
	 * @param message message
	 * @param cause cause
	 */
	public InsufficientPrivilegesException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Create an instance with the given cause
	 * @param cause cause
	 */
	public InsufficientPrivilegesException(Throwable cause) {
		super(cause);
	}
}
