package com.elbedor.api.portalnode.imp;

/**
 * Error while creating or initializing an imp.
 */
public class ImpException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message message
	 */
	public ImpException(String message) {
		super(message);
	}

	/**
	 * @param message message
	 * @param cause cause
	 */
	public ImpException(String message, Throwable cause) {
		super(message, cause);
	}
}
