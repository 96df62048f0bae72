package com.elbedor.contentnode.cluster;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.ContentNodeHelper;
import com.elbedor.contentnode.factory.Session;
import com.elbedor.contentnode.factory.Trx;

import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * {@link Callable} that will be executed with a DB transaction
 * @param <T> result type
 */
public abstract class ClusterTrxCallable<T extends Serializable> implements Callable<T>, Serializable {
	private static final long serialVersionUID = 5237518706154928620L;

	protected Session session;

	protected int languageId;

	/**
	 * Set the language id for the current thread as content language
	 * @return fluent API
	 * @throws NodeException
	 */
	public ClusterTrxCallable<T> setLanguageId() throws NodeException {
		// Captures the calling thread's content language so it can be applied on whichever member
		// runs call().
		languageId = ContentNodeHelper.getLanguageId();
		return this;
	}

	/**
	 * Set the session to be used
	 * @param session session
	 * @return fluent API
	 */
	public ClusterTrxCallable<T> setSession(Session session) {
		this.session = session;
		return this;
	}

	/**
	 * Open a Trx and call the {@link #callWithTrx()} method
	 * @return returned object by {@link #callWithTrx()}
	 */
	@Override
	public final T call() throws Exception {
		// The Trx is closed whether callWithTrx() returns or throws.
		try (Trx trx = ContentNodeHelper.trx(session)) {
			// set the content language, if it was given
			if (languageId != 0) {
				ContentNodeHelper.setLanguageId(languageId);
			}
			T result = callWithTrx();
			trx.success();
			return result;
		}
	}

	/**
	 * Method called with a DB Transaction
	 * @return execution result
	 * @throws NodeException
	 */
	protected abstract T callWithTrx() throws NodeException;
}
