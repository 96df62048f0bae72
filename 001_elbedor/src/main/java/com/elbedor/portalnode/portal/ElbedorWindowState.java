package com.elbedor.portalnode.portal;

import javax.portlet.WindowState;

/**
 * Window states of the portal in addition to the standard ones.
 */
public class ElbedorWindowState {

	/**
	 * the module is rendered alone (without the layout template)
	 */
	public static final WindowState SINGLE = new WindowState("single");

	/**
	 * the module is not rendered
	 */
	public static final WindowState HIDDEN = new WindowState("hidden");

	/**
	 * the module writes binary output
	 */
	public static final WindowState BINARY = new WindowState("binary");

	private ElbedorWindowState() {
	}
}
