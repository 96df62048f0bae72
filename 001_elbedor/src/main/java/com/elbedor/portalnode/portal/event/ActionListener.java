package com.elbedor.portalnode.portal.event;

import com.elbedor.api.portalnode.event.ActionEvent;

/**
 * Listener of events of form elements, buttons and views.
 */
public interface ActionListener {

	/**
	 * Handle the event
	 * @param event event
	 */
	void onEvent(ActionEvent event);
}
