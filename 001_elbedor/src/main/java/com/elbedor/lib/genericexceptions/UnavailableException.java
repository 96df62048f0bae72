package com.elbedor.lib.genericexceptions;

/**
 * A resource (configuration file, directory) is not available.
 */
public class UnavailableException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message message
	 */
	public UnavailableException(String message) {
		super(message);
	}
}
