package com.elbedor.contentnode.factory.url;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Page;
import com.elbedor.lib.etc.NodePreferences;
import com.elbedor.lib.render.RenderUrlFactory;

/**
 * URLs for the editor (backend) in a session: pages link to their preview under the stag
 * prefix, files to the FileServlet under the webapp prefix.
 */
public class DynamicUrlFactory implements RenderUrlFactory {

	/**
	 * Session id
	 */
	private String sessionId;

	/**
	 * Create the factory
	 * @param sessionId session id
	 */
	public DynamicUrlFactory(String sessionId) {
		this.sessionId = sessionId;
	}

	public String createRenderUrl(Class<?> targetObjectClass, Integer targetObjectId) throws NodeException {
		NodePreferences prefs = TransactionManager.getCurrentTransaction().getNodeConfig().getDefaultPreferences();

		if (Page.class.isAssignableFrom(targetObjectClass)) {
			return prefs.getProperty("contentnode.global.config.stag_prefix") + "?sid=" + sessionId + "&realid=" + targetObjectId;
		} else if (File.class.isAssignableFrom(targetObjectClass)) {
			return prefs.getProperty("contentnode.global.config.portletapp_prefix") + "FileServlet?sid=" + sessionId + "&id=" + targetObjectId;
		}
		throw new NodeException("No URLs for objects of " + targetObjectClass.getName());
	}
}
