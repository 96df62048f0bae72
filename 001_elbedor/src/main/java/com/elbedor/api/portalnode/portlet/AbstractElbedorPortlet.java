package com.elbedor.api.portalnode.portlet;

import com.elbedor.api.portalnode.event.ActionEvent;
import com.elbedor.api.portalnode.event.EventHandler;
import com.elbedor.api.portalnode.plugin.ElbedorPlugin;
import com.elbedor.api.portalnode.templateengine.TemplateProcessor;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.portalnode.module.ElbedorPortletContextImpl;
import com.elbedor.portalnode.portal.ElbedorRenderResponse;
import com.elbedor.portalnode.portal.Portal;
import com.elbedor.portalnode.templateengine.TemplateManager;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.PortletRequest;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.portlet.WindowState;

/**
 * Base class of the portal's own modules. Dispatches rendering by portlet mode to
 * {@link #doView(RenderRequest, RenderResponse)}, {@link #doEdit(RenderRequest, RenderResponse)},
 * {@link #doHelp(RenderRequest, RenderResponse)} and {@link #doFull(RenderRequest, RenderResponse)} and calls the hooks {@link #onSessionCreate()} and
 * {@link #onChanged()} when the portal distributes the matching events.
 */
public abstract class AbstractElbedorPortlet implements ElbedorPortlet, EventHandler {

	/**
	 * logger
	 */
	protected NodeLogger logger = NodeLogger.getNodeLogger(getClass());

	private String moduleId;

	private String applicationName;

	private String moduleType;

	private PortletConfig portletConfig;

	private PortletRequest portletRequest;

	private Map<String, ElbedorPlugin> plugins = new HashMap<String, ElbedorPlugin>();

	/**
	 * Create the module instance
	 * @param moduleId id of the instance
	 * @throws PortletException
	 */
	public AbstractElbedorPortlet(String moduleId) throws PortletException {
		this.moduleId = moduleId;
	}

	/**
	 * Initialize the module with its config. Calls {@link #onLoad()} and {@link #onChanged()} when
	 * called within the request cycle of a portal, else they are called by {@link #ensureLoaded()}
	 * before the module's first request.
	 * @see javax.portlet.Portlet#init(javax.portlet.PortletConfig)
	 */
	public void init(PortletConfig config) throws PortletException {
		this.portletConfig = config;
		try {
			com.elbedor.portalnode.portal.Portal.getCurrentPortal();
		} catch (IllegalStateException e) {
			return;
		}
		ensureLoaded();
	}

	/**
	 * whether onLoad and onChanged were called
	 */
	private boolean loaded;

	/**
	 * Call {@link #onLoad()} and {@link #onChanged()} once (the portal calls this before each
	 * request of the module)
	 */
	public void ensureLoaded() {
		if (!loaded) {
			loaded = true;
			onLoad();
			onChanged();
		}
	}

	/**
	 * @see javax.portlet.Portlet#destroy()
	 */
	public void destroy() {
	}

	/**
	 * @see ElbedorPortlet#getModuleId()
	 */
	public String getModuleId() {
		return moduleId;
	}

	/**
	 * @see ElbedorPortlet#getModuleType()
	 */
	public String getModuleType() {
		return moduleType;
	}

	/**
	 * @see ElbedorPortlet#getFullModuleType()
	 */
	public String getFullModuleType() {
		return applicationName + "/" + moduleType;
	}

	/**
	 * @see ElbedorPortlet#setModuleType(String, String)
	 */
	public void setModuleType(String applicationName, String moduleType) {
		this.applicationName = applicationName;
		this.moduleType = moduleType;
	}

	/**
	 * @see ElbedorPortlet#getPortletConfig()
	 */
	public PortletConfig getPortletConfig() {
		return portletConfig;
	}

	/**
	 * @see ElbedorPortlet#getPortletContext()
	 */
	public PortletContext getPortletContext() {
		return portletConfig != null ? portletConfig.getPortletContext() : null;
	}

	/**
	 * @see ElbedorPortlet#getElbedorPortletContext()
	 */
	public ElbedorPortletContext getElbedorPortletContext() {
		PortletContext context = getPortletContext();
		return context instanceof ElbedorPortletContext ? (ElbedorPortletContext) context : null;
	}

	/**
	 * @see ElbedorPortlet#getPortletRequest()
	 */
	public PortletRequest getPortletRequest() {
		return portletRequest;
	}

	/**
	 * @see ElbedorPortlet#setRequest(PortletRequest)
	 */
	public void setRequest(PortletRequest request) {
		this.portletRequest = request;
	}

