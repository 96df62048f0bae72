package com.elbedor.portalnode.genericmodules.admin;

import com.elbedor.portalnode.module.ElbedorPortletContextImpl;
import com.elbedor.portalnode.module.ModuleLoader;

import javax.servlet.ServletContext;

/**
 * Context of the administration module: knows the portal's module loader.
 */
public class AdminElbedorPortletContext extends ElbedorPortletContextImpl {

	private ModuleLoader moduleLoader;

	/**
	 * Create an instance
	 * @param moduleId module id
	 * @param moduleType module type
	 * @param servletContext servlet context of the module's application
	 * @param moduleLoader module loader of the portal
	 */
	public AdminElbedorPortletContext(String moduleId, String moduleType, ServletContext servletContext, ModuleLoader moduleLoader) {
		super(moduleId, moduleType, servletContext);
		this.moduleLoader = moduleLoader;
	}

	/**
	 * @return the module loader of the portal
	 */
	public ModuleLoader getModuleLoader() {
		return moduleLoader;
	}
}
