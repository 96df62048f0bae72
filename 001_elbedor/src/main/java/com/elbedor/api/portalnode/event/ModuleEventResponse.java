package com.elbedor.api.portalnode.event;

import javax.portlet.PortletResponse;
import javax.portlet.filter.PortletResponseWrapper;

/**
 * Event response over the current portlet response.
 */
public class ModuleEventResponse extends PortletResponseWrapper implements EventResponse {

	/**
	 * Create an instance
	 * @param response current response
	 */
	public ModuleEventResponse(PortletResponse response) {
		super(response);
	}
}
