package com.elbedor.api.portalnode.event;

/**
 * Distributes events to listeners registered for event paths (e.g. "portal.events").
 */
public interface EventBroker {

	/**
	 * Lock or unlock the broker. A locked broker refuses events.
	 * @param locked true to lock
	 */
	void setLocked(boolean locked);

	/**
	 * @return true when the broker is locked
	 */
	boolean isLocked();

	/**
	 * Distribute the event to the listeners of the given path
	 * @param e event
	 * @param eventPath event path
	 * @throws NoEventsAllowedException when the broker is locked
	 */
	void distributeEvent(ActionEvent e, String eventPath) throws NoEventsAllowedException;

	/**
	 * Register a listener for all events of a path
	 * @param handler listener
	 * @param eventPath event path
	 */
	void addListener(EventHandler handler, String eventPath);

	/**
	 * Register a listener for all events of a path
	 * @param handler listener
	 * @param eventPath event path
	 * @param withPriority true to call this listener before the others
	 */
	void addListener(EventHandler handler, String eventPath, boolean withPriority);

	/**
	 * Register a listener for one action of a path
	 * @param handler listener
	 * @param eventPath event path
	 * @param action action command
	 */
	void addListener(EventHandler handler, String eventPath, String action);

	/**
	 * Register a listener for one action of a path
	 * @param handler listener
	 * @param eventPath event path
	 * @param action action command
	 * @param withPriority true to call this listener before the others
	 */
	void addListener(EventHandler handler, String eventPath, String action, boolean withPriority);

	/**
	 * Remove a listener
	 * @param handler listener
	 * @param eventPath event path
	 */
	void removeListener(EventHandler handler, String eventPath);

	/**
	 * Remove a listener for one action
	 * @param handler listener
	 * @param eventPath event path
	 * @param action action command
	 */
	void removeListener(EventHandler handler, String eventPath, String action);

	/**
	 * Check whether a listener is registered for the path
	 * @param eventPath event path
	 * @return true when a listener is registered
	 */
	boolean hasRegisteredListenerFor(String eventPath);

	/**
	 * Create a new event
	 * @param actionCommand event command
	 * @return event
	 */
	ActionEvent createActionEvent(String actionCommand);
}
