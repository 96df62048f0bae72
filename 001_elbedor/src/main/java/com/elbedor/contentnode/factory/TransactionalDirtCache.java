package com.elbedor.contentnode.factory;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.object.NodeObject;

/**
 * Transactional, that marks a cached object as dirty when the transaction is committed, so that it is loaded again
 */
public class TransactionalDirtCache implements Transactional {

	/**
	 * Class of the object
	 */
	protected Class<? extends NodeObject> clazz;

	/**
	 * Id of the object
	 */
	protected Integer id;

	/**
	 * Create an instance
	 * @param clazz class of the object
	 * @param id id of the object
	 */
	public TransactionalDirtCache(Class<? extends NodeObject> clazz, Integer id) {
		this.clazz = clazz;
		this.id = id;
	}

	@Override
	public void onDBCommit(Transaction t) throws NodeException {
		t.dirtObjectCache(clazz, id);
	}

	@Override
	public boolean onTransactionCommit(Transaction t) {
		return false;
	}
}
