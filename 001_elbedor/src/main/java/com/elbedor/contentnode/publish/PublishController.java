package com.elbedor.contentnode.publish;

import com.elbedor.lib.log.NodeLogger;

/**
 * Controls the publish run of the content server: at most one run at a time, in a thread of
 * its own, which can be stopped.
 */
public class PublishController {

	/**
	 * Logger
	 */
	private static NodeLogger logger = NodeLogger.getNodeLogger(PublishController.class);

	/**
	 * Thread of the current publish run
	 */
	private static Thread publishThread;

	/**
	 * Configuration key
	 */
	private String configKey;

	/**
	 * Create a controller for the configuration
	 * @param configKey configuration key
	 */
	public PublishController(String configKey) {
		this.configKey = configKey;
	}

	/**
	 * Start a publish run unless one is running
	 * @param publishRun the work of the run
	 * @return true if started
	 */
	public boolean startPublish(Runnable publishRun) {
		synchronized (PublishController.class) {
			if (isRunning()) {
				return false;
			}
			publishThread = new Thread(publishRun, "publish " + configKey);
			publishThread.start();
			return true;
		}
	}

	/**
	 * Check whether a publish run is running
	 * @return true if running
	 */
	public static synchronized boolean isRunning() {
		return publishThread != null && publishThread.isAlive();
	}

	/**
	 * Stop the running publish run (by interrupting it)
	 * @param wait true to wait until it has stopped
	 */
	public static void stopPublish(boolean wait) {
		Thread thread;

		synchronized (PublishController.class) {
			thread = publishThread;
		}
		if (thread != null && thread.isAlive()) {
			thread.interrupt();
			if (wait) {
				try {
					thread.join();
				} catch (InterruptedException e) {
					logger.warn("Interrupted while waiting for the publish run to stop");
					Thread.currentThread().interrupt();
				}
			}
		}
	}
}
