package com.elbedor.api.portalnode.event;

import javax.portlet.PortletResponse;

/**
 * Response handed to a module with an event.
 */
public interface EventResponse extends PortletResponse {
}
