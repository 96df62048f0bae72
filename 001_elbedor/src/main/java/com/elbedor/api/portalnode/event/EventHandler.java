package com.elbedor.api.portalnode.event;

/**
 * Listener for events distributed by an {@link EventBroker}.
 */
public interface EventHandler {

	/**
	 * Handle the given event
	 * @param e event
	 */
	void handleEvent(ActionEvent e);
}
