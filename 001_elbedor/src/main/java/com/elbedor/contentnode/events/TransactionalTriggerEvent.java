package com.elbedor.contentnode.events;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.Transactional;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.servlet.ContentNodeProcessor;

/**
 * Event of an object that is put into the dirt queue when the transaction is committed
 */
public class TransactionalTriggerEvent implements Transactional {

	/**
	 * Object
	 */
	protected NodeObject object;

	/**
	 * Changed properties (or, for {@link Events#MOVE}, the id of the node the object was moved from)
	 */
	protected String[] properties;

	/**
	 * Event mask ({@link Events})
	 */
	protected int eventMask;

	/**
	 * Create an instance
	 * @param object object
	 * @param properties changed properties (may be null)
	 * @param eventMask event mask
	 */
	public TransactionalTriggerEvent(NodeObject object, String[] properties, int eventMask) {
		this.object = object;
		this.properties = properties;
		this.eventMask = eventMask;
	}

	@Override
	public void onDBCommit(Transaction t) throws NodeException {
		ContentNodeProcessor.triggerEvent(object, properties, eventMask);
	}

	@Override
	public boolean onTransactionCommit(Transaction t) {
		return false;
	}
}
