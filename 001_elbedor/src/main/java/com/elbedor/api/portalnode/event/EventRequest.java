package com.elbedor.api.portalnode.event;

import javax.portlet.PortletRequest;

/**
 * Request handed to a module with an event (of one of its plugins or of the portal).
 */
public interface EventRequest extends PortletRequest {

	/**
	 * @return the event
	 */
	Event getEvent();

	/**
	 * An event delivered to a module.
	 */
	public interface Event {

		/**
		 * @return name of the event
		 */
		String getName();

		/**
		 * @return the event as triggered (an {@link ActionEvent})
		 */
		Object getEmbeddedEvent();
	}
}