	/**
	 * Get a plugin registered with this module or created through its context
	 * @see ElbedorPortlet#getPlugin(String)
	 */
	public ElbedorPlugin getPlugin(String pluginId) {
		ElbedorPlugin plugin = plugins.get(pluginId);
		PortletContext context = getPortletContext();
		return plugin == null && context instanceof ElbedorPortletContextImpl ? ((ElbedorPortletContextImpl) context).getPlugin(pluginId) : plugin;
	}

	/**
	 * @see ElbedorPortlet#registerPlugin(String, ElbedorPlugin)
	 */
	public void registerPlugin(String pluginId, ElbedorPlugin plugin) {
		plugins.put(pluginId, plugin);
		plugin.setModule(this);
		if (plugin instanceof com.elbedor.api.portalnode.plugin.AbstractElbedorPlugin) {
			com.elbedor.api.portalnode.plugin.AbstractElbedorPlugin abstractPlugin = (com.elbedor.api.portalnode.plugin.AbstractElbedorPlugin) plugin;

			abstractPlugin.setId(pluginId);
			try {
				abstractPlugin.init(getPortletConfig());
			} catch (PortletException e) {
				logger.error("could not initialize plugin {" + pluginId + "} of module {" + moduleId + "}", e);
			}
		}
	}

	/**
	 * Let a listener receive the events of a plugin: its method (with the parameters
	 * EventRequest and EventResponse) is called for each event of the plugin. A plugin
	 * delivers its events to the onPluginEvent method of its own module in any case.
	 * @param pluginId plugin id
	 * @param listener listener
	 * @param methodName name of the listener's method
	 */
	public void addPluginListener(String pluginId, final Object listener, String methodName) {
		if (listener == this && "onPluginEvent".equals(methodName)) {
			return;
		}
		final java.lang.reflect.Method method;

		try {
			method = listener.getClass().getMethod(methodName, com.elbedor.api.portalnode.event.EventRequest.class,
					com.elbedor.api.portalnode.event.EventResponse.class);
		} catch (NoSuchMethodException e) {
			logger.error("listener of plugin {" + pluginId + "} of module {" + moduleId + "} has no method {" + methodName + "}", e);
			return;
		}
		getElbedorPortletContext().getEventBroker().addListener(new EventHandler() {
			public void handleEvent(com.elbedor.api.portalnode.event.ActionEvent e) {
				javax.portlet.PortletRequest request = com.elbedor.portalnode.portlet.PortletRequestContext.getPortletRequest();

				try {
					method.invoke(listener, new com.elbedor.api.portalnode.event.ModuleEventRequest(request, e),
							new com.elbedor.api.portalnode.event.ModuleEventResponse(com.elbedor.portalnode.portlet.PortletRequestContext.getPortletResponse()));
				} catch (Exception ex) {
					logger.error("error while delivering event {" + e.getActionCommand() + "} to a plugin listener", ex);
				}
			}
		}, "portal.modules." + moduleId + ".plugins." + pluginId);
	}

	/**
	 * @return resolver of the portal's properties
	 */
	public com.elbedor.api.lib.resolving.PropertyResolver getPortalPropertyResolver() {
		return getElbedorPortletContext().getPortalResolver();
	}

	/**
	 * @see ElbedorPortlet#unregisterPlugin(String)
	 */
	public void unregisterPlugin(String pluginId) {
		plugins.remove(pluginId);
	}

	/**
	 * @see ElbedorPortlet#getDatasource(String)
	 */
	public Datasource getDatasource(String datasourceId) {
		return Portal.getCurrentPortal().createDatasource(datasourceId);
	}

	/**
	 * Render a plugin that is a portlet into a buffer
	 * @see ElbedorPortlet#renderPlugin(String, RenderRequest, RenderResponse)
	 */
	public String renderPlugin(String pluginId, RenderRequest request, RenderResponse response) {
		ElbedorPlugin plugin = getPlugin(pluginId);
		if (!(plugin instanceof javax.portlet.Portlet) || !(response instanceof ElbedorRenderResponse)) {
			return null;
		}
		ElbedorRenderResponse buffer = ((ElbedorRenderResponse) response).createPluginResponse(pluginId);
		com.elbedor.portalnode.portal.Portal portal = com.elbedor.portalnode.portlet.PortletRequestContext.getPortal();
		try {
			// while the plugin renders, the URLs it creates address the plugin
			com.elbedor.portalnode.portlet.PortletRequestContext.set(portal, request, buffer, this);
			((javax.portlet.Portlet) plugin).render(request, buffer);
			return buffer.getOutput();
		} catch (Exception e) {
			logger.error("Error while rendering plugin {" + pluginId + "} of module {" + moduleId + "}", e);
			return null;
		} finally {
			com.elbedor.portalnode.portlet.PortletRequestContext.set(portal, request, response, this);
		}
	}

