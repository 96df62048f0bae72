package com.elbedor.portalnode.genericmodules.object.actions;

/**
 * Thrown when responses of callable actions cannot be merged (different mime types or binary).
 */
public class IncompatibleCallableActionResponseException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message message
	 */
	public IncompatibleCallableActionResponseException(String message) {
		super(message);
	}
}
