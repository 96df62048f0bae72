package com.elbedor.portalnode.genericmodules.object.actions;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.action.GenericPluggableAction;
import com.elbedor.api.portalnode.action.PluggableActionException;
import com.elbedor.api.portalnode.action.PluggableActionRequest;
import com.elbedor.api.portalnode.action.PluggableActionResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Action writing the values of the form of a view into an object: parameters object and view (id
 * of the view or "view.nestedform"; default the view invoking the action). Results: object,
 * attributes (names of the written attributes).
 */
public class Form2ObjectAction extends GenericPluggableAction {

	/**
	 * @see com.elbedor.api.portalnode.action.GenericPluggableAction#processAction(com.elbedor.api.portalnode.action.PluggableActionRequest, com.elbedor.api.portalnode.action.PluggableActionResponse)
	 */
	public boolean processAction(PluggableActionRequest request, PluggableActionResponse response) throws PluggableActionException {
		Object object = request.getParameter("object");
		String viewId = ObjectTransformer.getString(request.getParameter("view"), null);

		if (!(object instanceof Resolvable) || !(getContext() instanceof GenericPluggableActionContext)) {
			response.setFeedbackMessage("Form2ObjectAction needs a view and an object");
			return false;
		}
		GenericPluggableActionContext context = (GenericPluggableActionContext) getContext();
		List written = new ArrayList();
		boolean success = true;

		if (viewId == null) {
			context.fillObjectFromForm((Resolvable) object, written);
		} else {
			success = context.fillObjectFromForm(viewId, (Resolvable) object, written);
		}
		response.setParameter("object", object);
		response.setParameter("attributes", written);
		return success;
	}
}
