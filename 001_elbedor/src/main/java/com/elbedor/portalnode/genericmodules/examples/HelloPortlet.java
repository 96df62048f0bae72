package com.elbedor.portalnode.genericmodules.examples;

import java.io.IOException;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.GenericPortlet;
import javax.portlet.PortletException;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

/**
 * Example of a standard JSR-286 portlet run by the portal as module (through
 * PortletWrapperModule): greets the name entered in its form, handed from the action to the
 * rendering as render parameter.
 */
public class HelloPortlet extends GenericPortlet {

	/**
	 * Hand the entered name to the rendering
	 * @see javax.portlet.GenericPortlet#processAction(javax.portlet.ActionRequest, javax.portlet.ActionResponse)
	 */
	public void processAction(ActionRequest request, ActionResponse response) throws PortletException, IOException {
		String name = request.getParameter("name");

		if (name != null && name.trim().length() > 0) {
			response.setRenderParameter("name", name.trim());
		}
	}

	/**
	 * Show the greeting and the form
	 * @see javax.portlet.GenericPortlet#doView(javax.portlet.RenderRequest, javax.portlet.RenderResponse)
	 */
	protected void doView(RenderRequest request, RenderResponse response) throws PortletException, IOException {
		String name = request.getParameter("name");

		if (name == null) {
			name = getInitParameter("defaultName") != null ? getInitParameter("defaultName") : "World";
		}
		PortletURL action = response.createActionURL();

		response.setContentType("text/html");
		response.getWriter().print("<p class=\"hello\">Hello " + name.replace("&", "&amp;").replace("<", "&lt;") + "!</p><form method=\"post\" action=\""
				+ action + "\"><input name=\"name\"/><input type=\"submit\" value=\"OK\"/></form>");
	}
}
