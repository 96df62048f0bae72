package com.elbedor.portalnode.portal.event;

import com.elbedor.portalnode.portal.ElbedorActionResponse;
import javax.portlet.EventRequest;
import javax.portlet.EventResponse;
import javax.portlet.PortletConfig;

/**
 * The response of a module processing an event.
 */
public class EventResponseImpl extends ElbedorActionResponse implements EventResponse {

	/**
	 * Create an instance
	 * @param moduleId id of the module
	 * @param positionOrPboxId id of the position or pbox
	 * @param portletConfig config of the module
	 */
	public EventResponseImpl(String moduleId, String positionOrPboxId, PortletConfig portletConfig) {
		super(moduleId, positionOrPboxId, portletConfig);
	}

	/**
	 * @see javax.portlet.EventResponse#setRenderParameters(javax.portlet.EventRequest)
	 */
	public void setRenderParameters(EventRequest request) {
		setRenderParameters(request.getPrivateParameterMap());
	}
}
