package com.elbedor.contentnode.export;

import com.elbedor.api.lib.exception.NodeException;

/**
 * Thrown by the import when a file exceeds the size limit
 */
public class FileSizeImportException extends NodeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Create an instance
	 * @param message message
	 */
	public FileSizeImportException(String message) {
		super(message);
	}
}
