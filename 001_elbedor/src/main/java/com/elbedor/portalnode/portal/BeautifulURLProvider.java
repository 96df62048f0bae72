package com.elbedor.portalnode.portal;

import com.elbedor.portalnode.urlmapping.URLMappingConfiguration;

/**
 * Provides the URL mapping configuration to URLs.
 */
public interface BeautifulURLProvider {

	/**
	 * @return true when URL mappings are active
	 */
	boolean isUrlMappings();

	/**
	 * @return URL mapping configuration (may be null)
	 */
	URLMappingConfiguration getUrlMappingConfiguration();
}
