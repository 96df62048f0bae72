/*
 * Loads an existing content object by the 'contentid' parameter from the portlet's datasource and
 * sets every other request parameter as an attribute of the same name. The object is written back
 * through the writeable datasource for the current user only if an attribute was set, and it is
 * put in the response as 'object' either way. A missing id, a datasource that is not a
 * CNWriteableDatasource, an unknown object or any exception gives false with a feedback message.
 */
package com.elbedor.portalnode.genericmodules.object.actions;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.portalnode.action.GenericPluggableAction;
import com.elbedor.api.portalnode.action.PluggableActionException;
import com.elbedor.api.portalnode.action.PluggableActionRequest;
import com.elbedor.api.portalnode.action.PluggableActionResponse;
import com.elbedor.lib.content.ElbedorContentFactory;
import com.elbedor.lib.content.ElbedorContentObject;
import com.elbedor.lib.datasource.CNWriteableDatasource;

import java.util.Collections;
import java.util.Iterator;

/**
 * ModifyContentObject action that sets the given attributes of an existing content object
 */
public class ModifyContentObjectAction extends GenericPluggableAction {

	public boolean processAction(PluggableActionRequest request, PluggableActionResponse response) throws PluggableActionException {

		if (!request.isParameterSet("contentid")) {
			response.setFeedbackMessage("no contentid given");
			return false;
		}

		Datasource ds = getContext().getModule().getElbedorPortletContext().getDatasource();

		// The datasource must be a CNWriteableDatasource because update is called on it below.
		if (!(ds instanceof CNWriteableDatasource)) {
			response.setFeedbackMessage("no valid datasource given");
			return false;
		}
		CNWriteableDatasource wds = (CNWriteableDatasource) ds;

		try {
			String contentId = request.getParameter("contentid").toString();
			ElbedorContentObject object = ElbedorContentFactory.createContentObject(contentId, ds);

			if (object == null) {
				response.setFeedbackMessage("content object '" + contentId + "' does not exist");
				logger.error("content object '" + contentId + "' does not exist");
				return false;
			}

			// modify the object
			boolean attributeChanged = false;

			// Every parameter except 'contentid' becomes an attribute, so a request carrying only
			// the id leaves the object unchanged and skips the update.
			for (Iterator i = request.getParameterNames().iterator(); i.hasNext();) {
				String attributeName = i.next().toString();

				if (!"contentid".equals(attributeName)) {
					object.setAttribute(attributeName, request.getParameter(attributeName));
					attributeChanged = true;
				}
			}
			if (attributeChanged) {
				wds.update(Collections.singletonList(object), getContext().getModule().getElbedorPortletContext().getUser());
			}
			response.setParameter("object", object);
			return true;
		} catch (Exception ex) {
			response.setFeedbackMessage(ex.getLocalizedMessage());
			logger.error("error while modifying object: " + ex.getLocalizedMessage());
			return false;
		}

	}

}
