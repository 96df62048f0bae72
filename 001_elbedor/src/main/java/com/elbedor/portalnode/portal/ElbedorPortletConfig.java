package com.elbedor.portalnode.portal;

import com.elbedor.portalnode.portlet.PortletConfiguration;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.xml.namespace.QName;

/**
 * The config of a portlet: its configuration in portlet.xml and the module's context.
 */
public class ElbedorPortletConfig implements PortletConfig {

	private PortletConfiguration configuration;

	private PortletContext portletContext;

	private ClassLoader classLoader;

	private String defaultNamespace;

	/**
	 * Create the config
	 * @param configuration portlet configuration
	 * @param portletContext context of the module
	 * @param classLoader class loader of the portlet application
	 * @param defaultNamespace default namespace of the application
	 */
	public ElbedorPortletConfig(PortletConfiguration configuration, PortletContext portletContext, ClassLoader classLoader, String defaultNamespace) {
		this.configuration = configuration;
		this.portletContext = portletContext;
		this.classLoader = classLoader;
		this.defaultNamespace = defaultNamespace;
	}

	public String getPortletName() {
		return configuration.getName();
	}

	public PortletContext getPortletContext() {
		return portletContext;
	}

	/**
	 * The configured resource bundle, else a bundle with the title of portlet-info
	 * @see javax.portlet.PortletConfig#getResourceBundle(java.util.Locale)
	 */
	public ResourceBundle getResourceBundle(Locale locale) {
		if (configuration.getResourceBundle() != null) {
			try {
				return ResourceBundle.getBundle(configuration.getResourceBundle().trim(), locale, classLoader != null ? classLoader : getClass()
						.getClassLoader());
			} catch (MissingResourceException e) {
				// fall back to the portlet info
			}
		}
		final String title = configuration.getTitle() != null ? configuration.getTitle() : configuration.getName();
		return new ListResourceBundle() {
			protected Object[][] getContents() {
				return new Object[][] { { "javax.portlet.title", title } };
			}
		};
	}

	public String getInitParameter(String name) {
		return configuration.getInitParameters().get(name);
	}

	public Enumeration<String> getInitParameterNames() {
		return Collections.enumeration(configuration.getInitParameters().keySet());
	}

	public Enumeration<String> getPublicRenderParameterNames() {
		return Collections.enumeration(configuration.getSupportedPublicRenderParameters());
	}

	public String getDefaultNamespace() {
		return defaultNamespace;
	}

	public Enumeration<QName> getPublishingEventQNames() {
		return Collections.enumeration(configuration.getPublishingEventQNames(defaultNamespace));
	}

	public Enumeration<QName> getProcessingEventQNames() {
		return Collections.enumeration(configuration.getProcessingEventQNames(defaultNamespace));
	}

	public Enumeration<Locale> getSupportedLocales() {
		return Collections.enumeration(configuration.getSupportedLocales());
	}

	public Map<String, String[]> getContainerRuntimeOptions() {
		return new HashMap<String, String[]>();
	}
}
