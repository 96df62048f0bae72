package com.elbedor.contentnode.factory;

import com.elbedor.api.lib.exception.NodeException;

/**
 * Commits the current transaction (keeping it open) when closed after {@link #success()}:
 * <pre>
 * try (AutoCommit trx = new AutoCommit()) {
 *     ...
 *     trx.success();
 * }
 * </pre>
 */
public class AutoCommit implements AutoCloseable {

	/**
	 * The current transaction
	 */
	protected Transaction transaction;

	/**
	 * True once {@link #success()} was called
	 */
	protected boolean success;

	/**
	 * Create an instance for the current transaction
	 * @throws NodeException if there is no current transaction
	 */
	public AutoCommit() throws NodeException {
		transaction = TransactionManager.getCurrentTransaction();
	}

	/**
	 * Mark the work as successful, so that closing commits
	 */
	public void success() {
		success = true;
	}

	@Override
	public void close() throws NodeException {
		if (success && transaction.isOpen()) {
			transaction.commit(false);
		}
	}
}
