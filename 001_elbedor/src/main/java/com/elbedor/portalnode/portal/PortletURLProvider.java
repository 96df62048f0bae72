package com.elbedor.portalnode.portal;

import javax.portlet.PortletURL;

/**
 * Provides new action and render URLs of a module (e.g. to templates and views).
 */
public interface PortletURLProvider {

	/**
	 * @return a new action URL of the module
	 */
	PortletURL getActionURL();

	/**
	 * @return a new render URL of the module
	 */
	PortletURL getRenderURL();
}
