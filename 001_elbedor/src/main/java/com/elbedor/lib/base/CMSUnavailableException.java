package com.elbedor.lib.base;

import com.elbedor.api.lib.exception.NodeException;

/**
 * Exception thrown when the content repository cannot be read (e.g. the database is not reachable).
 */
public class CMSUnavailableException extends NodeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Create an instance with the given message
	 * @param message message
	 */
	public CMSUnavailableException(String message) {
		super(message);
	}

	/**
	 * Create an instance with the given message and cause
	 * @param message message
	 * @param cause cause
	 */
	public CMSUnavailableException(String message, Throwable cause) {
		super(message, cause);
	}
}
