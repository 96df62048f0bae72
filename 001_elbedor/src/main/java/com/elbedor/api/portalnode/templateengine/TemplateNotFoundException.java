package com.elbedor.api.portalnode.templateengine;

/**
 * Thrown when a template cannot be found.
 */
public class TemplateNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Create an instance
	 */
	public TemplateNotFoundException() {
		super();
	}

	/**
	 * Create an instance with a message
	 * @param message message
	 */
	public TemplateNotFoundException(String message) {
		super(message);
	}

	/**
	 * Create an instance with a cause
	 * @param cause cause
	 */
	public TemplateNotFoundException(Throwable cause) {
		super(cause);
	}
}
