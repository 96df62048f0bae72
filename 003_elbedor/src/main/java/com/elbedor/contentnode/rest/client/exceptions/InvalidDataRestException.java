package com.elbedor.contentnode.rest.client.exceptions;

/**
 * Thrown when the response has the code INVALIDDATA.
 */
public class InvalidDataRestException extends RestException {
	private static final long serialVersionUID = -8207461371190716315L;

	/**
	 * Create an instance with a message
	 * @param message message
	 */
	public InvalidDataRestException(String message) {
		super(message);
	}
}
