package com.elbedor.contentnode.rest.client.exceptions;

/**
 * Thrown when the response has the code NOTFOUND.
 */
public class NotFoundRestException extends RestException {
	private static final long serialVersionUID = 3150393357326245236L;

	/**
	 * Create an instance with a message
	 * @param message message
	 */
	public NotFoundRestException(String message) {
		super(message);
	}
}
