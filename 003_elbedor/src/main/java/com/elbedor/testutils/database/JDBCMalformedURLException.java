package com.elbedor.testutils.database;

/**
 * Exception thrown when the JDBC URL of a test database cannot be used
 */
public class JDBCMalformedURLException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Create an instance
	 * @param message message
	 */
	public JDBCMalformedURLException(String message) {
		super(message);
	}
}
