package com.elbedor.portalnode.genericmodules;

import com.elbedor.api.portalnode.portlet.AbstractElbedorPortlet;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.portal.CachablePortlet;
import com.elbedor.portalnode.portal.ElbedorPortletPreferences;
import com.elbedor.portalnode.portal.PreferencesModifier;
import com.elbedor.portalnode.portlet.PortletApplication;
import com.elbedor.portalnode.portlet.PortletConfiguration;
import com.elbedor.portalnode.portlet.jaxb.ExpirationCacheType;

import java.io.IOException;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.EventPortlet;
import javax.portlet.EventRequest;
import javax.portlet.EventResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletConfig;
import javax.portlet.PortletException;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.portlet.ResourceServingPortlet;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;

/**
 * This class wraps portlets as generic modules
 */
public class PortletWrapperModule extends AbstractElbedorPortlet implements CachablePortlet {
	/**
	 * current servlet context
	 */
	protected ServletContext servletContext;

	/**
	 * portlet config for the portlet
	 */
	protected PortletConfig portletConfig;

	/**
	 * class loader
	 */
	protected ClassLoader portletClassLoader;

	/**
	 * the portlet instance
	 */
	protected Portlet portlet;

	/**
	 * performance logger name
	 */
	protected final static String PERFORMANCE_LOGGER = Portlet.class.getName() + ".doTime";

	/**
	 * performance logger
	 */
	protected NodeLogger performanceLogger = NodeLogger.getNodeLogger(PERFORMANCE_LOGGER);

	/**
	 * Assigned portlet application
	 */
	protected PortletApplication portletApplication;

	/**
	 * time stamp of the portlet initialization
	 */
	protected long portletInitializationTimestamp;

	/**
	 * global expiration date of this portlet
	 */
	private int expirationDate;

	/**
	 * create an instance of the module
	 * @param moduleId id of the module instance
	 * @param servletContext servlet context
	 * @param portletConfig portlet config
	 * @param portletClassLoader portlet class loader
	 * @param portlet portlet instance
	 */
	public PortletWrapperModule(String moduleId, ServletContext servletContext, PortletConfig portletConfig, ClassLoader portletClassLoader, Portlet portlet,
			PortletApplication portletApplication) throws PortletException {
		super(moduleId);
		this.servletContext = servletContext;
		this.portletConfig = portletConfig;
		this.portletClassLoader = portletClassLoader;
		this.portlet = portlet;
		this.portletApplication = portletApplication;
		this.portletInitializationTimestamp = System.currentTimeMillis();
		this.expirationDate = 0;
		// The configuration is looked up by portlet name. Without a configuration or an expiration
		// value, the expiration stays 0.
		PortletConfiguration config = portletApplication.getPortletConfiguration(portletConfig.getPortletName());

		if (config != null) {
			ExpirationCacheType expire = config.getExpirationCache();

			if (expire != null && expire.isSetValue()) {
				expirationDate = expire.getValue();
			}
		}
	}

	public void processAction(ActionRequest request, ActionResponse response) throws PortletException, IOException {
		long fullTimeStart = System.currentTimeMillis();

		if (checkAndReinitPortlet()) {
			ClassLoader oldCL = modifyClassLoader(this.portletClassLoader);

			try {
				modifyPortletPreferences(request, response);
				portlet.processAction(request, response);
			} finally {
				// The previous loader is restored even when the portlet throws, so the request
				// thread does not keep the portlet application's loader afterwards.
				modifyClassLoader(oldCL);
			}

			// Timing is only logged when the call returns normally. An exception skips this block.
			if (performanceLogger.isInfoEnabled()) {
				long fullTimeEnd = System.currentTimeMillis();
				StringBuffer output = new StringBuffer(100);

				output.append(fullTimeEnd - fullTimeStart);
				output.append(" ms\t");
				output.append("processAction	");
				output.append(getModuleId());

				performanceLogger.info(output);
			}
		} else {
			throw new PortletException("portlet application is not running");
		}
	}

