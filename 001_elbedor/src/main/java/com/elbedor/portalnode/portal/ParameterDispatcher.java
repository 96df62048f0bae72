package com.elbedor.portalnode.portal;

import java.util.Map;

/**
 * Gives access to the parameters of a portal action.
 */
public interface ParameterDispatcher {

	/**
	 * @param name parameter name
	 * @return first value or null
	 */
	String getParameter(String name);

	/**
	 * @param name parameter name
	 * @return all values (empty array if not set)
	 */
	String[] getParameters(String name);

	/**
	 * @return all parameters
	 */
	Map getParameterMap();
}
