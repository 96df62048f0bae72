package com.elbedor.contentnode.resolving;

import com.elbedor.api.lib.resolving.ResolverContext;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;

/**
 * Resolver context of the content server: its base object is the object that the current
 * transaction of the thread renders (the root object of its render type).
 */
public class NodeObjectResolverContext implements ResolverContext {

	/**
	 * Get the rendered root object
	 * @return rendered object or null when nothing is rendered
	 */
	public Object getBaseObject() {
		Transaction t = TransactionManager.getCurrentTransactionOrNull();

		return t != null && t.getRenderType() != null ? t.getRenderType().getRenderedRootObject() : null;
	}
}
