package com.elbedor.portalnode.portal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import javax.portlet.ActionRequest;
import javax.portlet.PortletRequest;

/**
 * The action request of a module: the module's request with the action parameters.
 */
public class ElbedorActionRequest extends ElbedorPortletRequest implements ActionRequest {

	private String method;

	/**
	 * Create an action request
	 * @param request current request of the module (an {@link ElbedorPortletRequest})
	 * @param parameters action parameters
	 * @param method HTTP method
	 */
	public ElbedorActionRequest(PortletRequest request, Map<String, String[]> parameters, String method) {
		super((ElbedorPortletRequest) request, parameters);
		this.method = method;
	}

	/**
	 * @see javax.servlet.http.HttpServletRequestWrapper#getMethod()
	 */
	public String getMethod() {
		return method;
	}

	/**
	 * @see javax.portlet.ClientDataRequest#getPortletInputStream()
	 */
	public InputStream getPortletInputStream() throws IOException {
		return getInputStream();
	}
}
