/*
 * Forwards every portlet, event, caching and plugin call to a wrapped module, and swaps the
 * thread's context class loader around the calls that run module code so that the module sees its
 * own application's classes. enter() and leave() are always paired in try/finally: enter returns
 * the previous loader and leave restores it, even when the call throws. Action, render and
 * resource calls first make an AbstractElbedorPortlet load itself. Property lookups map "id",
 * "type", "plugins" and "parameters" to special values and any other key to a module parameter
 * read through the current Portal; setProperty writes through the same Portal.
 */
package com.elbedor.portalnode.module;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.resolving.Changeable;
import com.elbedor.api.portalnode.event.ActionEvent;
import com.elbedor.api.portalnode.event.EventHandler;
import com.elbedor.api.portalnode.plugin.ElbedorPlugin;
import com.elbedor.api.portalnode.portlet.ElbedorPortlet;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.portalnode.portal.CachablePortlet;
import com.elbedor.portalnode.portal.Portal;
import com.elbedor.portalnode.portlet.PortletApplication;
import java.io.IOException;
import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.EventPortlet;
import javax.portlet.EventRequest;
import javax.portlet.EventResponse;
import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

/**
 * Wraps a module of a portlet application: every call runs with the class loader of the
 * portlet application as context class loader. As Changeable it gives access to the module's
 * parameters (portal.modules.&lt;id&gt;.&lt;parameter&gt;).
 */
public class ModuleWrapperModule implements ElbedorPortlet, EventHandler, EventPortlet, CachablePortlet, Changeable {

	/**
	 * The module that every call goes to; it is fixed at construction.
	 */
	private ElbedorPortlet module;

	/**
	 * Loader of the module's portlet application; when it is null, enter() leaves the thread's
	 * loader unchanged.
	 */
	private ClassLoader classLoader;

	private PortletApplication portletApplication;

	/**
	 * Combined with type to form the full module type; setModuleType can replace both.
	 */
	private String applicationName;

	private String type;

	private String id;

	/**
	 * Create the wrapper
	 * @param module wrapped module
	 * @param classLoader class loader of the portlet application
	 * @param portletApplication portlet application
	 * @param type module type
	 * @param id module id
	 */
	public ModuleWrapperModule(ElbedorPortlet module, ClassLoader classLoader, PortletApplication portletApplication, String type, String id) {
		this.module = module;
		this.classLoader = classLoader;
		this.portletApplication = portletApplication;
		this.type = type;
		this.id = id;
		// Requires a non-null portletApplication; its short name seeds applicationName, which
		// setModuleType may later change while portletApplication itself stays.
		this.applicationName = portletApplication.getShortName();
	}

	/**
	 * @return class name of the wrapped module
	 */
	public String getWrappedPortletClassName() {
		return module.getClass().getName();
	}

	/**
	 * @return the wrapped module
	 */
	public ElbedorPortlet getWrappedModule() {
		return module;
	}

	/**
	 * Returns the loader that was current before, which the caller must hand to leave in a finally
	 * block; with a null classLoader nothing is changed, but the old loader is still returned, so
	 * the matching leave does no harm.
	 */
	private ClassLoader enter() {
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		if (classLoader != null) {
			Thread.currentThread().setContextClassLoader(classLoader);
		}
		return old;
	}

	private void leave(ClassLoader old) {
		// Restores unconditionally, so a call nested inside another wrapper's call gets its outer
		// loader back.
		Thread.currentThread().setContextClassLoader(old);
	}

	public void init(PortletConfig config) throws PortletException {
		ClassLoader old = enter();
		try {
			module.init(config);
		} finally {
			leave(old);
		}
	}

	public void destroy() {
		ClassLoader old = enter();
		try {
			module.destroy();
		} finally {
			leave(old);
		}
	}

	public void processAction(ActionRequest request, ActionResponse response) throws PortletException, IOException {
		ClassLoader old = enter();
		try {
			// Makes sure an AbstractElbedorPortlet has loaded before it handles the action; the
			// check runs under the swapped loader, so any loading uses the application's classes.
			if (module instanceof com.elbedor.api.portalnode.portlet.AbstractElbedorPortlet) {
				((com.elbedor.api.portalnode.portlet.AbstractElbedorPortlet) module).ensureLoaded();
			}
			module.processAction(request, response);
		} finally {
			leave(old);
		}
	}

