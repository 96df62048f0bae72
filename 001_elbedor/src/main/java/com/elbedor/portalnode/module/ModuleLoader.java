package com.elbedor.portalnode.module;

import com.elbedor.api.portalnode.plugin.ElbedorPlugin;
import com.elbedor.portalnode.genericmodules.admin.PortletApplicationDeployer;
import com.elbedor.portalnode.portlet.PortletApplication;
import com.elbedor.portalnode.portlet.PortletConfiguration;
import javax.portlet.PortalContext;
import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.servlet.ServletContext;

/**
 * Loads modules from the portlet applications of the portal. Module types are given as
 * "application/portletname" (or only "portletname" for the portal's own application).
 */
public interface ModuleLoader {

	/**
	 * no portlet applications
	 */
	PortletApplication[] EMPTY_APPLIST = new PortletApplication[0];

	/**
	 * @param context portal context
	 */
	void init(PortalContext context);

	/**
	 * @param fullType full module type
	 * @return the portlet application of the module type or null
	 */
	PortletApplication getPortletApplication(String fullType);

	/**
	 * @return all portlet applications
	 */
	PortletApplication[] getPortletApplications();

	/**
	 * @param name (full) portlet name
	 * @return its configuration or null
	 */
	PortletConfiguration getPortletConfiguration(String name);

	/**
	 * @param portletId id of the module
	 * @param portletName (full) portlet name
	 * @param portletContext context of the module
	 * @return portlet config
	 */
	PortletConfig getPortletConfig(String portletId, String portletName, PortletContext portletContext);

	/**
	 * @param portletName (full) portlet name
	 * @return servlet context of the portlet's application
	 */
	ServletContext getPortletServletContext(String portletName);

	/**
	 * @param type (full) module type
	 * @return the module descriptor
	 */
	ModuleDescriptor getModuleDescriptor(String type);

	/**
	 * @param pluginType (full) plugin type
	 * @return new plugin or null
	 */
	ElbedorPlugin createPlugin(String pluginType);

	/**
	 * @param contextPath context path of a portlet application to add
	 */
	void registerNewPortletApplication(String contextPath);

	/**
	 * @param contextPath context path of a portlet application to remove
	 */
	void unregisterPortletApplication(String contextPath);

	/**
	 * @param contextPath context path
	 * @return true if it is a registered portlet application
	 */
	boolean isPortletApplication(String contextPath);

	/**
	 * @return deployer of portlet applications or null
	 */
	PortletApplicationDeployer getPortletApplicationDeployer();
}
