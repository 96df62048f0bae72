/*
 * PortalContext with a fixed list of supported portlet modes (edit, help and view, plus EDITPNODE
 * and FULL) and of window states (maximized, minimized, normal), filled once in the constructor.
 * Each call builds new mode and state enumerations from these lists. Property lookups return null.
 */
package com.elbedor.portalnode.portal;

import com.elbedor.api.portalnode.portlet.ElbedorPortletMode;
import com.elbedor.lib.util.IteratorEnumeration;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.portlet.PortalContext;
import javax.portlet.PortletMode;
import javax.portlet.WindowState;

public class ElbedorPortalContext implements PortalContext {
	
	/**
	 * Public and mutable, so any change made by other code alters what getSupportedPortletModes
	 * reports.
	 */
	public List supportedPortletModes;
	
	public List supportedWindowStates;
	
	public ElbedorPortalContext () {
		supportedPortletModes = new Vector ();
		supportedPortletModes.add (PortletMode.EDIT);
		supportedPortletModes.add (PortletMode.HELP);
		supportedPortletModes.add (PortletMode.VIEW);
		supportedPortletModes.add (ElbedorPortletMode.EDITPNODE);
		supportedPortletModes.add (ElbedorPortletMode.FULL);
		
		supportedWindowStates = new Vector ();
		supportedWindowStates.add (WindowState.MAXIMIZED);
		supportedWindowStates.add (WindowState.MINIMIZED);
		supportedWindowStates.add (WindowState.NORMAL);
	}

	/* (non-Javadoc)
	 * @see javax.portlet.PortalContext#getProperty(java.lang.String)
	 */
	public String getProperty(String key) {
		// Returns null for every key. getPropertyNames also returns null, not an empty
		// enumeration, so callers must check for null.
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.portlet.PortalContext#getPropertyNames()
	 */
	public Enumeration getPropertyNames() {
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.portlet.PortalContext#getSupportedPortletModes()
	 */
	public Enumeration getSupportedPortletModes() {
		// Each call wraps a new iterator, so callers get independent enumerations over the current
		// list.
		return new IteratorEnumeration (supportedPortletModes.iterator ());
	}

	/* (non-Javadoc)
	 * @see javax.portlet.PortalContext#getSupportedWindowStates()
	 */
	public Enumeration getSupportedWindowStates() {
		return new IteratorEnumeration (supportedWindowStates.iterator ());
	}

	/* (non-Javadoc)
	 * @see javax.portlet.PortalContext#getPortalInfo()
	 */
	public String getPortalInfo() {
		return "Elbedor Portal.Node, Version 4, BUILD 12213 (natori)";
	}

}
