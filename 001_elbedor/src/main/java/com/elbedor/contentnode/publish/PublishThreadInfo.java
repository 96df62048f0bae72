package com.elbedor.contentnode.publish;

/**
 * State of a thread of the publish process: what it does and how long it has spent publishing pages
 */
public class PublishThreadInfo {

	/**
	 * The thread waits for work
	 */
	public final static int IDLE = 0;

	/**
	 * The thread renders a page
	 */
	public final static int RENDERING = 1;

	/**
	 * The thread waits because the system load is too high
	 */
	public final static int WAITING_FOR_LOAD = 2;

	/**
	 * The thread has finished
	 */
	public final static int FINISHED = 3;

	/**
	 * Thread
	 */
	protected Thread thread;

	/**
	 * Current state
	 */
	protected int state = IDLE;

	/**
	 * Time spent on published pages in ms
	 */
	protected long timePublish;

	/**
	 * Number of published pages
	 */
	protected int publishedPages;

	/**
	 * Start of the current page in ms (0 if none)
	 */
	protected long pageStart;

	/**
	 * Create an instance
	 * @param thread thread
	 */
	public PublishThreadInfo(Thread thread) {
		this.thread = thread;
	}

	/**
	 * Get the thread
	 * @return thread
	 */
	public Thread getThread() {
		return thread;
	}

	/**
	 * Get the state
	 * @return state
	 */
	public synchronized int getState() {
		return state;
	}

	/**
	 * Set the state
	 * @param state state
	 */
	public synchronized void setState(int state) {
		this.state = state;
	}

	/**
	 * The thread starts a page
	 */
	public synchronized void startPage() {
		state = RENDERING;
		pageStart = System.currentTimeMillis();
	}

	/**
	 * The thread has finished its page
	 */
	public synchronized void endPage() {
		if (pageStart > 0) {
			timePublish += System.currentTimeMillis() - pageStart;
			publishedPages++;
			pageStart = 0;
		}
		state = IDLE;
	}

	/**
	 * Get the time spent on published pages
	 * @return time in ms
	 */
	public synchronized long getTimePublish() {
		return timePublish;
	}

	/**
	 * Get the number of published pages
	 * @return number of pages
	 */
	public synchronized int getPublishedPages() {
		return publishedPages;
	}
}
