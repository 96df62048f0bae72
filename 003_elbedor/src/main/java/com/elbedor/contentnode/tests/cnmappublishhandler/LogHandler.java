package com.elbedor.contentnode.tests.cnmappublishhandler;

import com.elbedor.api.contentnode.publish.CnMapPublishException;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.lib.log.NodeLogger;

import java.util.Map;

/**
 * Publish handler of the tests, that logs the objects published into the content repository
 */
public class LogHandler {

	/**
	 * Logger
	 */
	protected static NodeLogger logger = NodeLogger.getNodeLogger(LogHandler.class);

	/**
	 * Initialize the handler with its parameters
	 * @param parameters parameters
	 * @throws CnMapPublishException
	 */
	public void init(Map parameters) throws CnMapPublishException {
		logger.info("Initialized " + getClass().getName() + " with " + parameters);
	}

	/**
	 * Handle an object, that was updated in the content repository
	 * @param object object
	 * @throws CnMapPublishException
	 */
	public void updateObject(Resolvable object) throws CnMapPublishException {
		logger.info("Updated object " + object.get("contentid"));
	}
}
