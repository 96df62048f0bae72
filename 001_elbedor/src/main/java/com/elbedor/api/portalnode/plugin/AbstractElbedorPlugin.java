package com.elbedor.api.portalnode.plugin;

import com.elbedor.api.lib.i18n.I18nString;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.lib.upload.FileUploadProvider;
import com.elbedor.api.portalnode.event.ActionEvent;
import com.elbedor.api.portalnode.event.EventBroker;
import com.elbedor.api.portalnode.event.NoEventsAllowedException;
import com.elbedor.api.portalnode.portlet.ElbedorPortlet;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.api.portalnode.templateengine.TemplateProcessor;
import com.elbedor.lib.i18n.I18nStringImpl;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.portlet.PortletRequestContext;
import com.elbedor.portalnode.templateengine.TemplateManager;

import java.io.File;
import java.io.IOException;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletConfig;
import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.portlet.ResourceServingPortlet;

/**
 * Base class of plugins: a part of a module with its own actions and rendering. Plugin events
 * are given to the module and distributed through the portal's event broker.
 */
public abstract class AbstractElbedorPlugin implements ElbedorPlugin, Portlet, ResourceServingPortlet, Resolvable {

	/**
	 * logger
	 */
	protected NodeLogger logger = NodeLogger.getNodeLogger(getClass());

	private String id;

	private ElbedorPortlet module;

	private String applicationName;

	private String pluginName;

	private PortletConfig portletConfig;

	private String sessionPrefix = "plugin." + System.identityHashCode(this) + ".";

	private FileUploadProvider fileUploadProvider;

	/**
	 * Create an instance (the id is set when the module registers the plugin)
	 */
	public AbstractElbedorPlugin() {
	}

	/**
	 * @return id of the plugin in its module
	 */
	public String getId() {
		return id;
	}

	/**
	 * Set the id of the plugin
	 * @param id id
	 */
	public void setId(String id) {
		this.id = id;
		initSessionPropertyNames();
	}

	public ElbedorPortlet getModule() {
		return module;
	}

	public void setModule(ElbedorPortlet module) {
		this.module = module;
		initSessionPropertyNames();
	}

	public String getFullPluginName() {
		return applicationName + "/" + pluginName;
	}

	public void setPluginName(String applicationName, String pluginName) {
		this.applicationName = applicationName;
		this.pluginName = pluginName;
	}

	/**
	 * @return name of the plugin instance: module id and plugin id
	 */
	public String getPortletName() {
		return (module != null ? module.getModuleId() : "") + "." + id;
	}

	/**
	 * @return context of the module
	 */
	public ElbedorPortletContext getElbedorPortletContext() {
		return module != null ? module.getElbedorPortletContext() : null;
	}

	/**
	 * @return the portal's event broker
	 */
	public EventBroker getEventBroker() {
		ElbedorPortletContext context = getElbedorPortletContext();

		return context != null ? context.getEventBroker() : null;
	}

	/**
	 * Compute the names under which the plugin keeps properties in the session
	 */
	protected void initSessionPropertyNames() {
		sessionPrefix = "plugin." + (module != null ? module.getModuleId() : "") + "." + (id != null ? id : String.valueOf(System.identityHashCode(this))) + ".";
	}

	/**
	 * @param propertyName property
	 * @return name of the property in the session
	 */
	protected String getSessionPropertyName(String propertyName) {
		return sessionPrefix + propertyName;
	}

	/**
	 * @see javax.portlet.Portlet#init(javax.portlet.PortletConfig)
	 */
	public void init(PortletConfig config) throws PortletException {
		this.portletConfig = config;
	}

	/**
	 * @return config of the plugin's module
	 */
	public PortletConfig getPortletConfig() {
		return portletConfig != null ? portletConfig : (module != null ? module.getPortletConfig() : null);
	}

	/**
	 * @see javax.portlet.Portlet#destroy()
	 */
	public void destroy() {
	}

	/**
	 * Nothing to do in the base class
	 * @see javax.portlet.Portlet#processAction(javax.portlet.ActionRequest, javax.portlet.ActionResponse)
	 */
	public void processAction(ActionRequest request, ActionResponse response) throws PortletException, IOException {
	}

