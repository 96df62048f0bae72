package com.elbedor.portalnode.genericmodules.admin;

import com.elbedor.portalnode.genericmodules.ViewPortlet;

import java.io.IOException;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;

/**
 * Module class name of the portal administration: the portal gives modules of this class an
 * {@link AdminElbedorPortletContext}. A view module whose actions find the object types of the
 * content repository (datasource "objecttypes") in the portlet session as "objecttype".
 */
public class AdministrationPortlet extends ViewPortlet {

	public AdministrationPortlet(String moduleId) throws PortletException {
		super(moduleId);
	}

	/**
	 * Put the datasource of the object types into the portlet session, then let the view process
	 * the action
	 * @see com.elbedor.api.portalnode.portlet.AbstractElbedorPortlet#processPluginAction(java.lang.String, javax.portlet.ActionRequest, javax.portlet.ActionResponse)
	 */
	public void processPluginAction(String pluginId, ActionRequest request, ActionResponse response) throws PortletException, IOException {
		request.getPortletSession().setAttribute("objecttype", getDatasource("objecttypes"));
		super.processPluginAction(pluginId, request, response);
	}
}
