/*
 * Validates an edited object type or attribute type definition taken from the "object" request
 * parameter, then saves it. It checks that the parameter and the module's datasource exist, takes
 * a DB handle from the datasource's handle pool, and branches on the runtime type of the object.
 * In each branch, ObjectManagementManager runs the conflict checks first and the save runs only
 * when they find nothing. Every failure returns false with a feedback message key, and success
 * returns true with the object set back on the response.
 */
package com.elbedor.portalnode.genericmodules.admin;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.portalnode.action.GenericPluggableAction;
import com.elbedor.api.portalnode.action.PluggableActionException;
import com.elbedor.api.portalnode.action.PluggableActionRequest;
import com.elbedor.api.portalnode.action.PluggableActionResponse;
import com.elbedor.lib.content.DatatypeHelper;
import com.elbedor.lib.datasource.SQLHandle;
import com.elbedor.lib.db.DBHandle;

import java.util.Collection;

/**
 * Action for saving changed object definitions
 */
public class SaveAction extends GenericPluggableAction {
	/* (non-Javadoc)
	 * @see com.elbedor.api.portalnode.action.GenericPluggableAction#processAction(com.elbedor.api.portalnode.action.PluggableActionRequest, com.elbedor.api.portalnode.action.PluggableActionResponse)
	 */
	public boolean processAction(PluggableActionRequest request, PluggableActionResponse response) throws PluggableActionException {
		// check, if there is an object
		if (!request.isParameterSet("object")) {
			// Failures are reported as message keys plus a false result, not as exceptions.
			response.setFeedbackMessage("adminportlet.save.error.noobject");
			return false;
		}

		// get the datasource
		Datasource ds = getContext().getModule().getElbedorPortletContext().getDatasource();

		// Without a datasource there is no handle pool, so the handle lookup below could not run.
		if (ds == null) {
			response.setFeedbackMessage("adminportlet.save.error.invaliddatasource");
			return false;
		}

		// get the database handle
		DBHandle dbHandle = ((SQLHandle) ds.getHandlePool().getHandle()).getDBHandle();

		// The parameter is untyped, so its runtime class alone decides which branch runs.
		Object object = request.getParameter("object");

		if (object instanceof ObjectTypeBean) {
			// check, whether there would be a conflict
			Collection conflictingObjectTypes = ObjectManagementManager.getConflictingObjectTypes(dbHandle,
					(ObjectTypeBean) object);

			// A null result means the conflict check itself failed, which is not the same as an
			// empty result meaning no conflicts.
			if (conflictingObjectTypes == null) {
				response.setFeedbackMessage("adminportlet.save.error.conflictcheck");
				return false;
			} else if (conflictingObjectTypes.size() > 0) {
				// The conflicting types go along as a feedback parameter so the message can list
				// them.
				response.setFeedbackMessageParameter("conflicting", conflictingObjectTypes);
				response.setFeedbackMessage("adminportlet.save.error.conflictingobjecttypes");
				return false;
			} else {
				try {
					// The save can fail either by returning false or by throwing, and both cases
					// end with the same "failure" key.
					if (!ObjectManagementManager.saveObjectType(dbHandle,
							(ObjectTypeBean) object)) {
						response.setFeedbackMessage("adminportlet.save.error.failure");
						return false;
					}
				} catch (ObjectManagementException e) {
					logger.error("Error while saving objecttype " + object, e);
					response.setFeedbackMessage("adminportlet.save.error.failure");
					return false;
				}
				// The DatatypeHelper clear runs only after a successful save, so rejected or
				// failed saves leave it untouched.
				DatatypeHelper.clear();
			}
		} else if (object instanceof ObjectAttributeBean) {
			// check whether the attribute is valid
			if (!ObjectManagementManager.isAttributeValid((ObjectAttributeBean) object)) {
				response.setFeedbackMessage("adminportlet.save.error.invalidattributename");
				return false;
			}
			// check, whether there would be a conflict (first with type 1, then with type 2)
			Collection conflictingAttributes = ObjectManagementManager.getConflictingAttributes(dbHandle,
					(ObjectAttributeBean) object, 1);

			// The check with argument 2 runs only once the check with argument 1 has returned an
			// empty collection.
			if (conflictingAttributes == null) {
				response.setFeedbackMessage("adminportlet.save.error.conflictcheck");
				return false;
			} else if (conflictingAttributes.size() > 0) {
				response.setFeedbackMessageParameter("conflicting", conflictingAttributes);
				response.setFeedbackMessage("adminportlet.save.error.conflictingattributetypes");
				return false;
			} else {
				conflictingAttributes = ObjectManagementManager.getConflictingAttributes(dbHandle,
						(ObjectAttributeBean) object, 2);

				if (conflictingAttributes == null) {
					response.setFeedbackMessage("adminportlet.save.error.conflictcheck");
					return false;
				} else if (conflictingAttributes.size() > 0) {
					response.setFeedbackMessageParameter("conflicting", conflictingAttributes);
					response.setFeedbackMessage("adminportlet.save.error.conflictingattributetypes");
					return false;
				} else {
					try {
						if (!ObjectManagementManager.saveAttributeType(dbHandle,
								(ObjectAttributeBean) object, true)) {
							response.setFeedbackMessage("adminportlet.save.error.failure");
							return false;
						}
					} catch (ObjectManagementException e) {
						logger.error("Error while saving attribute type " + object, e);
						response.setFeedbackMessage("adminportlet.save.error.failure");
						return false;
					}
					DatatypeHelper.clear();
				}
			}
		} else {
			// Any object that is neither bean type is rejected before anything is saved.
			response.setFeedbackMessage("adminportlet.save.error.unknowntype");
			return false;
		}

		// The saved object is put back on the response only on the success path.
		response.setParameter("object", object);
		return true;
	}
}
