package com.elbedor.contentnode.factory.object;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.AbstractTransactional;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.Page;

/**
 * Transactional for creating a page version.
 */
public class TransactionalCreatePageVersion extends AbstractTransactional {
	/**
	 * The page to create a version of
	 */
	protected Page page;

	/**
	 * Whether the newly created version belongs to a published version or to
	 * a queued publish version
	 */
	protected boolean publishedVersion;

	/**
	 * Id of the user, that will be set as "versionCreator" for the new version.
	 */
	protected Integer userId;

	/**
	 * Create an instance for the given page
	 * 
	 * @param page page, that will be versioned
	 * @param publishedVersion true to create a published version, false to create a queued version
	 * @param userId id of the user to create the version
	 */
	public TransactionalCreatePageVersion(Page page, boolean publishedVersion, Integer userId) {
		this.page = page;
		this.publishedVersion = publishedVersion;
		this.userId = userId;
	}

	@Override
	public void onDBCommit(Transaction t) throws NodeException {
		Transaction current = TransactionManager.getCurrentTransactionOrNull();
		try {
			// The page factory calls below work on the current transaction, so t is made current
			// here, and the previous one is restored in finally, even on early return or
			// exception.
			TransactionManager.setCurrentTransaction(t);

			// no version is created for pages deleted in this transaction
			if (t.getObjectFactory(Page.class).isInDeletedList(Page.class, page)) {
				return;
			}

			PageFactory.createPageVersion(page, publishedVersion, userId);
			// Done after the version is created, so the flag is computed with the new version in
			// place.
			PageFactory.recalculateModifiedFlag(page);
		} finally {
			TransactionManager.setCurrentTransaction(current);
		}
	}

	@Override
	public boolean onTransactionCommit(Transaction t) {
		return false;
	}
}
