package com.elbedor.api.portalnode.action;

/**
 * Exception thrown by pluggable actions.
 */
public class PluggableActionException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Create an instance with a message
	 * @param message message
	 */
	public PluggableActionException(String message) {
		super(message);
	}

	/**
	 * Create an instance with a message and a cause
	 * @param message message
	 * @param cause cause
	 */
	public PluggableActionException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Create an instance with a cause
	 * @param cause cause
	 */
	public PluggableActionException(Throwable cause) {
		super(cause);
	}
}
