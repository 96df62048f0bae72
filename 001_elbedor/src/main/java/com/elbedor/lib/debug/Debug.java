package com.elbedor.lib.debug;

import com.elbedor.lib.log.NodeLogger;

/**
 * Debug output into the log.
 */
public final class Debug {

	private final static NodeLogger logger = NodeLogger.getNodeLogger(Debug.class);

	private Debug() {
	}

	/**
	 * Write a debug message into the log (level info)
	 * @param prefix prefix of the message
	 * @param message message
	 */
	public static void print(String prefix, String message) {
		logger.info(prefix + message);
	}
}
