/*
 * Checked exception for structure copy failures, built from a message, a cause or both, and
 * extended by the interrupted variant.
 */
package com.elbedor.lib.cmd.dbcopy;

/**
 * Checked exception of the structure copy.
 */
public class StructureCopyException extends Exception {

	private static final long serialVersionUID = 4262751812553424837L;

	public StructureCopyException(String message) {
		super(message);
	}

	/**
	 * Exception derives the message from the cause's toString when the cause is not null.
	 */
	public StructureCopyException(Throwable cause) {
		super(cause);
	}

	public StructureCopyException(String message, Throwable cause) {
		super(message, cause);
	}
}