	public void afterProcessAction(ActionRequest request, ActionResponse response) throws PortletException, IOException {
		ClassLoader old = enter();
		try {
			module.afterProcessAction(request, response);
		} finally {
			leave(old);
		}
	}

	public void processPluginAction(String pluginId, ActionRequest request, ActionResponse response) throws PortletException, IOException {
		ClassLoader old = enter();
		try {
			module.processPluginAction(pluginId, request, response);
		} finally {
			leave(old);
		}
	}

	public void afterProcessPluginAction(String pluginId, ActionRequest request, ActionResponse response) throws PortletException, IOException {
		ClassLoader old = enter();
		try {
			module.afterProcessPluginAction(pluginId, request, response);
		} finally {
			leave(old);
		}
	}

	public void render(RenderRequest request, RenderResponse response) throws PortletException, IOException {
		ClassLoader old = enter();
		try {
			// Same load check as in processAction, done before rendering.
			if (module instanceof com.elbedor.api.portalnode.portlet.AbstractElbedorPortlet) {
				((com.elbedor.api.portalnode.portlet.AbstractElbedorPortlet) module).ensureLoaded();
			}
			module.render(request, response);
		} finally {
			leave(old);
		}
	}

	public void serveResource(ResourceRequest request, ResourceResponse response) throws PortletException, IOException {
		ClassLoader old = enter();
		try {
			// Same load check for resource requests.
			if (module instanceof com.elbedor.api.portalnode.portlet.AbstractElbedorPortlet) {
				((com.elbedor.api.portalnode.portlet.AbstractElbedorPortlet) module).ensureLoaded();
			}
			module.serveResource(request, response);
		} finally {
			leave(old);
		}
	}

	/**
	 * Let the wrapped module process the event, if it is an event portlet
	 * @see javax.portlet.EventPortlet#processEvent(javax.portlet.EventRequest, javax.portlet.EventResponse)
	 */
	public void processEvent(EventRequest request, EventResponse response) throws PortletException, IOException {
		// Events for a module that is not an EventPortlet are dropped silently, without switching
		// the loader.
		if (module instanceof EventPortlet) {
			ClassLoader old = enter();
			try {
				((EventPortlet) module).processEvent(request, response);
			} finally {
				leave(old);
			}
		}
	}

	/**
	 * @see EventHandler#handleEvent(ActionEvent)
	 */
	public void handleEvent(ActionEvent e) {
		// Action events are likewise ignored when the module is not an EventHandler.
		if (module instanceof EventHandler) {
			ClassLoader old = enter();
			try {
				((EventHandler) module).handleEvent(e);
			} finally {
				leave(old);
			}
		}
	}

	/**
	 * @see CachablePortlet#getExpirationDate()
	 */
	public int getExpirationDate() {
		// A module that is not a CachablePortlet reports 0.
		return module instanceof CachablePortlet ? ((CachablePortlet) module).getExpirationDate() : 0;
	}

	public String getModuleId() {
		return id;
	}

	public String getModuleType() {
		return type;
	}

	public String getFullModuleType() {
		// Built from the current applicationName and type, so after setModuleType("app2", "news")
		// it reflects app2 and news, while getPortletApplication still returns the application
		// given at construction.
		return PortletApplication.getFullName(applicationName, type);
	}

	/**
	 * Updates the wrapper's own fields first, then forwards the same values so that the module and
	 * the wrapper report the same type.
	 */
	public void setModuleType(String applicationName, String moduleType) {
		this.applicationName = applicationName;
		this.type = moduleType;
		module.setModuleType(applicationName, moduleType);
	}

	/**
	 * This accessor, like the other accessors and the plugin registration below, forwards directly
	 * without switching the context class loader.
	 */
	public PortletContext getPortletContext() {
		return module.getPortletContext();
	}

	public ElbedorPortletContext getElbedorPortletContext() {
		return module.getElbedorPortletContext();
	}

	/**
	 * @see ElbedorPortlet#i18n(String)
	 */
	public com.elbedor.api.lib.i18n.I18nString i18n(String key) {
		return module.i18n(key);
	}

