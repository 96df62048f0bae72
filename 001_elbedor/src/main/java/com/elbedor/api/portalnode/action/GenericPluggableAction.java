package com.elbedor.api.portalnode.action;

import com.elbedor.api.portalnode.portlet.ElbedorPortlet;
import com.elbedor.lib.log.NodeLogger;

/**
 * Base class of the pluggable actions: keeps the context.
 */
public abstract class GenericPluggableAction implements PluggableAction {

	/**
	 * logger
	 */
	protected NodeLogger logger = NodeLogger.getNodeLogger(getClass());

	/**
	 * the action context
	 */
	private PluggableActionContext context;

	/**
	 * @see com.elbedor.api.portalnode.action.PluggableAction#init(com.elbedor.api.portalnode.action.PluggableActionContext)
	 */
	public void init(PluggableActionContext context) throws PluggableActionException {
		this.context = context;
	}

	/**
	 * @return the action context
	 */
	public PluggableActionContext getContext() {
		return context;
	}

	/**
	 * @return the module invoking the action (null without context)
	 */
	public ElbedorPortlet getModule() {
		return context != null ? context.getModule() : null;
	}

	/**
	 * Check that all the given parameters are set, log the first one missing
	 * @param request request
	 * @param parameterNames names of the required parameters
	 * @return true when all are set
	 */
	protected boolean assertRequiredParametersSet(PluggableActionRequest request, String[] parameterNames) {
		for (int i = 0; i < parameterNames.length; i++) {
			if (!request.isParameterSet(parameterNames[i])) {
				logger.error("required parameter {" + parameterNames[i] + "} of action " + getClass().getName() + " is not set");
				return false;
			}
		}
		return true;
	}

	/**
	 * @see com.elbedor.api.portalnode.action.PluggableAction#processAction(com.elbedor.api.portalnode.action.PluggableActionRequest, com.elbedor.api.portalnode.action.PluggableActionResponse)
	 */
	public abstract boolean processAction(PluggableActionRequest request, PluggableActionResponse response) throws PluggableActionException;
}
