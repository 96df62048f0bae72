package com.elbedor.lib.genericexceptions;

/**
 * A required configuration is missing or invalid.
 */
public class MissingConfigurationException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message message
	 */
	public MissingConfigurationException(String message) {
		super(message);
	}
}
