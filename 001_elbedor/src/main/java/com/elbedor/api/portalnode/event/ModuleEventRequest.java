package com.elbedor.api.portalnode.event;

import javax.portlet.PortletRequest;
import javax.portlet.filter.PortletRequestWrapper;

/**
 * Event request over the current portlet request.
 */
public class ModuleEventRequest extends PortletRequestWrapper implements EventRequest {

	private final ActionEvent event;

	/**
	 * Create an instance
	 * @param request current request
	 * @param event the event
	 */
	public ModuleEventRequest(PortletRequest request, ActionEvent event) {
		super(request);
		this.event = event;
	}

	/**
	 * @see com.elbedor.api.portalnode.event.EventRequest#getEvent()
	 */
	public Event getEvent() {
		return new Event() {
			public String getName() {
				return event.getActionCommand();
			}

			public Object getEmbeddedEvent() {
				return event;
			}
		};
	}
}
