package com.elbedor.api.portalnode.event;

/**
 * An event distributed through the portal's {@link EventBroker}: a command with named parameters.
 */
public interface ActionEvent {

	/**
	 * Get the command (name) of the event
	 * @return event command
	 */
	String getActionCommand();

	/**
	 * Set the object path the event is distributed to
	 * @param objectPath object path
	 */
	void setObjectPath(String objectPath);

	/**
	 * Get the object path the event is distributed to
	 * @return object path
	 */
	String getObjectPath();

	/**
	 * Get a parameter of the event
	 * @param name parameter name
	 * @return parameter value or null
	 */
	Object getParameter(String name);

	/**
	 * Set a parameter of the event
	 * @param name parameter name
	 * @param value parameter value
	 */
	void setParameter(String name, Object value);
}
