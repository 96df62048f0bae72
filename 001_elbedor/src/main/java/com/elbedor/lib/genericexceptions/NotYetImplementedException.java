package com.elbedor.lib.genericexceptions;

/**
 * Thrown by methods that are not implemented.
 */
public class NotYetImplementedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NotYetImplementedException() {
		super("not yet implemented");
	}
}
