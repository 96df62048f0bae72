package com.elbedor.contentnode.factory;

import com.elbedor.api.lib.exception.NodeException;

/**
 * Work that is done when a transaction is committed ({@link Transaction#addTransactional(Transactional)})
 */
public interface Transactional {

	/**
	 * Called before the database commit, in the transaction (which is the current one meanwhile)
	 * @param t transaction
	 * @throws NodeException
	 */
	void onDBCommit(Transaction t) throws NodeException;

	/**
	 * Called after the commit
	 * @param t transaction
	 * @return true when the transactional changed data that needs another commit
	 */
	boolean onTransactionCommit(Transaction t);
}
