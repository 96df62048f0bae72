package com.elbedor.portalnode.genericmodules.object.actions;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.action.GenericPluggableAction;
import com.elbedor.api.portalnode.action.PluggableActionException;
import com.elbedor.api.portalnode.action.PluggableActionRequest;
import com.elbedor.api.portalnode.action.PluggableActionResponse;

/**
 * Action filling the form of a view with an object: parameters object (the object) and view (id
 * of the view or "view.nestedform"; default the view invoking the action).
 */
public class Object2FormAction extends GenericPluggableAction {

	/**
	 * @see com.elbedor.api.portalnode.action.GenericPluggableAction#processAction(com.elbedor.api.portalnode.action.PluggableActionRequest, com.elbedor.api.portalnode.action.PluggableActionResponse)
	 */
	public boolean processAction(PluggableActionRequest request, PluggableActionResponse response) throws PluggableActionException {
		Object object = request.getParameter("object");
		String viewId = ObjectTransformer.getString(request.getParameter("view"), null);

		if (!(object instanceof Resolvable) || !(getContext() instanceof GenericPluggableActionContext)) {
			response.setFeedbackMessage("Object2FormAction needs a view and a resolvable object");
			return false;
		}
		GenericPluggableActionContext context = (GenericPluggableActionContext) getContext();

		if (viewId == null) {
			context.fillFormFromResolvable((Resolvable) object);
			return true;
		}
		return context.fillFormFromResolvable(viewId, (Resolvable) object);
	}
}
