package com.elbedor.portalnode.genericmodules.object.generator;

import com.elbedor.portalnode.genericmodules.object.actions.PortalPluggableActionContext;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.ActionsImpl;

import java.util.Iterator;

import javax.portlet.ActionResponse;
import javax.portlet.ClientDataRequest;

/**
 * A sequence of actions: invokes the active actions in order.
 */
public class ActionSequenceInvoker extends ActionsImpl {

	private final static com.elbedor.lib.log.NodeLogger logger = com.elbedor.lib.log.NodeLogger.getNodeLogger(ActionSequenceInvoker.class);

	/**
	 * Invoke the active actions in order; stops at the first action that fails
	 * @param context action context
	 * @param request portlet request (may be null)
	 * @param response portlet response (may be null)
	 * @return true if all active actions succeeded
	 */
	public boolean invokeSequence(PortalPluggableActionContext context, ClientDataRequest request, ActionResponse response) {
		for (Iterator i = getActionCollection().iterator(); i.hasNext();) {
			ActionInvoker action = (ActionInvoker) i.next();

			if (action.isActive(context) && !action.invoke(context, request, response)) {
				logger.debug("action {" + action.getId() + "} failed, sequence stopped");
				return false;
			}
		}
		return true;
	}

	/**
	 * @param context action context
	 * @return true if at least one action of the sequence is active
	 */
	public boolean isActionActive(PortalPluggableActionContext context) {
		for (Iterator i = getActionCollection().iterator(); i.hasNext();) {
			if (((ActionInvoker) i.next()).isActive(context)) {
				return true;
			}
		}
		return false;
	}
}
