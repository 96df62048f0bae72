/*
 * Serves as one module's context. Calls about datasources, parameters, URLs, imps, users and i18n
 * go to the portal of the current request, while resource, attribute, log and init-parameter calls
 * go to the servlet context given at construction. Besides the module id, type and servlet
 * context, the only state is a map of plugins created or registered here. String module parameters
 * fall back to the default in the module descriptor, and the boolean, int, rule, list and XML
 * accessors are built on that lookup.
 */
package com.elbedor.portalnode.module;

import com.elbedor.api.lib.auth.ElbedorUser;
import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.i18n.I18nString;
import com.elbedor.api.lib.i18n.Language;
import com.elbedor.api.lib.resolving.PropertyResolver;
import com.elbedor.api.lib.rule.RuleTree;
import com.elbedor.api.portalnode.event.EventBroker;
import com.elbedor.api.portalnode.imp.ElbedorImpInterface;
import com.elbedor.api.portalnode.imp.ImpException;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.api.portalnode.plugin.ElbedorPlugin;
import com.elbedor.api.portalnode.portlet.ElbedorPortlet;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.api.portalnode.templateengine.TemplateProcessor;
import com.elbedor.lib.parser.rule.DefaultRuleTree;
import com.elbedor.portalnode.formatter.FormatterManager;
import com.elbedor.portalnode.portal.ElbedorPortletURL;
import com.elbedor.portalnode.portal.ElbedorRenderResponse;
import com.elbedor.portalnode.portal.Portal;
import com.elbedor.portalnode.portal.PortalWrapper;
import com.elbedor.portalnode.portlet.PortletRequestContext;
import com.elbedor.portalnode.templateengine.TemplateManager;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import javax.portlet.PortletConfig;
import javax.portlet.PortletRequestDispatcher;
import javax.portlet.PortletResponse;
import javax.portlet.PortletURL;
import javax.servlet.ServletContext;

/**
 * The context of a module instance. Portal related calls go to the portal of the current request
 * ({@link Portal#getCurrentPortal()}), the PortletContext calls to the servlet context of the
 * module's portlet application.
 */
public class ElbedorPortletContextImpl implements ElbedorPortletContext {

	private String moduleId;

	private String moduleType;

	private ServletContext servletContext;

	/**
	 * Plugins by id, filled by createPlugin and registerPlugin. Registering an id a second time
	 * keeps only the latest plugin.
	 */
	private Map<String, ElbedorPlugin> plugins = new HashMap<String, ElbedorPlugin>();

	/**
	 * Create the context
	 * @param moduleId id of the module
	 * @param moduleType (full) type of the module
	 * @param servletContext servlet context of the portlet application
	 */
	public ElbedorPortletContextImpl(String moduleId, String moduleType, ServletContext servletContext) {
		this.moduleId = moduleId;
		this.moduleType = moduleType;
		this.servletContext = servletContext;
	}

	/**
	 * Looked up on every call and never stored, so each call uses whichever portal is current for
	 * the request.
	 */
	private Portal portal() {
		return Portal.getCurrentPortal();
	}

	public String getModuleId() {
		return moduleId;
	}

	public String getModuleType() {
		return moduleType;
	}

	/**
	 * The datasource named by the module parameter "datasource", else the default module datasource
	 * @see ElbedorPortletContext#getDatasource()
	 */
	public Datasource getDatasource() {
		String datasourceId = getStringModuleParameter("datasource");
		// A "datasource" parameter, whether set or defaulted, selects a named datasource; only
		// without one is the module's default datasource created.
		return datasourceId != null ? portal().createDatasource(datasourceId) : portal().createDefaultModuleDatasource(moduleId);
	}

	/**
	 * @see ElbedorPortletContext#getDatasource(String)
	 */
	public Datasource getDatasource(String datasourceId) {
		return portal().createDatasource(datasourceId);
	}

	public Language getLanguage() {
		return portal().getLanguage();
	}

