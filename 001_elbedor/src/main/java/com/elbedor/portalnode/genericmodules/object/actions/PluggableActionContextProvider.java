package com.elbedor.portalnode.genericmodules.object.actions;

/**
 * Provides the context for actions invoked by a component.
 */
public interface PluggableActionContextProvider {

	/**
	 * @return a new action context
	 */
	PortalPluggableActionContext getContext();
}
