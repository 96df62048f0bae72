package com.elbedor.lib.expressionparser.functions;

import com.elbedor.api.lib.exception.NodeException;

/**
 * Exception thrown when a function cannot be registered.
 */
public class FunctionRegistryException extends NodeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Create an instance with the given message
	 * @param message message
	 */
	public FunctionRegistryException(String message) {
		super(message);
	}

	/**
	 * Create an instance with the given message and cause
	 * @param message message
	 * @param cause cause
	 */
	public FunctionRegistryException(String message, Throwable cause) {
		super(message, cause);
	}
}
