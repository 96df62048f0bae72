package com.elbedor.api.contentnode.migration;

/**
 * Error of a tag type or template migration, thrown by pre- and postprocessors to stop it.
 */
public class MigrationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Create an instance
	 * @param message message
	 */
	public MigrationException(String message) {
		super(message);
	}

	/**
	 * Create an instance
	 * @param message message
	 * @param cause cause
	 */
	public MigrationException(String message, Throwable cause) {
		super(message, cause);
	}
}
