package com.elbedor.portalnode.genericmodules.object.actions;

import com.elbedor.api.portalnode.action.PluggableActionInvoker;

import javax.portlet.ActionResponse;

/**
 * Response of a pluggable action invoked from a view; knows the portlet's action response.
 */
public class GenericPluggableActionResponse extends PluggableActionInvoker.SimpleResponse {

	/**
	 * the portlet's action response (may be null)
	 */
	private ActionResponse actionResponse;

	/**
	 * Create an instance
	 * @param actionResponse portlet's action response (may be null)
	 */
	public GenericPluggableActionResponse(ActionResponse actionResponse) {
		this.actionResponse = actionResponse;
	}

	/**
	 * @return the portlet's action response (may be null)
	 */
	public ActionResponse getActionResponse() {
		return actionResponse;
	}
}
