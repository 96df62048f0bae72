package com.elbedor.portalnode.module.plugin;

/**
 * Registry of the plugins of modules; modules synchronize on this class while they create and
 * register their plugins (plugins are created by the portlet application, see
 * ElbedorPortletContext#createPlugin).
 */
public final class PluginRegistry {

	private PluginRegistry() {
	}
}