	private PortletURL createURL(int type) {
		PortletResponse response = PortletRequestContext.getPortletResponse();
		// Only the portal's render responses carry the id of the box the module renders in; for
		// other responses the id stays null.
		String pboxId = response instanceof ElbedorRenderResponse ? ((ElbedorRenderResponse) response).getPBoxId() : null;
		ElbedorPortletURL url = new ElbedorPortletURL(type, moduleId, portal().getAbsoluteUrl(), pboxId);
		// A timestamp is appended to action URLs unless "elbedor.actionurls.appendtimestamp" says
		// otherwise; a missing parameter counts as true.
		url.setActionUrlAppendTimestamp(ObjectTransformer.getBoolean(getStringModuleParameter("elbedor.actionurls.appendtimestamp"), true));
		return url;
	}

	public PortletURL createActionURL() {
		return createURL(ElbedorPortletURL.ACTION);
	}

	public PortletURL createRenderURL() {
		return createURL(ElbedorPortletURL.RENDER);
	}

	public Properties getPortalProperties() {
		return PortalWrapper.getInstance().getPortalProperties();
	}

	public Object getPortalParameter(String key) {
		return PortalWrapper.getInstance().getPortalParameter(key);
	}

	/**
	 * @see ElbedorPortletContext#getModuleParameter(String)
	 */
	public ModuleParameter getModuleParameter(String name) {
		return portal().getModuleParameter(moduleId, name);
	}

	/**
	 * The value of the pnode parameter, else the default of the parameter description
	 * @see ElbedorPortletContext#getStringModuleParameter(String)
	 */
	public String getStringModuleParameter(String name) {
		// A parameter set on the module wins. Otherwise the module type's descriptor supplies the
		// default, and a missing descriptor or parameter description gives null.
		ModuleParameter parameter = portal().getModuleParameter(moduleId, name);
		if (parameter != null) {
			return parameter.getString();
		}
		ModuleDescriptor descriptor = portal().getModuleDescriptor(moduleType);
		ParameterDescriptor parameterDescriptor = descriptor != null ? descriptor.getParameterDescriptor(name) : null;
		return parameterDescriptor != null ? parameterDescriptor.getDefault() : null;
	}

	public boolean getBooleanModuleParameter(String name) {
		// A missing parameter gives false.
		return ObjectTransformer.getBoolean(getStringModuleParameter(name), false);
	}

	public int getIntegerModuleParameter(String name) {
		// A missing parameter gives 0.
		return ObjectTransformer.getInt(getStringModuleParameter(name), 0);
	}

	public void setModuleParameter(String name, Object value) {
		portal().setModuleParameter(moduleId, name, value);
	}

	/**
	 * @return a rule tree resolving "portal"
	 */
	public RuleTree createPortalRuleTree() {
		RuleTree ruleTree = new DefaultRuleTree();
		// Rules parsed with this tree resolve names under "portal" against the current portal.
		ruleTree.addResolver("portal", portal());
		return ruleTree;
	}

	public ElbedorImpInterface getImp(String impId) {
		try {
			// Failures to create the imp are logged and give null, so callers have to check the
			// result.
			return portal().getFormatterManager().getImp(impId, portal(), this);
		} catch (ImpException e) {
			NodeLogger.getNodeLogger(getClass()).error("could not create imp {" + impId + "}", e);
			return null;
		}
	}

	public ElbedorImpInterface getImp(Class impClass) {
		// Looks for an entry of the available imps whose value is the class's full name, and
		// creates the imp under that entry's key.
		for (Object entry : getAvailableImps().entrySet()) {
			Map.Entry imp = (Map.Entry) entry;
			if (impClass.getName().equals(imp.getValue())) {
				return getImp((String) imp.getKey());
			}
		}
		// If no entry names the class, the result is null.
		return null;
	}

	public TemplateProcessor getTemplateProcessor(ElbedorPortlet module, PortletConfig portletConfig) {
		return TemplateManager.getInstance().getTemplateProcessor(module, portletConfig);
	}

	public void returnTemplateProcessor(TemplateProcessor templateProcessor) {
		// Counterpart of getTemplateProcessor: gives the processor back to the template manager.
		TemplateManager.getInstance().returnTemplateProcessor(templateProcessor);
	}

