package com.elbedor.api.portalnode.plugin;

import com.elbedor.api.portalnode.portlet.ElbedorPortlet;

/**
 * A plugin: a part of a module with its own actions and templates.
 */
public interface ElbedorPlugin {

	/**
	 * @return the module the plugin belongs to
	 */
	ElbedorPortlet getModule();

	/**
	 * Set the module the plugin belongs to
	 * @param module module
	 */
	void setModule(ElbedorPortlet module);

	/**
	 * @return full name "application/plugin"
	 */
	String getFullPluginName();

	/**
	 * Set the name of the plugin
	 * @param applicationName short name of the portlet application
	 * @param pluginName plugin name
	 */
	void setPluginName(String applicationName, String pluginName);

	/**
	 * @return event broker for the events of the plugin
	 */
	com.elbedor.api.portalnode.event.EventBroker getEventBroker();
}
