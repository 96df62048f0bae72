package com.elbedor.portalnode.genericmodules.admin;

/**
 * Error while saving object or attribute type definitions.
 */
public class ObjectManagementException extends Exception {
	private static final long serialVersionUID = 1L;

	public ObjectManagementException(String message, Throwable cause) {
		super(message, cause);
	}
}
