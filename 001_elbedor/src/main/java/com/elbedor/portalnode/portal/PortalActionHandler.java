package com.elbedor.portalnode.portal;

/**
 * Handles portal actions (URL parameter elbedor.pa).
 */
public interface PortalActionHandler {

	/**
	 * Handle the portal action
	 * @param handlerId id of the action
	 * @param p portal
	 * @param params action parameters
	 */
	void handlePortalAction(String handlerId, Portal p, ParameterDispatcher params);
}
