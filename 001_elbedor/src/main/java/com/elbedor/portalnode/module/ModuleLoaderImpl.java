package com.elbedor.portalnode.module;

/**
 * Holder of the information about module types cached by the portal wrapper.
 */
public class ModuleLoaderImpl {

	/**
	 * Information about a module type: its class and portlet application
	 */
	public static class ModuleInformationTYPE {

		/**
		 * class name of the module
		 */
		public String className;

		/**
		 * short name of the portlet application
		 */
		public String application;
	}
}