	public void returnImp(ElbedorImpInterface imp) {
		// Counterpart of getImp: gives the imp back to the current portal's formatter manager.
		portal().getFormatterManager().returnImp(imp);
	}

	public Map getAvailableImps() {
		return portal().getFormatterManager().getAvailableImps();
	}

	public FormatterManager getFormatterManager() {
		return portal().getFormatterManager();
	}

	public PropertyResolver getPortalResolver() {
		return new PropertyResolver(portal());
	}

	public EventBroker getEventBroker() {
		return portal().getEventBroker();
	}

	public ElbedorUser getUser() {
		return portal().getUser();
	}

	public String getPLink(String linkId) {
		return portal().processVelocityPLinks(linkId);
	}

	public I18nString i18n(String key) {
		return portal().i18n(key);
	}

	public I18nString i18n(String key, String languageId) {
		return portal().i18n(key, languageId);
	}

	/**
	 * Create a plugin of this module and remember it under its id
	 * @see ElbedorPortletContext#createPlugin(String, String, PortletConfig)
	 */
	public ElbedorPlugin createPlugin(String pluginType, String pluginId, PortletConfig portletConfig) {
		ElbedorPlugin plugin = portal().createPlugin(pluginType);
		// A null plugin from the portal is returned as is and is not remembered.
		if (plugin != null) {
			// The plugin is attached to this module's portlet before it is stored; a plugin
			// already stored under the same id is replaced.
			plugin.setModule(portal().getPortlet(moduleId));
			plugins.put(pluginId, plugin);
		}
		return plugin;
	}

	/**
	 * @param pluginId plugin id
	 * @return plugin created through this context or null
	 */
	public ElbedorPlugin getPlugin(String pluginId) {
		return plugins.get(pluginId);
	}

	/**
	 * Register a plugin under an id
	 * @param pluginId plugin id
	 * @param plugin plugin
	 */
	public void registerPlugin(String pluginId, ElbedorPlugin plugin) {
		plugins.put(pluginId, plugin);
	}

	/**
	 * Remove a plugin
	 * @param pluginId plugin id
	 */
	public void unregisterPlugin(String pluginId) {
		plugins.remove(pluginId);
	}

	public String getServerInfo() {
		return servletContext.getServerInfo();
	}

	/**
	 * No request dispatchers are offered here; both dispatcher lookups give null.
	 */
	public PortletRequestDispatcher getRequestDispatcher(String path) {
		return null;
	}

	public PortletRequestDispatcher getNamedDispatcher(String name) {
		return null;
	}

	public InputStream getResourceAsStream(String path) {
		return servletContext.getResourceAsStream(path);
	}

	public int getMajorVersion() {
		// Reports version 2.0 of the portlet API through getMajorVersion and getMinorVersion.
		return 2;
	}

	public int getMinorVersion() {
		return 0;
	}

	public String getMimeType(String file) {
		return servletContext.getMimeType(file);
	}

	public String getRealPath(String path) {
		return servletContext.getRealPath(path);
	}

	public Set<String> getResourcePaths(String path) {
		return servletContext.getResourcePaths(path);
	}

	public URL getResource(String path) throws MalformedURLException {
		return servletContext.getResource(path);
	}

	public Object getAttribute(String name) {
		return servletContext.getAttribute(name);
	}

	public Enumeration<String> getAttributeNames() {
		return servletContext.getAttributeNames();
	}

	public String getInitParameter(String name) {
		return servletContext.getInitParameter(name);
	}

	public Enumeration<String> getInitParameterNames() {
		return servletContext.getInitParameterNames();
	}

	public void log(String msg) {
		servletContext.log(msg);
	}

	public void log(String message, Throwable throwable) {
		servletContext.log(message, throwable);
	}

	public void removeAttribute(String name) {
		servletContext.removeAttribute(name);
	}

	public void setAttribute(String name, Object object) {
		servletContext.setAttribute(name, object);
	}

	public String getPortletContextName() {
		return servletContext.getServletContextName();
	}

	public Enumeration<String> getContainerRuntimeOptions() {
		// No container runtime options are reported; the enumeration is always empty.
		return Collections.enumeration(Collections.<String> emptyList());
	}