	public PortletConfig getPortletConfig() {
		return module.getPortletConfig();
	}

	public PortletRequest getPortletRequest() {
		return module.getPortletRequest();
	}

	public void setRequest(PortletRequest request) {
		module.setRequest(request);
	}

	public ElbedorPlugin getPlugin(String pluginId) {
		return module.getPlugin(pluginId);
	}

	/**
	 * Reloading runs module code, so it goes through the application's loader.
	 */
	public void reloadModule() {
		ClassLoader old = enter();
		try {
			module.reloadModule();
		} finally {
			leave(old);
		}
	}

	public void registerPlugin(String pluginId, ElbedorPlugin plugin) {
		module.registerPlugin(pluginId, plugin);
	}

	public void unregisterPlugin(String pluginId) {
		module.unregisterPlugin(pluginId);
	}

	public Datasource getDatasource(String datasourceId) {
		return module.getDatasource(datasourceId);
	}

	public String renderPlugin(String pluginId, RenderRequest request, RenderResponse response) {
		ClassLoader old = enter();
		try {
			// The loader is restored only after the plugin markup has been computed and just
			// before it is returned.
			return module.renderPlugin(pluginId, request, response);
		} finally {
			leave(old);
		}
	}

	/**
	 * @return the portlet application of the module
	 */
	public PortletApplication getPortletApplication() {
		return portletApplication;
	}

	/**
	 * @see com.elbedor.api.lib.resolving.Resolvable#getProperty(String)
	 */
	public Object getProperty(String key) {
		// The reserved keys are checked first, so a parameter named "id", "type", "plugins" or
		// "parameters" is only reachable through the "parameters" resolvable. For example,
		// getProperty("title") reads parameter title, while getProperty("parameters") returns a
		// resolvable whose property "id" is the parameter named id.
		if ("id".equals(key)) {
			return id;
		}
		if ("type".equals(key)) {
			return getFullModuleType();
		}
		if ("plugins".equals(key)) {
			// the plugins of the module by id: portal.modules.<id>.plugins.<plugin id>
			return resolvable(pluginId -> module.getPlugin(pluginId));
		}
		if ("parameters".equals(key)) {
			// the module parameters by name: portal.modules.<id>.parameters.<name>
			return resolvable(this::getParameter);
		}
		return getParameter(key);
	}

	/**
	 * Get a module parameter
	 * @param name name
	 * @return value or null
	 */
	private String getParameter(String name) {
		// Needs Portal.getCurrentPortal() for the calling thread; a missing parameter yields null,
		// and an existing one yields its string form.
		ModuleParameter parameter = Portal.getCurrentPortal().getModuleParameter(id, name);
		return parameter != null ? parameter.getString() : null;
	}

	/**
	 * Make a resolvable of the properties that the function gives by name
	 * @param properties property by name
	 * @return resolvable
	 */
	private static com.elbedor.api.lib.resolving.Resolvable resolvable(java.util.function.Function<String, Object> properties) {
		// Both get and getProperty apply the function, and canResolve is true even when the
		// function gives null for every name.
		return new com.elbedor.api.lib.resolving.Resolvable() {
			public Object getProperty(String name) {
				return properties.apply(name);
			}

			public Object get(String name) {
				return getProperty(name);
			}

			public boolean canResolve() {
				return true;
			}
		};
	}

	/**
	 * @see com.elbedor.api.lib.resolving.Resolvable#get(String)
	 */
	public Object get(String key) {
		// An alias of getProperty, with the same reserved keys.
		return getProperty(key);
	}

	/**
	 * @see com.elbedor.api.lib.resolving.Resolvable#canResolve()
	 */
	public boolean canResolve() {
		return true;
	}

	/**
	 * Set a module parameter
	 * @see Changeable#setProperty(String, Object)
	 */
	public boolean setProperty(String name, Object value) throws InsufficientPrivilegesException {
		// Stored under this module's id in the current portal; the method returns true whatever
		// the value was.
		Portal.getCurrentPortal().setModuleParameter(id, name, value);
		return true;
	}

	public String toString() {
		// Gives the module id followed by the fully qualified class name of the wrapped module in
		// parentheses.
		return "module " + id + " (" + getWrappedPortletClassName() + ")";
	}
}
