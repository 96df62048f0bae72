package com.elbedor.portalnode;

import com.elbedor.portalnode.portal.PortalWrapper;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Destroys the portals of a session when the session ends (stores the portal page settings of
 * the user).
 */
public class PortalSessionListener implements HttpSessionListener {

	/**
	 * @see javax.servlet.http.HttpSessionListener#sessionCreated(javax.servlet.http.HttpSessionEvent)
	 */
	public void sessionCreated(HttpSessionEvent event) {
	}

	/**
	 * @see javax.servlet.http.HttpSessionListener#sessionDestroyed(javax.servlet.http.HttpSessionEvent)
	 */
	public void sessionDestroyed(HttpSessionEvent event) {
		PortalWrapper.cleanupPortals(event.getSession());
	}
}
