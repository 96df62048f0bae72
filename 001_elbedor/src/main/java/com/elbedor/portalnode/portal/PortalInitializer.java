package com.elbedor.portalnode.portal;

import com.elbedor.lib.genericexceptions.MissingConfigurationException;

/**
 * Provides the master (layout) template of the portal.
 */
public abstract class PortalInitializer {

	/**
	 * Get the source of the master template
	 * @param wrapper portal wrapper
	 * @return template source
	 * @throws MissingConfigurationException if no template is configured or it cannot be read
	 */
	public abstract String getTemplate(PortalWrapper wrapper) throws MissingConfigurationException;
}
