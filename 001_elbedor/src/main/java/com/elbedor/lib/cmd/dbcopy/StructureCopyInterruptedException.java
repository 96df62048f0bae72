package com.elbedor.lib.cmd.dbcopy;

/**
 * Thrown when a structure copy is interrupted (e.g. by the user).
 */
public class StructureCopyInterruptedException extends StructureCopyException {

	private static final long serialVersionUID = -3009313546441726018L;

	public StructureCopyInterruptedException(String message) {
		super(message);
	}
}
