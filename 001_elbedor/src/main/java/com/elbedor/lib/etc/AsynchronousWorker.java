package com.elbedor.lib.etc;

import com.elbedor.lib.log.NodeLogger;

import java.util.LinkedList;

/**
 * A thread that runs queued jobs one after the other. A failing job marks the worker as failed
 * and the jobs queued after it are dropped.
 */
public class AsynchronousWorker implements Runnable {

	/**
	 * Logger
	 */
	private static NodeLogger logger = NodeLogger.getNodeLogger(AsynchronousWorker.class);

	private String name;

	private boolean daemon;

	private Thread thread;

	private final LinkedList<AsynchronousJob> queue = new LinkedList<AsynchronousJob>();

	/**
	 * True while a job runs
	 */
	private boolean busy;

	/**
	 * True once no more jobs are taken
	 */
	private boolean stopped;

	private volatile boolean failure;

	/**
	 * Create a worker
	 * @param name name of its thread
	 * @param daemon whether the thread is a daemon thread
	 */
	public AsynchronousWorker(String name, boolean daemon) {
		this.name = name;
		this.daemon = daemon;
	}

	/**
	 * Start the thread
	 */
	public synchronized void start() {
		stopped = false;
		failure = false;
		thread = new Thread(this, name);
		thread.setDaemon(daemon);
		thread.start();
	}

	/**
	 * Queue a job
	 * @param job job
	 */
	public synchronized void addAsynchronousJob(AsynchronousJob job) {
		if (!failure) {
			queue.add(job);
			notifyAll();
		}
	}

	/**
	 * Wait until all queued jobs are done (or the worker failed)
	 */
	public synchronized void flush() {
		while ((!queue.isEmpty() || busy) && !failure && thread != null && thread.isAlive()) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * Let the thread end after the queued jobs
	 */
	public synchronized void stop() {
		stopped = true;
		notifyAll();
	}

	/**
	 * Drop the queued jobs and let the thread end
	 */
	public synchronized void abort() {
		queue.clear();
		stop();
	}

	/**
	 * Wait for the thread to end
	 */
	public void join() {
		Thread t = thread;

		if (t != null) {
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Check whether a job failed
	 * @return true if a job failed
	 */
	public boolean isFailure() {
		return failure;
	}

	public void run() {
		while (true) {
			AsynchronousJob job;

			synchronized (this) {
				while (queue.isEmpty() && !stopped) {
					try {
						wait();
					} catch (InterruptedException e) {
						stopped = true;
					}
				}
				if (queue.isEmpty()) {
					notifyAll();
					return;
				}
				job = queue.removeFirst();
				busy = true;
			}
			try {
				job.process();
			} catch (Exception e) {
				logger.error("Error in asynchronous job of worker {" + name + "}", e);
				synchronized (this) {
					failure = true;
					queue.clear();
				}
			} finally {
				synchronized (this) {
					busy = false;
					notifyAll();
				}
			}
		}
	}
}
