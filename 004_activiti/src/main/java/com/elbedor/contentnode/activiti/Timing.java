package com.elbedor.contentnode.activiti;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Timer for a block of code: logs the time between creation and {@link #close()} at level info.
 * Usage: try (Timing t = Timing.info("Get users")) { ... }
 */
public class Timing implements AutoCloseable {
	private final static Logger logger = LoggerFactory.getLogger(Timing.class);

	/**
	 * Label of the timed block
	 */
	protected String label;

	/**
	 * Start time in ns
	 */
	protected long start = System.nanoTime();

	/**
	 * Create an instance
	 * @param label label
	 */
	protected Timing(String label) {
		this.label = label;
	}

	/**
	 * Start a timer that logs at level info when closed
	 * @param label label of the timed block
	 * @return timer
	 */
	public static Timing info(String label) {
		return new Timing(label);
	}

	/**
	 * Log the duration
	 */
	@Override
	public void close() {
		logger.info("{} took {} ms", label, (System.nanoTime() - start) / 1000000);
	}
}
