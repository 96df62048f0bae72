package com.elbedor.testutils.infrastructure;

/**
 * Exception thrown when the test environment does not provide what a test needs
 */
public class EnvironmentException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Create an instance
	 * @param message message
	 */
	public EnvironmentException(String message) {
		super(message);
	}
}
