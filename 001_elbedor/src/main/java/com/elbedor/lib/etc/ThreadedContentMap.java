package com.elbedor.lib.etc;

import com.elbedor.api.contentnode.publish.CnMapPublishException;
import com.elbedor.contentnode.factory.TransactionException;
import com.elbedor.lib.datasource.CNWriteableDatasource;
import com.elbedor.lib.datasource.SQLHandle;
import com.elbedor.lib.log.NodeLogger;

import java.sql.SQLException;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <p>
 * A Threaded ContentMap manages updates and deletions of the content map database table in a background thread. The <code>addAsynchronousJob()</code> method
 * may be used to queue ContentMap tasks to an internal queue to be executed in a background thread, in parallel to other map tasks.
 * </p>
 * <p>
 * The ContentMap <b>MUST NOT</b> be touched for the whole duration of the transaction when operations may run asynchronously.
 * </p>
 *
 */
public class ThreadedContentMap extends ContentMap {

	private AsynchronousWorker worker;

	/**
	 * The log4j logger
	 */
	private static Logger logger = NodeLogger.getLogger(ThreadedContentMap.class);

	/**
	 * map of channel ids by transaction-id
	 */
	private Map transactionMap;

	/**
	 * Constructor
	 *
	 * After the constructor the ContentMap is in closed state and command operation methods can be invoked. The transaction will be started with the first
	 * operation method which gets invoked.
	 *
	 * @param id transaction id
	 * @param targetDS target datasource
	 * @param updateMapFiles whether files are published
	 * @param handle SQLHandle for asynchronous execution
	 * @param updateContentMap whether a transaction is used
	 */
	public ThreadedContentMap(String id, CNWriteableDatasource targetDS, boolean updateMapFiles, SQLHandle handle, boolean updateContentMap) {
		super(id, targetDS, updateMapFiles, handle, updateContentMap);

		worker = new AsynchronousWorker("Threaded contentmap", true);
	}

	/**
	 * Method to start the contentmap transaction. The transaction/publishhandler handler and channel are evaluated and transaction will be initialised.<br/>
	 * This method should only be used explicitly, if workflows change the standard publish algorithm and do not perform any changes which will increase the
	 * transaction stamp.
	 *
	 * @throws SQLException
	 * @throws CnMapPublishException
	 */
	public void startTransaction() throws SQLException, TransactionException, CnMapPublishException {
		// The worker starts only after the base transaction opened, so a failed start leaves no
		// thread running.
		super.startTransaction();
		this.worker.start();
	}

	/**
	 * Perform a commit of the ContentMap transaction
	 *
	 * @throws SQLException
	 */
	public void commit() throws SQLException {
		// Queued jobs are flushed and the worker is stopped and joined before its failure flag is
		// read. This keeps the commit from racing with background writes.
		this.worker.flush();
		this.worker.stop();
		this.worker.join();
		// A job failure turns commit into a rollback without throwing, so callers learn of it only
		// through the log.
		if (this.worker.isFailure()) {
			logger.error("The ContentMap worker reported an error, doing a rollback.");
			super.rollback();
		} else {
			super.commit();
		}
	}

	/**
	 * Perform a rollback of the ContentMap transaction
	 *
	 * @throws SQLException
	 */
	public void rollback() throws SQLException {
		// The worker is aborted first so no queued job writes after the rollback.
		this.worker.abort();
		super.rollback();
	}

	/**
	 * Add a new asynchronous job
	 * @param job job to add
	 */
	public void addAsynchronousJob(AsynchronousJob job) {
		this.worker.addAsynchronousJob(job);
	}

}
