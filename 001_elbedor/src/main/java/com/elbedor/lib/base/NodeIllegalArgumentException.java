package com.elbedor.lib.base;

import com.elbedor.api.lib.exception.NodeException;

/**
 * Exception thrown when an illegal argument (e.g. a malformed contentid) is given to the content repository.
 */
public class NodeIllegalArgumentException extends NodeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Create an instance with the given message
	 * @param message message
	 */
	public NodeIllegalArgumentException(String message) {
		super(message);
	}

	/**
	 * Create an instance with the given message and cause
	 * @param message message
	 * @param cause cause
	 */
	public NodeIllegalArgumentException(String message, Throwable cause) {
		super(message, cause);
	}
}
