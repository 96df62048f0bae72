package com.elbedor.contentnode.factory;

import com.elbedor.lib.etc.AsynchronousJob;

/**
 * A transaction that may use more than one connection: work can be queued as jobs that run
 * asynchronously, before the transaction is committed.
 */
public interface MulticonnectionTransaction extends Transaction {

	/**
	 * Queue a job
	 * @param job job
	 */
	void addAsynchronousJob(AsynchronousJob job);
}