	/**
	 * Get a template processor for rendering the module's templates
	 * @param request render request
	 * @param response render response
	 * @return template processor
	 */
	public TemplateProcessor getTemplateProcessor(RenderRequest request, RenderResponse response) {
		return TemplateManager.getInstance().getTemplateProcessor(this, getPortletConfig(), request, response);
	}

	/**
	 * Render the module: minimized modules render nothing, otherwise the portlet mode decides.
	 * @see javax.portlet.Portlet#render(javax.portlet.RenderRequest, javax.portlet.RenderResponse)
	 */
	public void render(RenderRequest request, RenderResponse response) throws PortletException, IOException {
		if (WindowState.MINIMIZED.equals(request.getWindowState())) {
			return;
		}
		PortletMode mode = request.getPortletMode();
		if (PortletMode.EDIT.equals(mode)) {
			doEdit(request, response);
		} else if (PortletMode.HELP.equals(mode)) {
			doHelp(request, response);
		} else if (ElbedorPortletMode.FULL.equals(mode)) {
			doFull(request, response);
		} else {
			doView(request, response);
		}
	}

	/**
	 * Render in view mode
	 * @param request render request
	 * @param response render response
	 * @throws PortletException
	 * @throws IOException
	 */
	protected void doView(RenderRequest request, RenderResponse response) throws PortletException, IOException {
		throw new PortletException("doView not implemented by module " + moduleId);
	}

	/**
	 * Render in full mode (the module alone, e.g. its binary output); the default renders the view mode
	 * @param request render request
	 * @param response render response
	 * @throws PortletException
	 * @throws IOException
	 */
	protected void doFull(RenderRequest request, RenderResponse response) throws PortletException, IOException {
		doView(request, response);
	}

	/**
	 * Render in edit mode
	 * @param request render request
	 * @param response render response
	 * @throws PortletException
	 * @throws IOException
	 */
	protected void doEdit(RenderRequest request, RenderResponse response) throws PortletException, IOException {
		throw new PortletException("doEdit not implemented by module " + moduleId);
	}

	/**
	 * Render in help mode
	 * @param request render request
	 * @param response render response
	 * @throws PortletException
	 * @throws IOException
	 */
	protected void doHelp(RenderRequest request, RenderResponse response) throws PortletException, IOException {
		throw new PortletException("doHelp not implemented by module " + moduleId);
	}

	/**
	 * @see javax.portlet.Portlet#processAction(javax.portlet.ActionRequest, javax.portlet.ActionResponse)
	 */
	public void processAction(ActionRequest request, ActionResponse response) throws PortletException, IOException {
		throw new PortletException("processAction not implemented by module " + moduleId);
	}

	/**
	 * @see ElbedorPortlet#afterProcessAction(ActionRequest, ActionResponse)
	 */
	public void afterProcessAction(ActionRequest request, ActionResponse response) throws PortletException, IOException {
	}

	/**
	 * Let the plugin process the action, if the plugin is a portlet
	 * @see ElbedorPortlet#processPluginAction(String, ActionRequest, ActionResponse)
	 */
	public void processPluginAction(String pluginId, ActionRequest request, ActionResponse response) throws PortletException, IOException {
		ElbedorPlugin plugin = getPlugin(pluginId);
		if (plugin instanceof javax.portlet.Portlet) {
			((javax.portlet.Portlet) plugin).processAction(request, response);
		} else {
			throw new PortletException("plugin {" + pluginId + "} of module {" + moduleId + "} cannot process actions");
		}
	}

	/**
	 * @see ElbedorPortlet#afterProcessPluginAction(String, ActionRequest, ActionResponse)
	 */
	public void afterProcessPluginAction(String pluginId, ActionRequest request, ActionResponse response) {
	}

	/**
	 * Serve the web resource of the module's portlet application named by the resource id
	 * (resources below WEB-INF and META-INF are not served)
	 * @see javax.portlet.ResourceServingPortlet#serveResource(javax.portlet.ResourceRequest, javax.portlet.ResourceResponse)
	 */
	public void serveResource(ResourceRequest request, ResourceResponse response) throws PortletException, IOException {
		String path = request.getResourceID();
		String normalized;
		try {
			normalized = path != null ? new java.net.URI(null, null, path.startsWith("/") ? path : "/" + path, null).normalize().getPath() : null;
		} catch (java.net.URISyntaxException e) {
			normalized = null;
		}
		if (normalized == null || normalized.toUpperCase().startsWith("/WEB-INF") || normalized.toUpperCase().startsWith("/META-INF")
				|| normalized.contains("..")) {
			throw new PortletException("module " + moduleId + " does not serve resource {" + path + "}");
		}
		PortletContext context = getPortletContext();
		try (java.io.InputStream in = context.getResourceAsStream(normalized)) {
			if (in == null) {
				throw new PortletException("resource {" + normalized + "} not found for module " + moduleId);
			}
			String mimeType = context.getMimeType(normalized);
			response.setContentType(mimeType != null ? mimeType : "application/octet-stream");
			in.transferTo(response.getPortletOutputStream());
			response.flushBuffer();
		}
	}

