package com.elbedor.api.portalnode.action;

import java.util.Set;

import javax.portlet.PortletRequest;

/**
 * The parameters handed to a pluggable action.
 */
public interface PluggableActionRequest {

	/**
	 * Get a parameter
	 * @param key parameter id
	 * @return value or null
	 */
	Object getParameter(String key);

	/**
	 * @return set of the ids of all parameters
	 */
	Set getParameterNames();

	/**
	 * Check whether a parameter is set (not null)
	 * @param key parameter id
	 * @return true when set
	 */
	boolean isParameterSet(String key);

	/**
	 * Check whether a parameter is required
	 * @param key parameter id
	 * @return true when required
	 */
	boolean isParameterRequired(String key);

	/**
	 * Check whether all required parameters are set
	 * @return true when consistent
	 */
	boolean isConsistent();

	/**
	 * Set a parameter
	 * @param key parameter id
	 * @param value value
	 */
	void setParameter(String key, Object value);

	/**
	 * Remove a parameter
	 * @param key parameter id
	 */
	void unsetParameter(String key);

	/**
	 * @return the portlet request of the action (may be null)
	 */
	PortletRequest getPortletRequest();
}
