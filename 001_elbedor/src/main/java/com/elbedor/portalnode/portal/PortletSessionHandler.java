package com.elbedor.portalnode.portal;

import javax.servlet.http.HttpSession;

/**
 * Session handler of one portlet: attributes are stored under "p.&lt;moduleId&gt;.".
 */
public class PortletSessionHandler extends PrefixSessionHandler {

	/**
	 * Create an instance
	 * @param moduleId id of the module
	 * @param session HTTP session
	 */
	public PortletSessionHandler(String moduleId, HttpSession session) {
		super("p." + moduleId + ".", session);
	}

	/**
	 * @return the HTTP session
	 */
	public HttpSession getHttpSession() {
		return session;
	}
}
