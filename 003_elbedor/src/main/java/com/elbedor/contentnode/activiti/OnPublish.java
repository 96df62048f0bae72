/*
 * Defers a database update until commit: once the transaction's database work commits, every
 * page_task row for one page whose completion value is "publish" gets handle set to 1.
 */
package com.elbedor.contentnode.activiti;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.AbstractTransactional;
import com.elbedor.contentnode.factory.Transaction;

public class OnPublish extends AbstractTransactional {

	public OnPublish(int pageId) {
		this.pageId = pageId;
	}

	/**
	 * Page id bound into the update's WHERE clause, fixed at construction.
	 */
	protected int pageId;

	@Override
	public boolean onTransactionCommit(Transaction t) {
		return false;
	}

	/**
	 * Marks the page's tasks that complete on publish as handled.
	 */
	@Override
	public void onDBCommit(Transaction t) throws NodeException {
		DBUtils.executeUpdate("UPDATE page_task SET handle = 1 WHERE page_id = ? AND complete = ?", new Object[] { pageId, "publish" });
	}
}
