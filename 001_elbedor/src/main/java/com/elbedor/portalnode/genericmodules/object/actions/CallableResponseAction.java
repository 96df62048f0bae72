package com.elbedor.portalnode.genericmodules.object.actions;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.portalnode.action.GenericPluggableAction;
import com.elbedor.api.portalnode.action.PluggableActionException;
import com.elbedor.api.portalnode.action.PluggableActionRequest;
import com.elbedor.api.portalnode.action.PluggableActionResponse;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Action answering a callable action (result "response", a {@link CallableActionResponse}): with
 * the bytes of the parameter data (of the mime type in the parameter mimetype), otherwise with its
 * parameters as JSON object, as the client function of the callable action reads it.
 */
public class CallableResponseAction extends GenericPluggableAction implements CallableActionResponseAction {

	/**
	 * @see com.elbedor.api.portalnode.action.GenericPluggableAction#processAction(com.elbedor.api.portalnode.action.PluggableActionRequest, com.elbedor.api.portalnode.action.PluggableActionResponse)
	 */
	public boolean processAction(PluggableActionRequest request, PluggableActionResponse response) throws PluggableActionException {
		Object data = request.getParameter("data");

		if (data instanceof byte[]) {
			response.setParameter("response", new CallableActionResponse(ObjectTransformer.getString(request.getParameter("mimetype"),
					"application/octet-stream"), (byte[]) data));
		} else {
			JSONObject json = new JSONObject();

			for (Iterator i = request.getParameterNames().iterator(); i.hasNext();) {
				String name = (String) i.next();

				json.put(name, request.getParameter(name));
			}
			response.setParameter("response", new CallableActionResponse("application/json", json.toString()));
		}
		return true;
	}
}
