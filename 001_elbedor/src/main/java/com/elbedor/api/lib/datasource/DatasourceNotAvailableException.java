package com.elbedor.api.lib.datasource;

/**
 * Exception thrown when a datasource cannot be queried (e.g. the database is not reachable).
 */
public class DatasourceNotAvailableException extends DatasourceException {
	private static final long serialVersionUID = 1L;

	/**
	 * Create an instance with the given message
	 * @param message message
	 */
	public DatasourceNotAvailableException(String message) {
		super(message);
	}

	/**
	 * Create an instance with the given message and cause
	 * @param message message
	 * @param cause cause
	 */
	public DatasourceNotAvailableException(String message, Throwable cause) {
		super(message, cause);
	}
}
