package com.elbedor.portalnode.genericmodules.object.actions;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.datasource.WriteableDatasource;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.resolving.Changeable;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.action.GenericPluggableAction;
import com.elbedor.api.portalnode.action.PluggableActionException;
import com.elbedor.api.portalnode.action.PluggableActionRequest;
import com.elbedor.api.portalnode.action.PluggableActionResponse;
import com.elbedor.lib.content.ElbedorContentFactory;
import com.elbedor.lib.etc.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Action writing the values of the form of a view into an object: parameters object and view (id
 * of the view or "view.nestedform"; default the view invoking the action). Without object, the
 * parameter obj_type names the type of the object written: the object named by the form's
 * component contentid, or a new one. Results: object, attributes (names of the written attributes).
 */
public class Form2ObjectAction extends GenericPluggableAction {

	/**
	 * @see com.elbedor.api.portalnode.action.GenericPluggableAction#processAction(com.elbedor.api.portalnode.action.PluggableActionRequest, com.elbedor.api.portalnode.action.PluggableActionResponse)
	 */
	public boolean processAction(PluggableActionRequest request, PluggableActionResponse response) throws PluggableActionException {
		Object object = request.getParameter("object");
		String viewId = ObjectTransformer.getString(request.getParameter("view"), null);

		if (object == null && request.isParameterSet("obj_type") && getContext() instanceof GenericPluggableActionContext) {
			return formToNewObject((GenericPluggableActionContext) getContext(), viewId, request, response);
		}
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

	/**
	 * Write the values of the form into the object whose contentid is the value of the form's
	 * component contentid, or into a new object of the type obj_type (module datasource)
	 */
	private boolean formToNewObject(GenericPluggableActionContext context, String viewId, PluggableActionRequest request, PluggableActionResponse response) {
		Map data = new HashMap();

		if (viewId == null) {
			context.fillMapFromForm(data);
		} else if (!context.fillMapFromForm(viewId, data)) {
			response.setFeedbackMessage("Form2ObjectAction cannot find view " + viewId);
			return false;
		}
		String contentId = ObjectTransformer.getString(data.remove("contentid"), null);
		Datasource ds = getModule().getElbedorPortletContext().getDatasource();
		Changeable object;

		try {
			object = !StringUtils.isEmpty(contentId) ? ElbedorContentFactory.createContentObject(contentId, ds)
					: ((WriteableDatasource) ds).create(Collections.singletonMap("obj_type", request.getParameter("obj_type")));
			for (Iterator i = data.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();

				object.setProperty((String) entry.getKey(), entry.getValue());
			}
		} catch (Exception e) {
			logger.error("cannot write the form into an object", e);
			response.setFeedbackMessage("problem while writing the form into an object");
			return false;
		}
		response.setParameter("object", object);
		response.setParameter("attributes", new ArrayList(data.keySet()));
		return true;
	}
}
