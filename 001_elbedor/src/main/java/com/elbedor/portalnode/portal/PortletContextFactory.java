package com.elbedor.portalnode.portal;

import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;

/**
 * Creates the contexts and session handlers of modules.
 */
public interface PortletContextFactory {

	/**
	 * @param moduleId module id
	 * @param moduleType module type
	 * @param portletClass class name of the portlet
	 * @return context of the module
	 */
	ElbedorPortletContext createContext(String moduleId, String moduleType, String portletClass);

	/**
	 * @param moduleId module id
	 * @return session handler of the module
	 */
	SessionHandler createSessionHandler(String moduleId);
}
