package com.elbedor.contentnode.publish;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.contentnode.object.Page;
import com.elbedor.lib.log.NodeLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Hands the pages of a publish run to the worker threads. While the system load is above the load limit
 * (property contentnode.config.loadbalancing.loadlimit) only one worker gets pages; a worker asking for its next
 * page has finished its previous one.
 */
public class PageDistributor {

	/**
	 * Property of the load limit
	 */
	public final static String LOADLIMIT_PROPERTY = "contentnode.config.loadbalancing.loadlimit";

	/**
	 * Milliseconds a worker waits before it asks the load monitor again
	 */
	public final static long WAIT_MS = 100;

	/**
	 * Logger
	 */
	private static NodeLogger logger = NodeLogger.getNodeLogger(PageDistributor.class);

	/**
	 * Pages not handed out yet
	 */
	protected LinkedList<Page> pages;

	/**
	 * Load monitor
	 */
	protected LoadMonitor loadMonitor;

	/**
	 * Info of the publish run
	 */
	protected SimplePublishInfo publishInfo;

	/**
	 * Load limit (0 or less for none)
	 */
	protected double loadLimit;

	/**
	 * Callback for finished pages (may be null)
	 */
	protected PageListener listener;

	/**
	 * Infos of the workers, per thread
	 */
	protected Map<Thread, PublishThreadInfo> threadInfos = new LinkedHashMap<>();

	/**
	 * Create a distributor
	 * @param pages pages to distribute
	 * @param loadMonitor load monitor
	 * @param publishInfo info of the publish run (counts the written pages)
	 * @param config configuration (load limit)
	 * @param listener callback for finished pages (may be null)
	 */
	public PageDistributor(Collection<? extends Page> pages, LoadMonitor loadMonitor, SimplePublishInfo publishInfo, Properties config,
			PageListener listener) {
		this.pages = new LinkedList<>(pages);
		this.loadMonitor = loadMonitor;
		this.publishInfo = publishInfo;
		this.loadLimit = ObjectTransformer.getDouble(config != null ? config.getProperty(LOADLIMIT_PROPERTY) : null, 0);
		this.listener = listener;
		publishInfo.setRemainingPages(this.pages.size());
	}

	/**
	 * Get the next page for the calling worker thread: the page it got before is finished. Waits while the load is
	 * too high and other workers are busy.
	 * @return page or null when all pages are handed out
	 */
	public Page getNextPage() {
		Thread current = Thread.currentThread();
		PublishThreadInfo info;
		synchronized (this) {
			info = threadInfos.computeIfAbsent(current, PublishThreadInfo::new);
			if (info.getState() == PublishThreadInfo.RENDERING) {
				info.endPage();
				publishInfo.pagePublished();
				if (listener != null) {
					listener.pageFinished(current);
				}
			}
		}
		while (true) {
			synchronized (this) {
				if (pages.isEmpty()) {
					info.setState(PublishThreadInfo.FINISHED);
					return null;
				}
				if (getActiveThreads() == 0 || !isOverloaded()) {
					info.startPage();
					return pages.removeFirst();
				}
				info.setState(PublishThreadInfo.WAITING_FOR_LOAD);
			}
			try {
				Thread.sleep(WAIT_MS);
			} catch (InterruptedException e) {
				logger.warn("Interrupted while waiting for the load to go down");
				Thread.currentThread().interrupt();
				synchronized (this) {
					info.setState(PublishThreadInfo.FINISHED);
				}
				return null;
			}
		}
	}

	/**
	 * Get the number of workers rendering a page
	 * @return number of active workers
	 */
	public synchronized int getActiveThreads() {
		int active = 0;
		for (PublishThreadInfo info : threadInfos.values()) {
			if (info.getState() == PublishThreadInfo.RENDERING) {
				active++;
			}
		}
		return active;
	}

	/**
	 * Get the infos of the workers
	 * @return map of infos (keys) to their threads
	 */
	public synchronized Map<PublishThreadInfo, Thread> getThreadInfos() {
		Map<PublishThreadInfo, Thread> infos = new LinkedHashMap<>();
		for (Map.Entry<Thread, PublishThreadInfo> entry : threadInfos.entrySet()) {
			infos.put(entry.getValue(), entry.getKey());
		}
		return infos;
	}

	/**
	 * Get the number of pages not handed out yet
	 * @return number of pages
	 */
	public synchronized int getPagesLeft() {
		return pages.size();
	}

	/**
	 * Get the pages not handed out yet
	 * @return pages
	 */
	public synchronized List<Page> getRemainingPages() {
		return new ArrayList<>(pages);
	}

	/**
	 * Check whether the load is above the limit
	 * @return true if overloaded
	 */
	protected boolean isOverloaded() {
		return loadLimit > 0 && loadMonitor != null && loadMonitor.getLoad() > loadLimit;
	}

	/**
	 * Callback of the distributor when a worker has finished a page
	 */
	public interface PageListener {

		/**
		 * A worker has finished its page
		 * @param worker worker thread
		 */
		void pageFinished(Thread worker);
	}
}
