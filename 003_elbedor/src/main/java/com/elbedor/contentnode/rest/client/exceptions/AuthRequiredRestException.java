package com.elbedor.contentnode.rest.client.exceptions;

/**
 * Thrown when the response has the code AUTHREQUIRED (no or expired session).
 */
public class AuthRequiredRestException extends RestException {
	private static final long serialVersionUID = -2257440126880719095L;

	/**
	 * Create an instance with a message
	 * @param message message
	 */
	public AuthRequiredRestException(String message) {
		super(message);
	}
}
