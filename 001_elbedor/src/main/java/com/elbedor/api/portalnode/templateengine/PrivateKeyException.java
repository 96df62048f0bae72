package com.elbedor.api.portalnode.templateengine;

/**
 * Thrown when a reserved key of a template context shall be overwritten.
 */
public class PrivateKeyException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Create an instance with a message
	 * @param message message
	 */
	public PrivateKeyException(String message) {
		super(message);
	}
}
