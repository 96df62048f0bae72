package com.elbedor.api.portalnode.portlet;

import javax.portlet.PortletMode;

/**
 * Portlet modes of the portal in addition to the standard ones.
 */
public class ElbedorPortletMode {

	/**
	 * mode for editing the pnode of a module
	 */
	public static final PortletMode EDITPNODE = new PortletMode("editpnode");

	/**
	 * mode for rendering a module alone (binary output, single window state)
	 */
	public static final PortletMode FULL = new PortletMode("full");

	private ElbedorPortletMode() {
	}
}
