package com.elbedor.portalnode.portal.event;

import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.portalnode.portal.ElbedorPortletPreferences;
import com.elbedor.portalnode.portal.ElbedorPortletRequest;
import com.elbedor.portalnode.portlet.PortletApplication;
import java.util.Map;
import javax.portlet.Event;
import javax.portlet.EventRequest;
import javax.portlet.PortalContext;
import javax.servlet.http.HttpServletRequest;

/**
 * The request of a module processing an event.
 */
public class EventRequestImpl extends ElbedorPortletRequest implements EventRequest {

	private Event event;

	/**
	 * Create an instance
	 * @param id id of the module
	 * @param portletContext context of the module
	 * @param httpServletRequest HTTP request
	 * @param preferences preferences
	 * @param renderParams render parameters of the module
	 * @param publicParams public render parameters
	 * @param portalContext portal context
	 * @param contextPath context path of the portlet application
	 * @param portletApplication portlet application
	 * @param moduleType module type
	 * @param event the event
	 */
	public EventRequestImpl(String id, ElbedorPortletContext portletContext, HttpServletRequest httpServletRequest, ElbedorPortletPreferences preferences,
			Map<String, String[]> renderParams, Map<String, String[]> publicParams, PortalContext portalContext, String contextPath,
			PortletApplication portletApplication, String moduleType, Event event) {
		super(id, portletContext, httpServletRequest, preferences, renderParams, publicParams, portalContext, contextPath, portletApplication,
				moduleType);
		this.event = event;
	}

	/**
	 * @see javax.portlet.EventRequest#getEvent()
	 */
	public Event getEvent() {
		return event;
	}
}
