package com.elbedor.testutils.database;

/**
 * Exception thrown by {@link SQLUtils} when a statement on the test database fails
 */
public class SQLUtilException extends java.sql.SQLException {

	private static final long serialVersionUID = 1L;

	/**
	 * Error code of the underlying SQL exception (0 if there is none)
	 */
	protected int errorCode;

	/**
	 * Create an instance
	 * @param message message
	 * @param cause cause
	 */
	public SQLUtilException(String message, Throwable cause) {
		super(message, cause);
		if (cause instanceof java.sql.SQLException) {
			errorCode = ((java.sql.SQLException) cause).getErrorCode();
		}
	}

	/**
	 * Get the error code of the failed statement
	 * @return error code
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