	public void render(RenderRequest request, RenderResponse response) throws PortletException, IOException {
		long fullTimeStart = System.currentTimeMillis();

		if (checkAndReinitPortlet()) {
			ClassLoader oldCL = modifyClassLoader(this.portletClassLoader);

			try {
				modifyPortletPreferences(request, response);
				portlet.render(request, response);
			} finally {
				modifyClassLoader(oldCL);
			}

			if (performanceLogger.isInfoEnabled()) {
				long fullTimeEnd = System.currentTimeMillis();
				StringBuffer output = new StringBuffer(100);

				output.append(fullTimeEnd - fullTimeStart);
				output.append(" ms\t");
				output.append("render		");
				output.append(getModuleId());

				performanceLogger.info(output);
			}
		} else {
			throw new PortletException("portlet application is not running");
		}
	}

	public void serveResource(ResourceRequest request, ResourceResponse response) throws PortletException, IOException {
		long fullTimeStart = System.currentTimeMillis();

		if (checkAndReinitPortlet()) {
			// A portlet that cannot serve resources gets no call here and writes nothing, and no
			// timing is logged.
			if (portlet instanceof ResourceServingPortlet) {
				ClassLoader oldCL = modifyClassLoader(this.portletClassLoader);

				try {
					modifyPortletPreferences(request, response);
					((ResourceServingPortlet) portlet).serveResource(request, response);
				} finally {
					modifyClassLoader(oldCL);
				}

				if (performanceLogger.isInfoEnabled()) {
					long fullTimeEnd = System.currentTimeMillis();
					StringBuffer output = new StringBuffer(100);

					output.append(fullTimeEnd - fullTimeStart);
					output.append(" ms\t");
					output.append("serveResource	");
					output.append(getModuleId());

					performanceLogger.info(output);
				}
			}
		} else {
			throw new PortletException("portlet application is not running");
		}
	}

	/**
	 * get a request dispatcher for the invoker servlet
	 * @return request dispatcher for use
	 * @exception PortletException if there was an error getting the dispatcher
	 */
	protected RequestDispatcher getRequestDispatcher() throws PortletException {
		// The servlet is looked up by its registered name. A null dispatcher means no such servlet
		// exists and is turned into an exception.
		RequestDispatcher requestDispatcher = servletContext.getNamedDispatcher("ElbedorInvokerServlet");

		if (requestDispatcher == null) {
			throw new PortletException("cannot get a request dispatcher for the invoker servlet to serve module '" + getModuleId() + "'");
		}

		return (requestDispatcher);
	}

	/**
	 * change the current class loader
	 * @param classLoader classloader to set
	 * @return old class loader
	 */
	protected ClassLoader modifyClassLoader(ClassLoader classLoader) {
		// save the old class loader
		ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();

		// if necessary, set the given class loader
		if (!oldClassLoader.equals(classLoader)) {
			// The loader is only set when it differs from the current one. The returned old loader
			// must be passed back here to restore it.
			Thread.currentThread().setContextClassLoader(classLoader);
		}

		return (oldClassLoader);
	}

	/**
	 * check and if necessary re-init the portlet
	 * @return true if the portlet is properly initialized, false if not
	 */
	protected synchronized boolean checkAndReinitPortlet() {
		boolean applicationRunning = portletApplication.isRunning();

		// A new instance is fetched only while the application runs and the current one is older
		// than the application allows. A stopped application simply reports false.
		if (applicationRunning && (!portletApplication.isValid(portletInitializationTimestamp))) {
			try {
				portlet = portletApplication.getPortletInstance(getModuleType(), portletConfig.getPortletContext(), getModuleId());
				// Loader and servlet context are replaced together with the instance, so later
				// calls run under the reloaded application.
				portletClassLoader = portletApplication.getPortletApplicationClassLoader();
				servletContext = portletApplication.getPortletServletContext(getModuleType());
				// The new timestamp marks the fresh instance as valid, so later requests reuse it
				// instead of fetching another one.
				if (portlet != null) {
					portletInitializationTimestamp = System.currentTimeMillis();
				}
				// A null instance from the application makes this call and the request fail,
				// and the timestamp stays old so a later request fetches again.
				return (portlet != null);
			} catch (Exception e) {
				logger.error("could not reinitialize portlet id '" + getModuleId() + "' of type '" + getModuleType() + "'", e);
				return (false);
			}
		} else {
			return (applicationRunning);
		}
	}

