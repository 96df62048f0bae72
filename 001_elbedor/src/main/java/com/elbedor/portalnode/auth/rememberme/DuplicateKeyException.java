package com.elbedor.portalnode.auth.rememberme;

import com.elbedor.api.lib.exception.NodeException;

/**
 * A remember-me key exists already.
 */
public class DuplicateKeyException extends NodeException {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message message
	 */
	public DuplicateKeyException(String message) {
		super(message);
	}
}
