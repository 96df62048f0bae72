package com.elbedor.contentnode.factory.object;

import com.elbedor.api.lib.exception.NodeException;

/**
 * Thrown when a file to be saved exceeds the maximum file size
 */
public class FileSizeException extends NodeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Create an instance
	 * @param message message
	 */
	public FileSizeException(String message) {
		super(message);
	}
}
