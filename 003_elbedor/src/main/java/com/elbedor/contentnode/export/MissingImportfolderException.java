package com.elbedor.contentnode.export;

import com.elbedor.api.lib.exception.NodeException;

/**
 * Thrown when no folder can be found to import an object into
 */
public class MissingImportfolderException extends NodeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Create an instance
	 */
	public MissingImportfolderException() {
		super("The folder to import into does not exist");
	}
}
