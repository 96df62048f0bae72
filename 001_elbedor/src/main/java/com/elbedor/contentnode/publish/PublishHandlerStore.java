package com.elbedor.contentnode.publish;

import com.elbedor.lib.log.NodeLogger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the publish handlers (plug-ins called during publish runs) by name, so that they can be
 * destroyed when the content server shuts down.
 */
public class PublishHandlerStore {

	/**
	 * Logger
	 */
	private static NodeLogger logger = NodeLogger.getNodeLogger(PublishHandlerStore.class);

	/**
	 * Handlers by name
	 */
	private static Map<String, AutoCloseable> handlers = new LinkedHashMap<String, AutoCloseable>();

	/**
	 * Register a publish handler
	 * @param name name
	 * @param handler handler, closed when destroyed
	 */
	public static synchronized void registerPublishHandler(String name, AutoCloseable handler) {
		handlers.put(name, handler);
	}

	/**
	 * Destroy (close) and remove all publish handlers
	 */
	public static synchronized void destroyAllPublishHandlers() {
		for (Map.Entry<String, AutoCloseable> entry : handlers.entrySet()) {
			try {
				entry.getValue().close();
			} catch (Exception e) {
				logger.error("Error while destroying publish handler {" + entry.getKey() + "}", e);
			}
		}
		handlers.clear();
	}
}
