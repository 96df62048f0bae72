package com.elbedor.contentnode.servlet.queue;

import com.elbedor.lib.log.NodeLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The invoker queue: runs its entries one after the other in a background thread, each followed by its clean up.
 */
public class InvokerQueue {

	/**
	 * Logger
	 */
	private static NodeLogger logger = NodeLogger.getNodeLogger(InvokerQueue.class);

	/**
	 * Thread of the queue
	 */
	private static ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "invoker queue");

		thread.setDaemon(true);
		return thread;
	});

	/**
	 * Entries not done yet
	 */
	private static List<InvokerQueueEntry> pending = new ArrayList<InvokerQueueEntry>();

	/**
	 * Queue an entry
	 * @param entry entry
	 * @return future that is done when the entry has run
	 */
	public static synchronized Future<?> add(InvokerQueueEntry entry) {
		pending.add(entry);
		return executor.submit(() -> {
			try {
				entry.invoke();
			} catch (RuntimeException e) {
				logger.error("Error in invoker queue entry {" + entry.getType() + "}", e);
			} finally {
				try {
					entry.cleanUp();
				} catch (RuntimeException e) {
					logger.error("Error in invoker queue entry {" + entry.getType() + "}", e);
				} finally {
					synchronized (InvokerQueue.class) {
						pending.remove(entry);
					}
				}
			}
		});
	}

	/**
	 * Get the entries that are queued or running
	 * @return entries
	 */
	public static synchronized List<InvokerQueueEntry> getPendingEntries() {
		return new ArrayList<InvokerQueueEntry>(pending);
	}
}
