package com.elbedor.contentnode.factory;

import com.elbedor.api.lib.exception.NodeException;

/**
 * Base of transactionals that do nothing by default
 */
public abstract class AbstractTransactional implements Transactional {

	@Override
	public void onDBCommit(Transaction t) throws NodeException {
	}

	@Override
	public boolean onTransactionCommit(Transaction t) {
		return false;
	}
}
