package com.elbedor.portalnode.genericmodules.content;

import com.elbedor.lib.etc.NodePreferences;
import com.elbedor.lib.etc.PropertyPreferences;

import java.util.Map;

/**
 * Preferences subclass that takes features only from the defaults (all features are
 * enabled when there are no defaults), so the local properties cannot override them.
 */
public class PortalNodePreferences extends PropertyPreferences {

	private NodePreferences defaults;
	/**
	 * @param defaults default preferences, may be null
	 * @param properties local properties
	 */
	public PortalNodePreferences(NodePreferences defaults, Map properties) {
		super(properties, defaults);
		// A separate reference is kept because getFeature consults only the defaults.
		this.defaults = defaults;
	}

	/* (non-Javadoc)
	 * @see com.elbedor.lib.etc.PropertyPreferences#getFeature(java.lang.String)
	 */
	@Override
	public boolean getFeature(String name) {
		if (defaults != null) {
			return defaults.getFeature(name);
		} else {
			// Null defaults, as PortalNodeConfig passes them, enable every feature.
			return true;
		}
	}
}
