package com.elbedor.portalnode.genericmodules.object.actions;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.expressionparser.ExpressionParser;
import com.elbedor.api.portalnode.action.GenericPluggableAction;
import com.elbedor.api.portalnode.action.PluggableActionException;
import com.elbedor.api.portalnode.action.PluggableActionRequest;
import com.elbedor.api.portalnode.action.PluggableActionResponse;

/**
 * Action changing views: parameters (each optional, done in this order) set (an assignment
 * "path = expression" over the action context, e.g. view.components.x.items = data.object),
 * clearview (view id to clear), hideview (view or "view.nestedform" to hide), showview (view or
 * "view.nestedform" to show). View ids may use the wildcards of the action context.
 */
public class GeneralViewAction extends GenericPluggableAction {

	/**
	 * @see com.elbedor.api.portalnode.action.GenericPluggableAction#processAction(com.elbedor.api.portalnode.action.PluggableActionRequest, com.elbedor.api.portalnode.action.PluggableActionResponse)
	 */
	public boolean processAction(PluggableActionRequest request, PluggableActionResponse response) throws PluggableActionException {
		if (!(getContext() instanceof PortalPluggableActionContext)) {
			response.setFeedbackMessage("GeneralViewAction needs a view");
			return false;
		}
		PortalPluggableActionContext context = (PortalPluggableActionContext) getContext();
		GenericPluggableActionContext viewContext = context instanceof GenericPluggableActionContext ? (GenericPluggableActionContext) context : null;
		String set = ObjectTransformer.getString(request.getParameter("set"), null);
		String clear = ObjectTransformer.getString(request.getParameter("clearview"), null);
		String hide = ObjectTransformer.getString(request.getParameter("hideview"), null);
		String show = ObjectTransformer.getString(request.getParameter("showview"), null);
		boolean success = true;

		if (set != null) {
			try {
				context.getContextPropertySetter().performAssignment(ExpressionParser.getInstance().parse(set));
			} catch (Exception e) {
				logger.error("error while performing {" + set + "}", e);
				response.setFeedbackMessage("pluggableaction.error.configuration");
				return false;
			}
		}
		if (viewContext == null && (clear != null || hide != null || show != null)) {
			response.setFeedbackMessage("GeneralViewAction needs a view");
			return false;
		}
		if (clear != null) {
			success &= viewContext.clearView(clear);
		}
		if (hide != null) {
			success &= viewContext.hideView(hide);
		}
		if (show != null) {
			success &= viewContext.switchToView(show);
		}
		return success;
	}
}
