package com.elbedor.api.portalnode.plugin;

/**
 * The plugin that shows the views of a module (plugin type "ViewPlugin").
 */
public interface ViewPlugin extends ElbedorPlugin {

	/**
	 * @return double click protection configured for the plugin, null if not configured
	 */
	Boolean getDoubleClickProtection();

	/**
	 * @param key name of the property
	 * @return property of the plugin
	 */
	Object getProperty(String key);
}
