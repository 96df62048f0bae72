package com.elbedor.sandboxmanager.api.model;

/**
 * Exception of the handling of test sandboxes (reservation, setup, snapshots)
 */
public class SandboxException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Create an instance
	 * @param message message
	 */
	public SandboxException(String message) {
		super(message);
	}

	/**
	 * Create an instance
	 * @param message message
	 * @param cause cause
	 */
	public SandboxException(String message, Throwable cause) {
		super(message, cause);
	}
}
