package com.elbedor.portalnode.portal;

import com.elbedor.api.lib.i18n.Language;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.portalnode.portlet.PortletApplication;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.portlet.PortalContext;
import javax.portlet.PortletMode;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.WindowState;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class ElbedorPortletRequest extends HttpServletRequestWrapper implements PortletRequest {
	
	private Map<String, String[]> privateParams;

	private Map<String, String[]> publicParams;
	
	private Map<String, String[]> allParams;
	
	/**
	 * context
	 */
	private ElbedorPortletContext portletContext = null;
	
	/**
	 * mode of portlet
	 */
	private PortletMode portletMode = null;
	
	/**
	 * window state of the portlet
	 */
	private WindowState windowState = null;
	
	/**
	 * preferences object
	 */
	private ElbedorPortletPreferences preferences;
	
	/**
	 * portal context
	 */
	private PortalContext portalContext;
	
	/**
	 * context path of this portal.node instance
	 */
	private String contextPath;
	
	/**
	 * the portlet application
	 */
	private PortletApplication portletApplication;
	
	/**
	 * The module type for which this portlet generated the request.
	 */
	private String moduleType;

	/**
	 * @param httpServletRequest
	 * @param portletContext
	 */
	public ElbedorPortletRequest (String windowID, ElbedorPortletContext portletContext,
			HttpServletRequest httpServletRequest, ElbedorPortletPreferences preferences,
			PortalContext portalContext, String contextPath, PortletApplication portletApplication, String moduleType) {
		this (windowID, portletContext, httpServletRequest, preferences, null, null, portalContext, contextPath, portletApplication, moduleType);
	}
	
	/**
	 * @param httpServletRequest
	 * @param portletContext
	 * @param privateParams 
	 * @param publicParams 
	 */
	public ElbedorPortletRequest (String windowID, ElbedorPortletContext portletContext,
			HttpServletRequest httpServletRequest, ElbedorPortletPreferences preferences,
			Map<String, String[]> privateParams, Map<String, String[]> publicParams, PortalContext portalContext,
			String contextPath, PortletApplication portletApplication, String moduleType) {
		super (httpServletRequest);
		this.moduleType = moduleType;
		this.preferences = preferences;
		if (privateParams != null) {
			this.privateParams = privateParams;
		} else {
				this.privateParams = new HashMap<String, String[]> ();
		}
		if (publicParams != null) {
			this.publicParams = publicParams;
		} else {
			this.publicParams = new HashMap<String, String[]> ();
		}
		this.allParams = new HashMap<String, String[]> ();
		allParams.putAll (this.privateParams);
		allParams.putAll (this.publicParams);
		this.portletContext = portletContext;
		this.portalContext = portalContext;
		this.contextPath  = contextPath;
		this.portletApplication = portletApplication;
	}
	/**
	 * Create a request for the same module as the given request, with other private parameters
	 * @param request request of the module
	 * @param privateParams private parameters
	 */
	protected ElbedorPortletRequest(ElbedorPortletRequest request, Map<String, String[]> privateParams) {
		this (null, request.portletContext, (HttpServletRequest) request.getRequest(), request.preferences, privateParams, request.publicParams,
				request.portalContext, request.contextPath, request.portletApplication, request.moduleType);
		this.portletMode = request.portletMode;
		this.windowState = request.windowState;
	}

	/* (non-Javadoc)
	 * @see javax.portlet.PortletRequest#getPrivateParameterMap()
	 */
	public Map<String, String[]> getPrivateParameterMap() {
		return privateParams;
	}

	/* (non-Javadoc)
	 * @see javax.portlet.PortletRequest#getPublicParameterMap()
	 */
	public Map<String, String[]> getPublicParameterMap() {
		return publicParams;
	}

	/* (non-Javadoc)
	 * @see javax.portlet.PortletRequest#getResponseContentType()
	 */
	public String getResponseContentType() {
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.portlet.PortletRequest#getResponseContentTypes()
	 */
	public Enumeration<String> getResponseContentTypes() {
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.portlet.PortletRequest#isWindowStateAllowed(javax.portlet.WindowState)
	 */
	public boolean isWindowStateAllowed (WindowState windowState) {
		return false;
	}
	
	/**
	 * @see javax.portlet.PortletRequest#isPortletModeAllowed(javax.portlet.PortletMode)
	 */
	public boolean isPortletModeAllowed (PortletMode portletMode) {
		return preferences.isPortletModeAllowed(portletMode, "text/html");
	}

	/**
	 * @param portletMode
	 */
	public void setPortletMode (PortletMode portletMode) {
		this.portletMode = portletMode;		
	}

	/**
	 * @return the portlet mode
	 */
	public PortletMode getPortletMode () {
		if (portletMode != null) {
			return portletMode;
		} else {
			return PortletMode.VIEW;
		}
	}

	/**
	 * @param windowState
	 */
	public void setWindowState (WindowState windowState) {
		this.windowState = windowState;
	}

	/**
	 * @return the window state
	 */
	public WindowState getWindowState () {
		if (windowState != null) {
			return windowState;
		} else {
			return WindowState.NORMAL;
		}
	}

	/**
	 * @see javax.portlet.PortletRequest#getPreferences()
	 */
	public PortletPreferences getPreferences () {
		return preferences;
	}

	/**
	 * Get preferences
	 * @return preferences
	 */
	public ElbedorPortletPreferences getElbedorPortletPreferences() {
		return this.preferences;
	}

	/**
	 * Get the portlet session, create a new one if necessary
	 * @return PortletSession
	 */
	public PortletSession getPortletSession() {
		return getPortletSession (true);
	}

	/**
	 * Get the portlet session, create a new one if necessary depending on the
	 * given parameter
	 * @param create create new session if none exists
	 * @return PortletSession
	 */
	public PortletSession getPortletSession (boolean create) {
		return Portal.getCurrentPortal().getPortletSession(create, portletContext, portletApplication);
	}

	/**
	 * @see javax.portlet.PortletRequest#getProperty(java.lang.String)
	 */
	public String getProperty (String name) {
		return getHeader (name);
	}

	/**
	 * @see javax.portlet.PortletRequest#getProperties(java.lang.String)
	 */
	public Enumeration<String> getProperties (String name) {
		
		return getHeaders (name);
	}

	/**
	 * @see javax.portlet.PortletRequest#getPropertyNames()
	 */
	public Enumeration<String> getPropertyNames () {
	
		return getHeaderNames ();
	}
	
	/**
	 * Get the PortalContext of the Portal.
	 * @return portal context
	 */
	public PortalContext getPortalContext () {
		return portalContext;
	}
	/**
	 * Get parameter. First look in private and public parameters. If none
	 * of them match, look into the real parameters
	 */
	public String getParameter(String name) {
		Object param = allParams.get (name);

		if (param == null) {
			return super.getParameter(name);
		} else if (param instanceof String) {
			return (String) param;
		} else if (param instanceof String[]) {
			String[] values = (String[]) param;
			if (values.length > 0) {
				return values[0];
			}
		}
		return null;
	}
	/**
	 * Get the names of the private and public parameters.
	 */
	public Enumeration<String> getParameterNames() {
		return new ParameterNameEnumeration (allParams.keySet ());
	}

	/**
	 * Get parameter values from the private and public parameters.
	 */
	public String[] getParameterValues(String name) {
		return allParams.get(name);
	}

	/**
	 * Get the map of private and public parameters.
	 */
	public Map<String, String[]> getParameterMap() {
		return allParams;
	}

	/**
	 * Enumeration class that can be used to enumerate parameter names
	 */
	protected class ParameterNameEnumeration implements Enumeration<String> {
		
		/**
		 * Iterator for parameter names
		 */
		private Iterator<String> nameIterator;
		
		/**
		 * @param parameterNames
		 */
		public ParameterNameEnumeration(Set<String> parameterNames) {
			super();
			this.nameIterator = parameterNames.iterator();
		}

		/* (non-Javadoc)
		 * @see java.util.Enumeration#hasMoreElements()
		 */
		public boolean hasMoreElements() {
			return nameIterator.hasNext();
		}

		/* (non-Javadoc)
		 * @see java.util.Enumeration#nextElement()
		 */
		public String nextElement() {
			return nameIterator.next();
		}
	}

	/**
	 * Get the locale by wrapping the portlet context
	 */
	public Locale getLocale () {
		Language language = portletContext.getLanguage();
		return (language != null) ? language.getLocale() : super.getLocale();
	}

	public String getContextPath() {
		return contextPath;
	}

	public String getWindowID() {
		return null;
	}

	/**
	 * Checks whether the current logged in portal.node user
	 * has a mapped portlet role of this portlet.
	 * @param role name of the role to check the user for
	 * @return <code>true</code> if the user has the requested role, <code>false</code> if not
	 */
	public boolean isUserInRole(String role) {
		return super.isUserInRole(portletApplication.getMappedRole(moduleType, role));
	}
}
