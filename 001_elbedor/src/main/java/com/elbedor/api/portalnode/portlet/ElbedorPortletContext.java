package com.elbedor.api.portalnode.portlet;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.i18n.I18nString;
import com.elbedor.api.lib.i18n.Language;
import com.elbedor.api.lib.resolving.PropertyResolver;
import com.elbedor.api.lib.rule.RuleTree;
import com.elbedor.api.portalnode.event.EventBroker;
import com.elbedor.api.portalnode.imp.ElbedorImpInterface;
import com.elbedor.api.portalnode.imp.ImpException;
import com.elbedor.api.portalnode.plugin.ElbedorPlugin;
import com.elbedor.portalnode.formatter.FormatterManager;
import java.util.Map;
import java.util.Properties;
import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.portlet.PortletURL;

/**
 * The context of one module instance: its parameters, datasource, imps, language and the
 * URLs pointing to it.
 */
public interface ElbedorPortletContext extends PortletContext {

	/**
	 * @return id of the module instance
	 */
	String getModuleId();

	/**
	 * @return type of the module
	 */
	String getModuleType();

	/**
	 * @return the default datasource of the module
	 */
	Datasource getDatasource();

	/**
	 * Get a datasource of the portal by its id
	 * @param datasourceId id of the datasource
	 * @return datasource or null
	 */
	Datasource getDatasource(String datasourceId);

	/**
	 * @return current language
	 */
	Language getLanguage();

	/**
	 * @return action URL pointing to this module
	 */
	PortletURL createActionURL();

	/**
	 * @return render URL pointing to this module
	 */
	PortletURL createRenderURL();

	/**
	 * @return portal properties
	 */
	Properties getPortalProperties();

	/**
	 * Get a portal parameter
	 * @param key parameter name
	 * @return value or null
	 */
	Object getPortalParameter(String key);

	/**
	 * Get a module parameter
	 * @param name parameter name
	 * @return parameter or null
	 */
	com.elbedor.portalnode.module.ModuleParameter getModuleParameter(String name);

	/**
	 * Get a module parameter as string
	 * @param name parameter name
	 * @return value or null
	 */
	String getStringModuleParameter(String name);

	/**
	 * Get a module parameter as boolean
	 * @param name parameter name
	 * @return value (false if not set)
	 */
	boolean getBooleanModuleParameter(String name);

	/**
	 * Get a module parameter as int
	 * @param name parameter name
	 * @return value (0 if not set)
	 */
	int getIntegerModuleParameter(String name);

	/**
	 * Set a module parameter
	 * @param name parameter name
	 * @param value value
	 */
	void setModuleParameter(String name, Object value);

	/**
	 * @return a new rule tree with the portal resolvers
	 */
	RuleTree createPortalRuleTree();

	/**
	 * Get an imp
	 * @param impId id of the imp
	 * @return imp or null when it cannot be created
	 */
	ElbedorImpInterface getImp(String impId);

	/**
	 * Get an imp by its class (the first imp configured with the class)
	 * @param impClass class of the imp
	 * @return imp or null if no imp of the class is configured
	 * @throws ImpException
	 */
	ElbedorImpInterface getImp(Class impClass);

	/**
	 * Get a template processor for a module
	 * @param module module
	 * @param portletConfig config of the module
	 * @return template processor
	 */
	com.elbedor.api.portalnode.templateengine.TemplateProcessor getTemplateProcessor(ElbedorPortlet module, PortletConfig portletConfig);

	/**
	 * Give back a template processor
	 * @param templateProcessor template processor
	 */
	void returnTemplateProcessor(com.elbedor.api.portalnode.templateengine.TemplateProcessor templateProcessor);

	/**
	 * Return an imp
	 * @param imp imp
	 */
	void returnImp(ElbedorImpInterface imp);

	/**
	 * @return map of available imps
	 */
	Map getAvailableImps();

	/**
	 * @return the formatter manager
	 */
	FormatterManager getFormatterManager();

	/**
	 * @return resolver over the portal
	 */
	PropertyResolver getPortalResolver();

	/**
	 * @return event broker of the portal
	 */
	EventBroker getEventBroker();

	/**
	 * @return current user
	 */
	com.elbedor.api.lib.auth.ElbedorUser getUser();

	/**
	 * Process a plink
	 * @param linkId link
	 * @return processed link
	 */
	String getPLink(String linkId);

	/**
	 * @param key dictionary key
	 * @return translated string
	 */
	I18nString i18n(String key);

	/**
	 * @param key dictionary key
	 * @param languageId language
	 * @return translated string
	 */
	I18nString i18n(String key, String languageId);

	/**
	 * Create a plugin for this module
	 * @param pluginType plugin type
	 * @param pluginId plugin id
	 * @param portletConfig portlet config
	 * @return plugin or null
	 */
	ElbedorPlugin createPlugin(String pluginType, String pluginId, PortletConfig portletConfig);

	/**
	 * Get a module parameter as rule (parsed with the portal rule tree)
	 * @param name parameter name
	 * @return rule or null if not set or not parseable
	 */
	com.elbedor.api.lib.rule.Rule getRuleModuleParameter(String name);

	/**
	 * Get a module parameter as list (a list value, or the comma separated string value)
	 * @param name parameter name
	 * @return list or null if not set
	 */
	java.util.List getListOfObjectsModuleParameter(String name);

	/**
	 * Get a module parameter holding XML as DOM element
	 * @param name parameter name
	 * @return root element or null if not set or no XML
	 */
	org.w3c.dom.Node getNodeModuleParameter(String name);

	/**
	 * Resolve a path of portal properties (e.g. "portal.user.name")
	 * @param path path
	 * @return value or null
	 * @throws com.elbedor.api.lib.exception.UnknownPropertyException if the path cannot be resolved
	 */
	Object resolvePortalProperty(String path) throws com.elbedor.api.lib.exception.UnknownPropertyException;

	/**
	 * Set the language of the current user
	 * @param language language id
	 */
	void setLanguage(String language);



	/**
	 * @param module module
	 * @param portletConfig config of the module
	 * @param request render request
	 * @param response render response
	 * @return template processor for the module
	 */
	com.elbedor.api.portalnode.templateengine.TemplateProcessor getTemplateProcessor(ElbedorPortlet module, PortletConfig portletConfig,
			javax.portlet.RenderRequest request, javax.portlet.RenderResponse response);

	/**
	 * @return the parameters of the module by name
	 */
	Map getModuleParameterMap();
}
