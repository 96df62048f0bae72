package com.elbedor.portalnode.portal.event;

import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

/**
 * The event object of the portal: a command with parameters. The parameters can be resolved
 * (e.g. event.parameters.x in reaction scripts).
 */
public class DefaultActionEvent implements ActionEvent, Resolvable {

	private String actionCommand;

	private String objectPath;

	private Map parameters;

	/**
	 * Create an event
	 * @param actionCommand command
	 */
	public DefaultActionEvent(String actionCommand) {
		this(actionCommand, new HashMap());
	}

	/**
	 * Create an event with parameters
	 * @param actionCommand command
	 * @param parameters parameters
	 */
	public DefaultActionEvent(String actionCommand, Map parameters) {
		this.actionCommand = actionCommand;
		this.parameters = parameters != null ? new HashMap(parameters) : new HashMap();
	}

	public String getActionCommand() {
		return actionCommand;
	}

	public void setObjectPath(String objectPath) {
		this.objectPath = objectPath;
	}

	public String getObjectPath() {
		return objectPath;
	}

	public Object getParameter(String name) {
		return parameters.get(name);
	}

	public void setParameter(String name, Object value) {
		parameters.put(name, value);
	}

	/**
	 * @return the parameters
	 */
	public Map getParameters() {
		return parameters;
	}

	public Object getProperty(String key) {
		if ("parameters".equals(key)) {
			return parameters;
		}
		if ("command".equals(key) || "name".equals(key)) {
			return actionCommand;
		}
		if ("path".equals(key)) {
			return objectPath;
		}
		return parameters.get(key);
	}

	public Object get(String key) {
		return getProperty(key);
	}

	public boolean canResolve() {
		return true;
	}

	public String toString() {
		return "event {" + actionCommand + "} on {" + objectPath + "} " + parameters;
	}
}
