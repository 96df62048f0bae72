package com.elbedor.portalnode.portalpages.entities;

import com.elbedor.portalnode.portal.PortalTemplate;
import com.elbedor.portalnode.portal.PortalWrapper;

/**
 * The portlet entities (module instances) used on the portal pages, defined as pnodes in a file.
 */
public class PortletEntitiesProvider extends PortalTemplate {

	/**
	 * Parse the portlet entities
	 * @param source source with the pnodes
	 * @param wrapper portal wrapper
	 */
	public PortletEntitiesProvider(String source, PortalWrapper wrapper) {
		super(source, wrapper);
	}
}
