package com.elbedor.portalnode.portal;

import javax.portlet.Portlet;
import javax.portlet.PortletConfig;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;

/**
 * Modifies the preferences of a portlet before each call of the portlet (configured per portlet
 * in elbedor-portlet.xml).
 */
public interface PreferencesModifier {

	/**
	 * Modify the preferences
	 * @param preferences preferences (writable during the call)
	 * @param request portlet request
	 * @param response portlet response
	 * @param portlet the portlet
	 * @param portletConfig config of the portlet
	 */
	void modify(ElbedorPortletPreferences preferences, PortletRequest request, PortletResponse response, Portlet portlet, PortletConfig portletConfig);
}
