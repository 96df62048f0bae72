package com.elbedor.api.contentnode.publish;

import com.elbedor.api.lib.exception.NodeException;

/**
 * Error while publishing into a content map (content repository).
 */
public class CnMapPublishException extends NodeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Create an instance
	 * @param message message
	 */
	public CnMapPublishException(String message) {
		super(message);
	}

	/**
	 * Create an instance
	 * @param message message
	 * @param cause cause
	 */
	public CnMapPublishException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Create an instance
	 * @param cause cause
	 */
	public CnMapPublishException(Throwable cause) {
		super(cause);
	}
}
