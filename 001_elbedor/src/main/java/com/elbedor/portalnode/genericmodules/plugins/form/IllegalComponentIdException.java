package com.elbedor.portalnode.genericmodules.plugins.form;

/**
 * Thrown for a missing or duplicate component id.
 */
public class IllegalComponentIdException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Create an instance
	 * @param message message
	 */
	public IllegalComponentIdException(String message) {
		super(message);
	}
}
