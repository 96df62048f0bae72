package com.elbedor.portalnode.portal;

import java.util.Map;

/**
 * Parameter dispatcher over a map of request parameters.
 */
public class DefaultParameterDispatcher implements ParameterDispatcher {

	private Map<String, String[]> parameters;

	/**
	 * Create an instance
	 * @param parameters parameters
	 */
	public DefaultParameterDispatcher(Map<String, String[]> parameters) {
		this.parameters = parameters;
	}

	/**
	 * @see ParameterDispatcher#getParameter(String)
	 */
	public String getParameter(String name) {
		String[] values = parameters.get(name);
		return values != null && values.length > 0 ? values[0] : null;
	}

	/**
	 * @see ParameterDispatcher#getParameters(String)
	 */
	public String[] getParameters(String name) {
		String[] values = parameters.get(name);
		return values != null ? values : new String[0];
	}

	/**
	 * @see ParameterDispatcher#getParameterMap()
	 */
	public Map getParameterMap() {
		return parameters;
	}
}