	/**
	 * @see javax.portlet.ResourceServingPortlet#serveResource(javax.portlet.ResourceRequest, javax.portlet.ResourceResponse)
	 */
	public void serveResource(ResourceRequest request, ResourceResponse response) throws PortletException, IOException {
		throw new PortletException("plugin {" + getPortletName() + "} does not serve resources");
	}

	/**
	 * Give a plugin event to the module (onPluginEvent) and distribute it to the listeners of
	 * "portal.modules.&lt;module id&gt;.plugins.&lt;plugin id&gt;"
	 * @param event event
	 */
	public void triggerPluginEvent(ActionEvent event) {
		PortletRequest request = PortletRequestContext.getPortletRequest();

		if (module instanceof com.elbedor.api.portalnode.portlet.AbstractElbedorPortlet && request != null && PortletRequestContext.getPortletResponse() != null) {
			((com.elbedor.api.portalnode.portlet.AbstractElbedorPortlet) module).onPluginEvent(new com.elbedor.api.portalnode.event.ModuleEventRequest(request, event),
					new com.elbedor.api.portalnode.event.ModuleEventResponse(PortletRequestContext.getPortletResponse()));
		}
		EventBroker broker = getEventBroker();

		if (broker == null) {
			return;
		}
		try {
			broker.distributeEvent(event, "portal.modules." + (module != null ? module.getModuleId() : "") + ".plugins." + id);
		} catch (NoEventsAllowedException e) {
			logwarn("event " + event.getActionCommand() + " of plugin " + getPortletName() + " not allowed now");
		}
	}

	/**
	 * @param key dictionary key
	 * @return translated string
	 */
	public I18nString i18n(String key) {
		ElbedorPortletContext context = getElbedorPortletContext();

		return context != null ? context.i18n(key) : new I18nStringImpl(key, null);
	}

	/**
	 * @return provider of the files and fields of the current multipart action request
	 */
	public FileUploadProvider getFileUploadProvider() {
		PortletRequest request = PortletRequestContext.getPortletRequest();

		String attributeName = getSessionPropertyName("fileUploadProvider");
		FileUploadProvider provider = request != null ? (FileUploadProvider) request.getAttribute(attributeName) : null;

		if (provider == null && request instanceof ActionRequest) {
			provider = new PortletFileUploadProvider((ActionRequest) request, PortletFileUploadProvider.DEFAULT_MAX_FILESIZE,
					new File(System.getProperty("java.io.tmpdir"), "elbedor-uploads"));
			request.setAttribute(attributeName, provider);
		}
		return provider;
	}

	/**
	 * Release the provider of the current request
	 */
	public void returnFileUploadProvider() {
		PortletRequest request = PortletRequestContext.getPortletRequest();

		if (request != null) {
			request.removeAttribute(getSessionPropertyName("fileUploadProvider"));
		}
		fileUploadProvider = null;
	}

	/**
	 * @param request render request (may be null)
	 * @param response render response (may be null)
	 * @return template processor of the module
	 */
	public TemplateProcessor getTemplateProcessor(RenderRequest request, RenderResponse response) {
		return TemplateManager.getInstance().getTemplateProcessor(module, getPortletConfig(), request, response);
	}

	/**
	 * @param templateProcessor template processor no longer used
	 */
	public void returnTemplateProcessor(TemplateProcessor templateProcessor) {
	}

	public void logdebug(String message) {
		if (logger.isDebugEnabled()) {
			logger.debug(getPortletName() + ": " + message);
		}
	}

	public void logwarn(String message) {
		logger.warn(getPortletName() + ": " + message);
	}

	public void logerror(String message) {
		logger.error(getPortletName() + ": " + message);
	}

	public void logError(String message, Throwable t) {
		logger.error(getPortletName() + ": " + message, t);
	}

	public void logFatal(String message, Throwable t) {
		logger.fatal(getPortletName() + ": " + message, t);
	}

	/**
	 * Properties: id, module
	 * @see com.elbedor.api.lib.resolving.Resolvable#getProperty(java.lang.String)
	 */
	public Object getProperty(String key) {
		if ("id".equals(key)) {
			return id;
		} else if ("module".equals(key)) {
			return module;
		}
		return null;
	}

	public Object get(String key) {
		return getProperty(key);
	}

	public boolean canResolve() {
		return true;
	}
}
