package com.elbedor.api.lib.datasource;

import com.elbedor.api.lib.exception.NodeException;

/**
 * Exception of datasource operations.
 */
public class DatasourceException extends NodeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Create an instance with the given message
	 * @param message message
	 */
	public DatasourceException(String message) {
		super(message);
	}

	/**
	 * Create an instance with the given message and cause
	 * @param message message
	 * @param cause cause
	 */
	public DatasourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
