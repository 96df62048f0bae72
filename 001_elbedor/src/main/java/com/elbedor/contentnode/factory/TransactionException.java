package com.elbedor.contentnode.factory;

import com.elbedor.api.lib.exception.NodeException;

/**
 * Error of a transaction (no current transaction, failed commit or rollback, ...)
 */
public class TransactionException extends NodeException {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Create an instance
	 * @param message message
	 */
	public TransactionException(String message) {
		super(message);
	}

	/**
	 * Create an instance
	 * @param message message
	 * @param cause cause
	 */
	public TransactionException(String message, Throwable cause) {
		super(message, cause);
	}
}