	/**
	 * @see ElbedorPortlet#reloadModule()
	 */
	public void reloadModule() {
		onChanged();
	}

	/**
	 * Calls {@link #onSessionCreate()} on event "onSessionCreate", {@link #onChanged()} on
	 * "onParameterChange" and "onTemplateChange", {@link #onPrepareRender()} on "onPrepareRender" and
	 * {@link #handlePortalEvent(com.elbedor.api.portalnode.event.EventRequest, com.elbedor.api.portalnode.event.EventResponse)} on any other event.
	 * @see EventHandler#handleEvent(ActionEvent)
	 */
	public void handleEvent(ActionEvent e) {
		String command = e.getActionCommand();
		if ("onSessionCreate".equals(command)) {
			onSessionCreate();
		} else if ("onParameterChange".equals(command) || "onTemplateChange".equals(command)) {
			onChanged();
		} else if ("onPrepareRender".equals(command)) {
			onPrepareRender();
		} else if (com.elbedor.portalnode.portlet.PortletRequestContext.getPortletRequest() != null) {
			// any other event (e.g. of another module, through a reaction of this module's pnode):
			// the event's parameters are request parameters, the session is this module's
			handlePortalEvent(new com.elbedor.api.portalnode.event.ModuleEventRequest(com.elbedor.portalnode.portlet.PortletRequestContext.getPortletRequest(), e) {
				public String getParameter(String name) {
					Object value = e.getParameter(name);
					return value != null ? value.toString() : super.getParameter(name);
				}

				public javax.portlet.PortletSession getPortletSession() {
					return Portal.getCurrentPortal().getPortletSession(true, AbstractElbedorPortlet.this);
				}
			}, new com.elbedor.api.portalnode.event.ModuleEventResponse(com.elbedor.portalnode.portlet.PortletRequestContext.getPortletResponse()));
		}
	}

	/**
	 * Hook: the portal is about to render the page
	 */
	protected void onPrepareRender() {
	}

	/**
	 * Hook: a new session was created
	 */
	protected void onSessionCreate() {
	}

	/**
	 * Hook: the module was initialized or its parameters changed
	 */
	protected void onChanged() {
	}

	/**
	 * Hook: the module was loaded (called by {@link #init(PortletConfig)} before {@link #onChanged()})
	 */
	protected void onLoad() {
	}

	/**
	 * @see ElbedorPortlet#i18n(String)
	 */
	public com.elbedor.api.lib.i18n.I18nString i18n(String key) {
		return getElbedorPortletContext().i18n(key);
	}

	/**
	 * @param impId id of the imp
	 * @return the imp or null
	 */
	public com.elbedor.api.portalnode.imp.ElbedorImpInterface getImp(String impId) {
		return getElbedorPortletContext().getImp(impId);
	}

	/**
	 * @param templateProcessor template processor no longer used
	 */
	public void returnTemplateProcessor(TemplateProcessor templateProcessor) {
		TemplateManager.getInstance().returnTemplateProcessor(templateProcessor);
	}

	/**
	 * Distribute an event of this module to the listeners of "portal.modules.&lt;module id&gt;"
	 * @param request current request
	 * @param event event
	 */
	public void triggerEvent(javax.portlet.PortletRequest request, com.elbedor.api.portalnode.event.ActionEvent event) {
		ElbedorPortletContext context = getElbedorPortletContext();

		if (context == null || context.getEventBroker() == null) {
			return;
		}
		try {
			context.getEventBroker().distributeEvent(event, "portal.modules." + moduleId);
		} catch (com.elbedor.api.portalnode.event.NoEventsAllowedException e) {
			logger.warn("event {" + event.getActionCommand() + "} of module {" + moduleId + "} is not allowed now");
		}
	}

	/**
	 * A property of the module (none in the base class)
	 * @param key name of the property
	 * @return value or null
	 */
	public Object getProperty(String key) {
		return null;
	}

	/**
	 * Hook: a plugin of the module triggered an event
	 * @param eventRequest request with the event
	 * @param eventResponse response
	 */
	public void onPluginEvent(com.elbedor.api.portalnode.event.EventRequest eventRequest, com.elbedor.api.portalnode.event.EventResponse eventResponse) {
	}

	/**
	 * Hook: an event of the portal was delivered to the module
	 * @param request request with the event
	 * @param response response
	 */
	protected void handlePortalEvent(com.elbedor.api.portalnode.event.EventRequest request, com.elbedor.api.portalnode.event.EventResponse response) {
	}
}
