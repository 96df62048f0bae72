package com.elbedor.contentnode.rest.client.exceptions;

/**
 * Checked exception of the REST client: a request failed or its response did not have the code OK.
 */
public class RestException extends Exception {
	private static final long serialVersionUID = -4610349720453851318L;

	/**
	 * Create an instance with a message
	 * @param message message
	 */
	public RestException(String message) {
		super(message);
	}

	/**
	 * Create an instance with message and cause
	 * @param message message
	 * @param cause cause
	 */
	public RestException(String message, Throwable cause) {
		super(message, cause);
	}
}
