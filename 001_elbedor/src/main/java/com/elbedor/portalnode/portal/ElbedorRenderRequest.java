package com.elbedor.portalnode.portal;

import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.portalnode.portlet.PortletApplication;
import java.util.Map;
import javax.portlet.PortalContext;
import javax.portlet.RenderRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * The render request of a module.
 */
public class ElbedorRenderRequest extends ElbedorPortletRequest implements RenderRequest {

	/**
	 * Create a render request
	 * @param windowID id of the module
	 * @param portletContext context of the module
	 * @param httpServletRequest HTTP request
	 * @param preferences preferences of the module
	 * @param privateParams render parameters of the module
	 * @param publicParams public render parameters
	 * @param portalContext portal context
	 * @param contextPath context path of the portlet application
	 * @param portletApplication portlet application
	 * @param moduleType module type
	 */
	public ElbedorRenderRequest(String windowID, ElbedorPortletContext portletContext, HttpServletRequest httpServletRequest,
			ElbedorPortletPreferences preferences, Map<String, String[]> privateParams, Map<String, String[]> publicParams, PortalContext portalContext,
			String contextPath, PortletApplication portletApplication, String moduleType) {
		super(windowID, portletContext, httpServletRequest, preferences, privateParams, publicParams, portalContext, contextPath, portletApplication,
				moduleType);
	}

	/**
	 * @see javax.portlet.RenderRequest#getETag()
	 */
	public String getETag() {
		return null;
	}
}
