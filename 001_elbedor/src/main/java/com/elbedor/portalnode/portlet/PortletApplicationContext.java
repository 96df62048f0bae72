/*
 * Exposes four properties of a portlet application by key for resolving. get delegates to
 * getProperty, any other key yields null, and canResolve is always true.
 */
package com.elbedor.portalnode.portlet;

import com.elbedor.api.lib.resolving.Resolvable;

/**
 * Resolvable view of a portlet application (shortName, contextPath, displayName, running).
 */
public class PortletApplicationContext implements Resolvable {

	private PortletApplication application;

	/**
	 * Create an instance
	 * @param application portlet application
	 */
	public PortletApplicationContext(PortletApplication application) {
		this.application = application;
	}

	public Object getProperty(String key) {
		if ("shortName".equals(key)) {
			return application.getShortName();
		}
		if ("contextPath".equals(key)) {
			return application.getContextPath();
		}
		if ("displayName".equals(key)) {
			return application.getDisplayName();
		}
		if ("running".equals(key)) {
			// Boxed so that the flag can be returned as an Object.
			return Boolean.valueOf(application.isRunning());
		}
		// Unknown keys, and a null key, land here.
		return null;
	}

	public Object get(String key) {
		return getProperty(key);
	}

	public boolean canResolve() {
		return true;
	}
}
