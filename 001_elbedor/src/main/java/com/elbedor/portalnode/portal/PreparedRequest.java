package com.elbedor.portalnode.portal;

import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.urlmapping.URLMappingConfiguration;
import java.util.List;
import java.util.Map;
import javax.portlet.PortletMode;
import javax.portlet.WindowState;
import javax.servlet.http.HttpServletRequest;

/**
 * The parsed view of one portal request: which module is addressed for action, render or
 * resource, portal actions, pbox, portal page, portlet mode and window state and the parameters
 * for the module. When URL mappings are active, the path info of the request is converted into
 * parameters through the {@link URLMappingConfiguration} first.
 */
public class PreparedRequest {

	private HttpServletRequest request;

	private Map<String, String[]> mappedParameters;

	private Map<String, String[]> requestParameters;

	private String actionModuleId;

	private String renderModuleId;

	private String resourceModuleId;

	private String resourceId;

	private String portalActionHandlerId;

	private String pboxId;

	private String portalPage;

	private String pluginId;

	private PortletMode portletMode;

	private WindowState windowState;

	private List<String> removedPublicRenderParams;

	/**
	 * Parse the request
	 * @param request HTTP request
	 */
	public PreparedRequest(HttpServletRequest request) {
		this.request = request;
		BeautifulURLProvider urlProvider = PortalWrapper.getInstance();
		if (urlProvider != null && urlProvider.isUrlMappings() && urlProvider.getUrlMappingConfiguration() != null && request.getPathInfo() != null
				&& request.getPathInfo().length() > 1) {
			// the mappings take the path info still URL-encoded, as they generate it (without path parameters)
			mappedParameters = urlProvider.getUrlMappingConfiguration().convert(
					request.getRequestURI().substring(request.getContextPath().length() + request.getServletPath().length()).replaceAll(";[^/]*", ""));
			if (NodeLogger.getLogger(getClass()).isDebugEnabled()) {
				NodeLogger.getLogger(getClass()).debug("path {" + request.getPathInfo() + "} mapped to " + mappedParameters);
			}
		}
		requestParameters = ElbedorPortletURL.getParameters(request, mappedParameters);
		actionModuleId = ElbedorPortletURL.getActionModuleId(request, mappedParameters);
		renderModuleId = stripPlugin(ElbedorPortletURL.getRenderModuleId(request, mappedParameters));
		resourceModuleId = stripPlugin(ElbedorPortletURL.getResourceModuleId(request, mappedParameters));
		resourceId = ElbedorPortletURL.getResourceId(request, mappedParameters);
		portalActionHandlerId = ElbedorPortletURL.getPortalActionHandlerId(request, mappedParameters);
		pboxId = ElbedorPortletURL.getPBoxId(request, mappedParameters);
		portalPage = ElbedorPortletURL.getPortalPage(request, mappedParameters);
		portletMode = ElbedorPortletURL.getPortletMode(request, mappedParameters);
		windowState = ElbedorPortletURL.getWindowState(request, mappedParameters);
		removedPublicRenderParams = ElbedorPortletURL.getRemovedPublicRenderParams(request, mappedParameters);
		String moduleWithPlugin = actionModuleId != null ? actionModuleId : ElbedorPortletURL.getResourceModuleId(request, mappedParameters);
		if (moduleWithPlugin != null && moduleWithPlugin.indexOf('.') >= 0) {
			pluginId = moduleWithPlugin.substring(moduleWithPlugin.indexOf('.') + 1);
		}
	}

	private static String stripPlugin(String moduleId) {
		return moduleId != null && moduleId.indexOf('.') >= 0 ? moduleId.substring(0, moduleId.indexOf('.')) : moduleId;
	}

	/**
	 * @return the HTTP request
	 */
	public HttpServletRequest getServletRequest() {
		return request;
	}

	/**
	 * @return parameters for the addressed module (without portal parameters)
	 */
	public Map<String, String[]> getRequestParameters() {
		return requestParameters;
	}

	/**
	 * @return id of the module an action is sent to (may contain ".&lt;pluginid&gt;")
	 */
	public String getActionModuleId() {
		return actionModuleId;
	}

	/**
	 * @return id of the module to render
	 */
	public String getRenderModuleId() {
		return renderModuleId;
	}

	/**
	 * @return id of the module serving a resource
	 */
	public String getResourceModuleId() {
		return resourceModuleId;
	}

	/**
	 * @return id of the requested resource
	 */
	public String getResourceId() {
		return resourceId;
	}

	/**
	 * @return id of the addressed plugin
	 */
	public String getPluginId() {
		return pluginId;
	}

	/**
	 * @return id of the module addressed by action, render or resource request
	 */
	public String getAffectedModuleId() {
		if (actionModuleId != null) {
			return stripPlugin(actionModuleId);
		}
		return renderModuleId != null ? renderModuleId : resourceModuleId;
	}

	/**
	 * @return id of the portal action
	 */
	public String getPortalActionHandlerId() {
		return portalActionHandlerId;
	}

	/**
	 * @return id of the pbox (or position)
	 */
	public String getPboxId() {
		return pboxId;
	}

	/**
	 * @return id of the portal page
	 */
	public String getPortalPage() {
		return portalPage;
	}

	/**
	 * @return requested portlet mode or null
	 */
	public PortletMode getPortletMode() {
		return portletMode;
	}

	/**
	 * @param portletMode portlet mode
	 */
	public void setPortletMode(PortletMode portletMode) {
		this.portletMode = portletMode;
	}

	/**
	 * @return requested window state or null
	 */
	public WindowState getWindowState() {
		return windowState;
	}

	/**
	 * @param windowState window state
	 */
	public void setWindowState(WindowState windowState) {
		this.windowState = windowState;
	}

	/**
	 * @return the removed public render parameters
	 */
	public List<String> getRemovedPublicRenderParams() {
		return removedPublicRenderParams;
	}

	/**
	 * @return true when the module writes binary output
	 */
	public boolean isBinaryWindowState() {
		return ElbedorWindowState.BINARY.equals(windowState);
	}

	/**
	 * @return true for resource requests
	 */
	public boolean isResourceRequest() {
		return resourceModuleId != null;
	}
}
