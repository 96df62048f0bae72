package com.elbedor.contentnode.events;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.ContentNodeFactory;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.lib.log.NodeLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Worker thread that handles the entries of the dirt queue of a configuration in intervals
 * ({@link DependencyManager#processDirtQueue()}, each run in a transaction of its own)
 */
public class DirtQueueWorker extends Thread {

	/**
	 * Logger
	 */
	private static NodeLogger logger = NodeLogger.getNodeLogger(DirtQueueWorker.class);

	/**
	 * Running workers by configuration key
	 */
	private static Map<String, DirtQueueWorker> workers = new HashMap<>();

	/**
	 * Configuration key
	 */
	protected String configKey;

	/**
	 * Interval in ms
	 */
	protected long interval;

	/**
	 * Set to stop the worker
	 */
	protected volatile boolean stopped;

	/**
	 * Create a worker
	 * @param configKey configuration key
	 * @param interval interval in ms
	 */
	protected DirtQueueWorker(String configKey, long interval) {
		super("dirtqueue worker " + configKey);
		this.configKey = configKey;
		this.interval = interval;
		setDaemon(true);
	}

	/**
	 * Start the worker of a configuration (unless it runs)
	 * @param configKey configuration key
	 * @param interval interval in ms
	 * @return worker
	 */
	public static synchronized DirtQueueWorker start(String configKey, long interval) {
		DirtQueueWorker worker = workers.get(configKey);
		if (worker == null || !worker.isAlive()) {
			worker = new DirtQueueWorker(configKey, interval);
			workers.put(configKey, worker);
			worker.start();
		}
		return worker;
	}

	/**
	 * Stop the worker of a configuration and wait until it has stopped
	 * @param configKey configuration key
	 * @throws InterruptedException
	 */
	public static void stop(String configKey) throws InterruptedException {
		DirtQueueWorker worker;
		synchronized (DirtQueueWorker.class) {
			worker = workers.remove(configKey);
		}
		if (worker != null) {
			worker.stopped = true;
			worker.interrupt();
			worker.join();
		}
	}

	@Override
	public void run() {
		while (!stopped) {
			try {
				processOnce(configKey);
			} catch (NodeException e) {
				logger.error("Error while handling the dirt queue of {" + configKey + "}", e);
			}
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Handle the entries of the dirt queue once, in a transaction of its own
	 * @param configKey configuration key
	 * @return number of handled entries
	 * @throws NodeException
	 */
	public static int processOnce(String configKey) throws NodeException {
		Transaction previous = TransactionManager.getCurrentTransactionOrNull();
		Transaction t = ContentNodeFactory.getInstance(configKey).startTransaction(true);
		try {
			int handled = DependencyManager.processDirtQueue();
			t.commit();
			return handled;
		} finally {
			if (t.isOpen()) {
				t.rollback();
			}
			TransactionManager.setCurrentTransaction(previous);
		}
	}
}
