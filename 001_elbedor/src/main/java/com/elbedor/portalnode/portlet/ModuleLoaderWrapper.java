/*
 * Keeps a registry of portlet applications keyed by context path without its leading slash, and
 * resolves module types to the application that provides them. init stores the portal context,
 * registers the portal's own application, then registers each non-blank comma-separated entry of
 * portal.portletapplications. Each registration passes the stored portal context, which stays null
 * until init has run. Lookups go through getPortletApplication, which starts an application that
 * is not running yet, and the per-type methods then ask that application using the type's short
 * name.
 */
package com.elbedor.portalnode.portlet;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.portalnode.plugin.ElbedorPlugin;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.genericmodules.admin.PortletApplicationDeployer;
import com.elbedor.portalnode.module.ModuleDescriptor;
import com.elbedor.portalnode.module.ModuleLoader;
import com.elbedor.portalnode.portal.PortalWrapper;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.portlet.PortalContext;
import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.servlet.ServletContext;

/**
 * The module loader of the portal over all portlet applications: the portal's own web
 * application (short name "Portal.Node") and the applications whose context paths are listed in
 * the portal parameter <code>portal.portletapplications</code> (comma separated).
 */
public class ModuleLoaderWrapper implements ModuleLoader {

	private static NodeLogger logger = NodeLogger.getNodeLogger(ModuleLoaderWrapper.class);

	private ServletContext servletContext;

	private PortalWrapper wrapper;

	private PortalContext portalContext;

	/**
	 * Registered applications keyed by short name; the LinkedHashMap keeps registration order, so
	 * the default application comes first in getPortletApplications.
	 */
	private Map<String, PortletApplication> applications = new LinkedHashMap<String, PortletApplication>();

	/**
	 * Create the module loader
	 * @param servletContext servlet context of the portal
	 * @param wrapper portal wrapper
	 */
	public ModuleLoaderWrapper(ServletContext servletContext, PortalWrapper wrapper) {
		this.servletContext = servletContext;
		this.wrapper = wrapper;
	}

	/**
	 * Register the portlet applications
	 * @see ModuleLoader#init(PortalContext)
	 */
	public void init(PortalContext context) {
		// Stored before any registration because registerNewPortletApplication hands it to the
		// init of each new application.
		this.portalContext = context;
		// The portal's own application is registered first, even when the parameter is empty.
		registerNewPortletApplication(PortletApplication.DEFAULT_CONTEXT);
		// The value is split on commas only, so "/shop, ,/news" yields "/shop", " " and "/news";
		// the blank middle entry is skipped and the others are trimmed.
		String[] paths = ObjectTransformer.getString(wrapper.getPortalParameter("portal.portletapplications"), "").split(",");
		for (int i = 0; i < paths.length; i++) {
			if (paths[i].trim().length() > 0) {
				registerNewPortletApplication(paths[i].trim());
			}
		}
	}

	public synchronized void registerNewPortletApplication(String contextPath) {
		// A leading slash is dropped, so "/shop" and "shop" name the same application, and a
		// second registration of either is ignored.
		String shortName = contextPath.startsWith("/") ? contextPath.substring(1) : contextPath;
		if (applications.containsKey(shortName)) {
			return;
		}
		// A failure in construction or init is only logged and nothing is stored, so a later call
		// with the same path tries again.
		try {
			PortletApplication application = new PortletApplication(servletContext, contextPath, wrapper);
			application.init(portalContext);
			applications.put(application.getShortName(), application);
		} catch (Exception e) {
			logger.error("Error while registering portlet application {" + contextPath + "}", e);
		}
	}

	public synchronized void unregisterPortletApplication(String contextPath) {
		String shortName = contextPath.startsWith("/") ? contextPath.substring(1) : contextPath;
		// Paths that are not registered are ignored; a removed application is marked as not
		// running.
		PortletApplication application = applications.remove(shortName);
		if (application != null) {
			application.setRunning(false);
		}
	}

	public synchronized boolean isPortletApplication(String contextPath) {
		return applications.containsKey(contextPath.startsWith("/") ? contextPath.substring(1) : contextPath);
	}

	/**
	 * Get the application of a module type; a running application that was not initialized yet
	 * (its context was not available) is initialized now.
	 * @see ModuleLoader#getPortletApplication(String)
	 */
	public synchronized PortletApplication getPortletApplication(String fullType) {
		if (fullType == null) {
			return null;
		}
		// The key comes from getApplicationPrefix, while the delegating methods below pass
		// PortletApplication.getShortName of the same type to the application.
		PortletApplication application = applications.get(PortletApplication.getApplicationPrefix(fullType));
		if (application != null && !application.isRunning()) {
			try {
				// If this throws, the error is logged and the application is still returned, so
				// callers may receive one that is not running.
				application.initialize();
			} catch (Exception e) {
				logger.error("Error while initializing portlet application {" + application.getShortName() + "}", e);
			}
		}
		return application;
	}

	public synchronized PortletApplication[] getPortletApplications() {
		Collection<PortletApplication> values = applications.values();
		// Returns a copy in registration order, so callers can iterate it while applications are
		// registered or removed.
		return values.toArray(new PortletApplication[values.size()]);
	}

	/**
	 * The application is found under the loader's lock, but the call on it runs after the lock is
	 * released; a null result means no application matches the type.
	 */
	public PortletConfiguration getPortletConfiguration(String name) {
		PortletApplication application = getPortletApplication(name);
		return application != null ? application.getPortletConfiguration(PortletApplication.getShortName(name)) : null;
	}

	public PortletConfig getPortletConfig(String portletId, String portletName, PortletContext portletContext) {
		PortletApplication application = getPortletApplication(portletName);
		return application != null ? application.getPortletConfig(portletId, PortletApplication.getShortName(portletName), portletContext) : null;
	}

	public ServletContext getPortletServletContext(String portletName) {
		PortletApplication application = getPortletApplication(portletName);
		return application != null ? application.getServletContext() : null;
	}

	public ModuleDescriptor getModuleDescriptor(String type) {
		PortletApplication application = getPortletApplication(type);
		return application != null ? application.getModuleDescriptor(PortletApplication.getShortName(type)) : null;
	}

	public ElbedorPlugin createPlugin(String pluginType) {
		PortletApplication application = getPortletApplication(pluginType);
		return application != null ? application.createPlugin(PortletApplication.getShortName(pluginType)) : null;
	}

	public PortletApplicationDeployer getPortletApplicationDeployer() {
		return wrapper.getDeployer();
	}
}
