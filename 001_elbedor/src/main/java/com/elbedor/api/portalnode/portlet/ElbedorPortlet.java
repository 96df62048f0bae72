package com.elbedor.api.portalnode.portlet;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.portalnode.plugin.ElbedorPlugin;
import java.io.IOException;
import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceServingPortlet;

/**
 * A module instance of the portal (one entry of the layout template).
 */
public interface ElbedorPortlet extends Portlet, ResourceServingPortlet {

	/**
	 * @return unique id of the module instance
	 */
	String getModuleId();

	/**
	 * @return type of the module (portlet name in its application)
	 */
	String getModuleType();

	/**
	 * @return full type "application/type"
	 */
	String getFullModuleType();

	/**
	 * Set the type of the module
	 * @param applicationName short name of the portlet application
	 * @param moduleType portlet name
	 */
	void setModuleType(String applicationName, String moduleType);

	/**
	 * @return portlet context of the module
	 */
	PortletContext getPortletContext();

	/**
	 * @return portlet context of the module
	 */
	ElbedorPortletContext getElbedorPortletContext();

	/**
	 * @return portlet config of the module
	 */
	PortletConfig getPortletConfig();

	/**
	 * @return current portlet request of the module
	 */
	PortletRequest getPortletRequest();

	/**
	 * Set the current portlet request
	 * @param request request (null to clear)
	 */
	void setRequest(PortletRequest request);

	/**
	 * Get a plugin of this module
	 * @param pluginId id of the plugin
	 * @return plugin or null
	 */
	ElbedorPlugin getPlugin(String pluginId);

	/**
	 * Called after processAction
	 * @param request action request
	 * @param response action response
	 * @throws PortletException
	 * @throws IOException
	 */
	void afterProcessAction(ActionRequest request, ActionResponse response) throws PortletException, IOException;

	/**
	 * Process an action of a plugin of this module
	 * @param pluginId plugin id
	 * @param request action request
	 * @param response action response
	 * @throws PortletException
	 * @throws IOException
	 */
	void processPluginAction(String pluginId, ActionRequest request, ActionResponse response) throws PortletException, IOException;

	/**
	 * Called after processPluginAction
	 * @param pluginId plugin id
	 * @param request action request
	 * @param response action response
	 * @throws PortletException
	 * @throws IOException
	 */
	void afterProcessPluginAction(String pluginId, ActionRequest request, ActionResponse response) throws PortletException, IOException;

	/**
	 * Reload the module (after its pnode was changed)
	 */
	void reloadModule();

	/**
	 * Register a plugin of this module
	 * @param pluginId id of the plugin
	 * @param plugin plugin
	 */
	void registerPlugin(String pluginId, ElbedorPlugin plugin);

	/**
	 * Remove a plugin of this module
	 * @param pluginId id of the plugin
	 */
	void unregisterPlugin(String pluginId);

	/**
	 * Get a datasource of the portal
	 * @param datasourceId id of the datasource
	 * @return datasource or null
	 */
	Datasource getDatasource(String datasourceId);

	/**
	 * Render a plugin of this module
	 * @param pluginId id of the plugin
	 * @param request render request
	 * @param response render response
	 * @return output of the plugin, or null if it cannot be rendered
	 */
	String renderPlugin(String pluginId, RenderRequest request, RenderResponse response);

	/**
	 * @param key dictionary key
	 * @return translated string
	 */
	com.elbedor.api.lib.i18n.I18nString i18n(String key);
}
