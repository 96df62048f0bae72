package com.elbedor.api.portalnode.action;

/**
 * An action that can be plugged into views and modules by its class name.
 * Every invocation uses a new instance: {@link #init(PluggableActionContext)}, then
 * {@link #processAction(PluggableActionRequest, PluggableActionResponse)}.
 */
public interface PluggableAction {

	/**
	 * Initialize the action with its context
	 * @param context context
	 * @throws PluggableActionException
	 */
	void init(PluggableActionContext context) throws PluggableActionException;

	/**
	 * Process the action
	 * @param request parameters
	 * @param response results
	 * @return true on success, false on failure
	 * @throws PluggableActionException
	 */
	boolean processAction(PluggableActionRequest request, PluggableActionResponse response) throws PluggableActionException;
}
