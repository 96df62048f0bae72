package com.elbedor.contentnode.export;

import com.elbedor.api.lib.exception.NodeException;

/**
 * Thrown by the import when a local object is locked by another user
 */
public class ObjectLockedImportException extends NodeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Create an instance
	 * @param message message
	 */
	public ObjectLockedImportException(String message) {
		super(message);
	}
}
