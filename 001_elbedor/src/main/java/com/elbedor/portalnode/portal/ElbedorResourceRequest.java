package com.elbedor.portalnode.portal;

import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.portalnode.portlet.PortletApplication;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import javax.portlet.PortalContext;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceURL;
import javax.servlet.http.HttpServletRequest;

/**
 * The resource request of a module.
 */
public class ElbedorResourceRequest extends ElbedorPortletRequest implements ResourceRequest {

	private String resourceId;

	/**
	 * Create a resource request
	 * @param id id of the module
	 * @param portletContext context of the module
	 * @param httpServletRequest HTTP request
	 * @param preferences preferences
	 * @param publicParams public render parameters
	 * @param portalContext portal context
	 * @param contextPath context path of the portlet application
	 * @param portletApplication portlet application
	 * @param moduleType module type
	 * @param resourceId id of the requested resource
	 */
	public ElbedorResourceRequest(String id, ElbedorPortletContext portletContext, HttpServletRequest httpServletRequest,
			ElbedorPortletPreferences preferences, Map<String, String[]> publicParams, PortalContext portalContext, String contextPath,
			PortletApplication portletApplication, String moduleType, String resourceId) {
		super(id, portletContext, httpServletRequest, preferences, ElbedorPortletURL.getParameters(httpServletRequest, null), publicParams,
				portalContext, contextPath, portletApplication, moduleType);
		this.resourceId = resourceId;
	}

	/**
	 * @see javax.portlet.ResourceRequest#getETag()
	 */
	public String getETag() {
		return getHeader("If-None-Match");
	}

	/**
	 * @see javax.portlet.ResourceRequest#getResourceID()
	 */
	public String getResourceID() {
		return resourceId;
	}

	/**
	 * @see javax.portlet.ResourceRequest#getPrivateRenderParameterMap()
	 */
	public Map<String, String[]> getPrivateRenderParameterMap() {
		return getPrivateParameterMap();
	}

	/**
	 * @see javax.portlet.ResourceRequest#getCacheability()
	 */
	public String getCacheability() {
		return ResourceURL.PAGE;
	}

	/**
	 * @see javax.portlet.ClientDataRequest#getPortletInputStream()
	 */
	public InputStream getPortletInputStream() throws IOException {
		return getInputStream();
	}
}