	/**
	 * @see ElbedorPortletContext#getRuleModuleParameter(String)
	 */
	public com.elbedor.api.lib.rule.Rule getRuleModuleParameter(String name) {
		String rule = getStringModuleParameter(name);

		// Missing or blank rule text gives null without parsing.
		if (rule == null || rule.trim().length() == 0) {
			return null;
		}
		// Each call parses into a new rule tree that resolves "portal". Parse errors are logged
		// with the rule, parameter and module and give null.
		RuleTree ruleTree = createPortalRuleTree();

		try {
			ruleTree.parse(rule);
			return new com.elbedor.api.lib.rule.Rule(ruleTree);
		} catch (Exception e) {
			NodeLogger.getNodeLogger(getClass()).error("could not parse rule {" + rule + "} of parameter {" + name + "} of module {" + moduleId + "}", e);
			return null;
		}
	}

	/**
	 * @see ElbedorPortletContext#getListOfObjectsModuleParameter(String)
	 */
	public java.util.List getListOfObjectsModuleParameter(String name) {
		Object parameter = getModuleParameter(name);
		// A parameter whose value is a collection is returned as a new list, so changing the list
		// leaves the parameter as it was.
		Object value = parameter instanceof ModuleParameter ? ((ModuleParameter) parameter).getValue() : parameter;

		if (value instanceof java.util.Collection) {
			return new java.util.ArrayList((java.util.Collection) value);
		}
		String string = getStringModuleParameter(name);

		if (string == null) {
			return null;
		}
		java.util.List list = new java.util.ArrayList();

		// Otherwise the string value is split at commas, with parts trimmed and empty parts
		// dropped, e.g. "a, ,b" gives [a, b]; no value at all gives null.
		for (String part : string.split(",")) {
			if (part.trim().length() > 0) {
				list.add(part.trim());
			}
		}
		return list;
	}

	/**
	 * @see ElbedorPortletContext#getNodeModuleParameter(String)
	 */
	public org.w3c.dom.Node getNodeModuleParameter(String name) {
		String xml = getStringModuleParameter(name);

		// Missing or blank text gives null without parsing.
		if (xml == null || xml.trim().length() == 0) {
			return null;
		}
		try {
			javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();

			// With this feature set, a DOCTYPE declaration makes parsing fail; the error is caught
			// below and gives null, as any text that is not XML does.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// Only the root element of the parsed document is returned.
			return factory.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			NodeLogger.getNodeLogger(getClass()).error("parameter {" + name + "} of module {" + moduleId + "} is no XML", e);
			return null;
		}
	}

	/**
	 * @see ElbedorPortletContext#resolvePortalProperty(String)
	 */
	public Object resolvePortalProperty(String path) {
		try {
			// Any resolving error gives null, so null can mean either that the property is unset
			// or that it could not be resolved.
			return getPortalResolver().resolve(path);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @see ElbedorPortletContext#setLanguage(String)
	 */
	public void setLanguage(String language) {
		portal().setLanguage(language);
	}



	/**
	 * @see ElbedorPortletContext#getTemplateProcessor(com.elbedor.api.portalnode.portlet.ElbedorPortlet, PortletConfig, javax.portlet.RenderRequest, javax.portlet.RenderResponse)
	 */
	public com.elbedor.api.portalnode.templateengine.TemplateProcessor getTemplateProcessor(com.elbedor.api.portalnode.portlet.ElbedorPortlet module,
			PortletConfig portletConfig, javax.portlet.RenderRequest request, javax.portlet.RenderResponse response) {
		// Unlike the two-argument variant, this one also passes the render request and response to
		// the template manager.
		return com.elbedor.portalnode.templateengine.TemplateManager.getInstance().getTemplateProcessor(module, portletConfig, request, response);
	}

	/**
	 * @see ElbedorPortletContext#getModuleParameterMap()
	 */
	public Map getModuleParameterMap() {
		// The parameter map comes from the current portal for this module's id.
		return portal().getModuleParameterMap(moduleId);
	}
}
