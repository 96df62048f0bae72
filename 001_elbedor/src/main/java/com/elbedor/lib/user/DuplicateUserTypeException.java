package com.elbedor.lib.user;

/**
 * Thrown when a user repository already holds a user of the same authentication system.
 */
public class DuplicateUserTypeException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message message
	 */
	public DuplicateUserTypeException(String message) {
		super(message);
	}
}
