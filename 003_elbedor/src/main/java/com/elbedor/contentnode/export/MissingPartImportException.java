package com.elbedor.contentnode.export;

import com.elbedor.api.lib.exception.NodeException;

/**
 * Thrown by the import when the part of an imported value is missing
 */
public class MissingPartImportException extends NodeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Create an instance
	 * @param message message
	 */
	public MissingPartImportException(String message) {
		super(message);
	}
}