	/**
	 * get the full module type
	 * @return full module type
	 */
	public String getFullModuleType() {
		StringBuffer fullModuleType = new StringBuffer();

		// For example, short name "app" and module type "list" give "app/list".
		fullModuleType.append(portletApplication.getShortName()).append("/").append(getModuleType());
		return (fullModuleType.toString());
	}

	/**
	 * get a string representation of this module
	 * @return string representation
	 */
	public String toString() {
		StringBuffer stringBuffer = new StringBuffer();

		if (portlet != null) {
			stringBuffer.append("portlet ").append(getModuleId()).append(" (class ").append(portlet.getClass().getName()).append(")");
		} else {
			stringBuffer.append("portlet ").append(getModuleId()).append(" (class ").append(this.getClass()).append(")");
		}

		return (stringBuffer.toString());
	}

	/**
	 * get the class name of the wrapped portlet
	 * @return class name of the wrapped portlet
	 */
	public String getWrappedPortletClassName() {
		// Returns the text "null" instead of a null reference, so the result can always be
		// concatenated.
		return (portlet != null ? portlet.getClass().getName() : "null");
	}

	/**
	 * modify the portlet preferences of the current module
	 * @param portletRequest incoming portlet request
	 * @param portletResponse portlet response
	 */
	protected void modifyPortletPreferences(PortletRequest portletRequest, PortletResponse portletResponse) {
		PreferencesModifier preferencesModifier = portletApplication.getPreferencesModifier(getModuleType());

		if (preferencesModifier != null) {
			PortletPreferences preferences = portletRequest.getPreferences();

			// Other preferences implementations are passed to the portlet unmodified.
			if (preferences instanceof ElbedorPortletPreferences) {
				ElbedorPortletPreferences elbedorPortletPreferences = (ElbedorPortletPreferences) preferences;
				boolean readOnly = elbedorPortletPreferences.isReadOnly();

				// Read-only preferences are opened temporarily so the modifier can write them. The
				// previous flag is restored afterwards.
				elbedorPortletPreferences.setReadOnly(false);
				preferencesModifier.modify(elbedorPortletPreferences, portletRequest, portletResponse, portlet, getPortletConfig());
				elbedorPortletPreferences.setReadOnly(readOnly);
			}
		}
	}

	public int getExpirationDate() {
		return expirationDate;
	}

	/**
	 * Process a portlet event
	 * @param request event request
	 * @param response event response
	 * @throws PortletException
	 * @throws IOException
	 */
	public void processEvent(EventRequest request, EventResponse response) throws PortletException, IOException {
		long fullTimeStart = System.currentTimeMillis();

		if (checkAndReinitPortlet()) {
			// A portlet that is not an event portlet ignores the event, and no timing is logged.
			if (portlet instanceof EventPortlet) {
				ClassLoader oldCL = modifyClassLoader(this.portletClassLoader);

				try {
					modifyPortletPreferences(request, response);
					((EventPortlet) portlet).processEvent(request, response);
				} finally {
					modifyClassLoader(oldCL);
				}

				if (performanceLogger.isInfoEnabled()) {
					long fullTimeEnd = System.currentTimeMillis();
					StringBuffer output = new StringBuffer(100);

					output.append(fullTimeEnd - fullTimeStart);
					output.append(" ms\t");
					output.append("processEvent	");
					output.append(getModuleId());

					performanceLogger.info(output);
				}
			}
		} else {
			throw new PortletException("portlet application is not running");
		}
	}
}
