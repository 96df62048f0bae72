/*
 * Drives one user's portal through each HTTP request in a fixed order: parse the request into a
 * PreparedRequest, give the modules fresh portlet requests and fire pending lifecycle events, run
 * at most one portlet, plugin or portal action, fire onPrepareRender, then either serve a resource
 * or render the template or portal page into the output. Between requests it keeps per-module
 * private render parameters, QName-keyed public render parameters, the template, the current
 * portal page, the event broker and the portal action handlers. A static thread local holds this
 * instance during doLifeCycle, so code without a reference can call getCurrentPortal. It is also
 * the root Resolvable for template expressions: getProperty hands out the inner request, response,
 * module, PBox, variable and debug resolvers. Portlet events published by actions or events are
 * delivered to the placed event portlets whose application declares a processor for the event's
 * QName.
 */
package com.elbedor.portalnode.portal;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.lib.exception.UnknownPropertyException;
import com.elbedor.api.lib.expressionparser.Expression;
import com.elbedor.api.lib.expressionparser.ExpressionEvaluator;
import com.elbedor.api.lib.expressionparser.ExpressionParser;
import com.elbedor.api.lib.i18n.I18nString;
import com.elbedor.api.lib.i18n.Language;
import com.elbedor.api.lib.resolving.Changeable;
import com.elbedor.api.lib.resolving.PropertyResolver;
import com.elbedor.api.lib.resolving.PropertySetter;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.lib.upload.FileUploadProvider;
import com.elbedor.api.portalnode.event.ActionEvent;
import com.elbedor.api.portalnode.event.EventBroker;
import com.elbedor.api.portalnode.event.EventHandler;
import com.elbedor.api.portalnode.event.NoEventsAllowedException;
import com.elbedor.api.portalnode.plugin.ElbedorPlugin;
import com.elbedor.api.portalnode.portlet.ElbedorPortlet;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.api.portalnode.portlet.ElbedorPortletMode;
import com.elbedor.api.portalnode.templateengine.TemplateProcessor;
import com.elbedor.lib.base.ChangeableMap;
import com.elbedor.lib.base.MapResolver;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.i18n.I18nConstantLanguageStringImpl;
import com.elbedor.lib.i18n.I18nStringImpl;
import com.elbedor.lib.i18n.LanguageContainer;
import com.elbedor.lib.i18n.LanguageProvider;
import com.elbedor.lib.jaxb.JAXBHelper;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.lib.log.RuntimeProfiler;
import com.elbedor.lib.util.ClassHelper;
import com.elbedor.portalnode.PortalServlet;
import com.elbedor.portalnode.auth.AuthenticatedUser;
import com.elbedor.portalnode.auth.AuthenticationResult;
import com.elbedor.portalnode.auth.AuthenticationSystem;
import com.elbedor.portalnode.cnintegration.PLinkProcessor;
import com.elbedor.portalnode.formatter.FormatterManager;
import com.elbedor.portalnode.genericmodules.PortletWrapperModule;
import com.elbedor.portalnode.genericmodules.admin.AdminElbedorPortletContext;
import com.elbedor.portalnode.genericmodules.admin.AdministrationPortlet;
import com.elbedor.portalnode.language.PortalLanguageResolver;
import com.elbedor.portalnode.module.ElbedorPortletContextImpl;
import com.elbedor.portalnode.module.ModuleDescriptor;
import com.elbedor.portalnode.module.ModuleLoader;
import com.elbedor.portalnode.module.ModuleParameter;
import com.elbedor.portalnode.module.ModuleWrapperModule;
import com.elbedor.portalnode.portal.event.DefaultActionEvent;
import com.elbedor.portalnode.portal.event.EventRequestImpl;
import com.elbedor.portalnode.portal.event.EventResponseImpl;
import com.elbedor.portalnode.portal.event.PortalEventBroker;
import com.elbedor.portalnode.portalpages.JAXBportletType;
import com.elbedor.portalnode.portalpages.JAXBpositionType;
import com.elbedor.portalnode.portalpages.PortalPage;
import com.elbedor.portalnode.portalpages.PortalPagesConfiguration;
import com.elbedor.portalnode.portalpages.PortalPagesUserSetting;
import com.elbedor.portalnode.portalpages.PortletInPosition;
import com.elbedor.portalnode.portalpages.PortletPosition;
import com.elbedor.portalnode.portalpages.RenderablePortalPage;
import com.elbedor.portalnode.portalpages.entities.PortletEntitiesProvider;
import com.elbedor.portalnode.portlet.ContextResolvableWrapper;
import com.elbedor.portalnode.portlet.ContextWrapperHelper;
import com.elbedor.portalnode.portlet.PortletAppConfiguration;
import com.elbedor.portalnode.portlet.PortletApplication;
import com.elbedor.portalnode.portlet.PortletConfiguration;
import com.elbedor.portalnode.portlet.PortletRequestContext;
import com.elbedor.portalnode.session.SessionResolver;
import com.elbedor.portalnode.templateengine.PortalTemplateProcessor;
import com.elbedor.portalnode.templateengine.TemplateManager;
import com.elbedor.portalnode.templateengine.TemplatesXMLParser;
import com.elbedor.portalnode.templateparser.PBox;
import com.elbedor.portalnode.templateparser.PNode;
import com.elbedor.portalnode.urlmapping.URLMappingConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.portlet.Event;
import javax.portlet.EventPortlet;
import javax.portlet.PortalContext;
import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.portlet.ResourceServingPortlet;
import javax.portlet.WindowState;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.quartz.Scheduler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Implementing PortalActionHandler lets initPortal register this portal itself under the position
 * change and trigger event ids, so those requests come back into handlePortalAction.
 */
public class Portal
        implements PortletContextFactory, Resolvable, LanguageProvider, PortalContextProvider, EventHandler,
        PortalActionHandler {


	/**
	 * Return codes of doLifeCycle. OUTPUT_BINARY is used for binary and SINGLE window state
	 * renders of one portlet, OUTPUT_TEXT for a full page in the text buffer, OUTPUT_REDIRECT once
	 * sendRedirect has been called, and OUTPUT_DIRECT when a resource was written straight to the
	 * response.
	 */
	public static final int OUTPUT_BINARY = 1;
	public static final int OUTPUT_TEXT = 2;
	public static final int OUTPUT_REDIRECT = 3;
	public static final int OUTPUT_DIRECT = 4;

	// additional constants
	public static final String PART_RENDERER = "r";

	// Portal events
	public static final String EVENT_ON_TEMPLATE_CHANGE = "onTemplateChange";
	public static final String EVENT_ON_SESSION_CREATE = "onSessionCreate";
	public static final String EVENT_ON_LOGIN = "onLogin";
	/**
	 * onLogout is matched in handleEvent(ActionEvent), which invalidates the existing session of
	 * each portlet application.
	 */
	public static final String EVENT_ON_LOGOUT = "onLogout";
	public static final String EVENT_ON_PREPARE_RENDER = "onPrepareRender";
	public static final String EVENT_ON_PARAMETER_CHANGE = "onParameterChange";
	public static final String EVENT_ON_PLUGIN_EVENT = "onPlugin";
	public static final String EVENT_ON_PAGECHANGE = "onPageChange";
	public static final String EVENT_ON_BEFORE_PAGECHANGE = "onBeforePageChange";

	// Resolvable constants
	public static final String POP_MODULES = "portal.modules";
	public static final String POP_PBOX = "portal.pboxes";
	public static final String POP_EVENT = "portal.events";
	public static final String POP_PAGES = "portal.pages";

	/**
	 * Broker paths built from the constants above, e.g. POP_ON_TEMPLATE_CHANGE is
	 * "portal.events.onTemplateChange"; triggerEvent distributes on POP_EVENT itself.
	 */
	public static final String POP_ON_TEMPLATE_CHANGE = POP_EVENT + "." + EVENT_ON_TEMPLATE_CHANGE;
	public static final String POP_ON_SESSION_CREATE = POP_EVENT + "." + EVENT_ON_SESSION_CREATE;
	public static final String POP_ON_PREPARE_RENDER = POP_EVENT + "." + EVENT_ON_PREPARE_RENDER;

	// attributes for ajaxPCM
	public static final String PORTLETRELOAD_LISTNAME = "elbedor-portletreload-list";
	/**
	 * Request attribute keys for ajax reload: the collection of portlet ids marked as changed
	 * during this request, and the snapshot of portlet positions taken before the action so
	 * doRender can compute which portlets moved.
	 */
	public static final String PORTLETRELOAD_POSITIONSMAP = "elbedor-portletreload-posmap";

	/**
	 * portalaction for portletpositionchange
	 */
	public static final String PORTLETPOSITIONCHANGE_PORTALACTION = "portletpositionchange";

	/**
	 * portal action for triggerEvent
	 */
	public static final String PORTAL_TRIGGER_EVENT_ACTION = "triggerEvent";

	/**
	 * parameter name used to pass the event name to trigger in portal.triggerEvent action urls
	 */
	public static final String PORTAL_TRIGGER_EVENT_ACTION_EVENTNAME_PARAMETER = "event";

	/**
	 * Flag is set to request when the portal page was verified.
	 */
	public static final String PORTAL_PAGE_VERIFIED = "elbedor-portalpage-verified";

	private PortalWrapper wrapper;
	private SessionHandler session;
	private SessionResolver sessionResolver;
	private AuthenticationResult authResult;

	/**
	 * Parsed form of the current request. parseRequest replaces it at the start of every life
	 * cycle, and every later phase reads it through getPreparedRequest.
	 */
	private PreparedRequest preparedRequest;
	private UserPortalTemplate portalTemplate;
	private EventBroker eventBroker;
	/**
	 * Portal action handler id to handler. Filled by initPortal and setPortalTemplate;
	 * handleAction looks up the id named in the request here, and an id with no entry runs no
	 * handler.
	 */
	private HashMap portalActionHandlers;

	/**
	 * Private render parameters, module id to parameter name to values. They persist across
	 * requests and are replaced when a render URL, action response or event response for that
	 * module supplies new ones.
	 */
	private Map<String, Map<String, String[]>> renderParams;

	/**
	 * Public render parameters shared by all portlets, keyed by qualified name; each portlet
	 * application maps between these QNames and its portlets' own parameter names.
	 */
	private Map<QName, String[]> publicRenderParams;

	private Resolvable pboxResolver;
	private Resolvable variableResolver;
	private Resolvable debugResolver;
	private Changeable portalPropertyChanger;

	private AuthenticatedUser user;

	/**
	 * Set by setPortalTemplate and consumed once in updateModuleRequests, which fires
	 * onTemplateChange and clears it.
	 */
	private boolean templateChanged = false;
	/**
	 * Set through setTriggerLoginEvent; updateModuleRequests fires onLogin once, after all module
	 * requests and mode changes are applied, and clears it.
	 */
	private boolean triggerLoginEvent = false;
	/**
	 * Starts true so the first non-resource request handled by this instance fires
	 * onSessionCreate; initPortal does not touch it, so reset() does not make it fire again.
	 */
	private boolean triggerSessionCreateEvent = true;

	private LanguageContainer currentLanguageContainer;
	/**
	 * Current servlet request, set by doLifeCycle or setHttpRequest and nulled in doCleanup.
	 * getCurrentPortalPage, getAbsoluteUrl and the request resolver read it, so they need a live
	 * request.
	 */
	public HttpServletRequest request;
	private PortalLanguageResolver languageResolver;
	private Logger logger = NodeLogger.getLogger(this.getClass());
	/**
	 * Module id to portlet context, filled by createContext so every lookup for one id yields the
	 * same context object; initPortal replaces it with an empty map.
	 */
	private Map portletContextMap;
	private HttpServletResponse response;

	/**
	 * Portal page settings for the current user
	 */
	private PortalPagesUserSetting portalPages;

	/**
	 * Current portal page
	 */
	private String currentPortalPage;

	/**
	 * The current portal instance, stored for each thread in this thread local variable.
	 */
	private static ThreadLocal currentPortal = new ThreadLocal();

	/**
	 * The current rendered portal page.
	 */
	private ThreadLocal renderedPortalPage = new ThreadLocal();

	/**
	 * Get the current portal instance.
	 * 
	 * @return The current portal instance
	 * @throws IllegalStateException When the current portal wasn't set (the method is not invoked
	 *         in the request cycle)
	 */
	public static Portal getCurrentPortal() throws IllegalStateException {
		Object portal =currentPortal.get();
		if (portal instanceof Portal) {
			return (Portal)portal;
		}
		throw new IllegalStateException("Current portal not set. The method getCurrentPortal() must only be called within the request cycle.");
	}

	/**
	 * Set the current portal for this thread.
	 */
	public void setAsCurrentPortal() {
		currentPortal.set(this);
	}

	/**
	 * Reset the current portal for this thread
	 */
	public static void unsetCurrentPortal() {
		currentPortal.set(null);
	}

	/**
	 * Backs the "request" property. As an inner class it reads the enclosing portal's request
	 * field at lookup time, so it always reflects the request currently being processed.
	 */
	protected RequestResolver requestResolver;

	/**
	 * Backs the "response" property. A template or listener can set "redirect" on it; handleAction
	 * turns that value into an HTTP redirect and clears it.
	 */
	protected ResponseChangeable responseChangeable;

	/**
	 * The inner resolvers are created before initPortal because they are plain fields not rebuilt
	 * by it; initPortal then builds all per-user state from the wrapper's configuration.
	 */
	public Portal(PortalWrapper wrapper) {
		requestResolver = this.new RequestResolver();
		responseChangeable = this.new ResponseChangeable();

		this.wrapper = wrapper;
		this.initPortal();
	}

	/**
	 * Rebuilds all per-user state as on construction and then empties the session handler, so
	 * setSession must have been called before reset is used.
	 */
	public void reset() {
		this.initPortal();
		this.session.removeAll();
	}

	/**
	 * Runs the phases in order: parse, init, optional position snapshot, action, prepare render,
	 * resource serving or render, cleanup. An action that redirects returns OUTPUT_REDIRECT at
	 * once, so prepare render, rendering and doCleanup are not reached for that request. The outer
	 * finally clears the thread-local portal even when a phase throws.
	 */
	public int doLifeCycle(HttpServletRequest request, HttpServletResponse response,
	                       ServletContext servletContext, OutputStream binaryOutStream, StringBuffer textOut)
	        throws PortletException, IOException {
		try {
			// set the current portal instance for this thread
			currentPortal.set(this);

			// Within this class the request id only keys RuntimeProfiler marks; it is passed on to
			// the phase methods for the same purpose.
			Object requestId = request.getAttribute(PortalServlet.REQUESTCOUNTATTRIBUTE);

			this.request = request;
			this.response = response;
			// The broker stays locked while parseRequest runs and module requests are rebuilt;
			// updateModuleRequests unlocks it only after every module has its new request.
			getEventBroker().setLocked(true);

			try {
				RuntimeProfiler.beginMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/parseRequest",
						requestId);
				parseRequest(request);
			} finally {
				RuntimeProfiler.endMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/parseRequest",
						requestId);
			}

			try {
				RuntimeProfiler.beginMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/doInit",
						requestId);
				doInit(requestId);
			} finally {
				RuntimeProfiler.endMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/doInit",
						requestId);
			}

			// set the positions map in an attribute
			if (wrapper.isPortalPages() && ElbedorPortletURL.isAjaxReloadRequest(request)) {
				// The snapshot must be taken before handleAction, because the action may move
				// portlets between positions; doRender later diffs against it.
				this.storeCurrentPortletPositions(request);
			}

			try {
				try {
					RuntimeProfiler.beginMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/doInit",
							requestId);

					// Only a redirect ends the cycle here. Any exception escaping the action
					// phase, including an unknown action module id, is logged and the page is
					// still prepared and rendered.
					int retVal = handleAction(requestId);

					// redirect was generated due action. don't render page.
					if (retVal == OUTPUT_REDIRECT) {
						return retVal;
					}
				} catch (Exception e) {
					logger.error("Error while handleAction", e);
				}

			} finally {
				RuntimeProfiler.endMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/doInit",
						requestId);
			}

			try {
				RuntimeProfiler.beginMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/prepareRender",
						requestId);
				prepareRender(requestId);
			} finally {
				RuntimeProfiler.endMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/prepareRender",
						requestId);
			}

			// Locks the broker again once onPrepareRender has been distributed, for the serve or
			// render phase that follows.
			getEventBroker().setLocked(true);

			int retval = 0;

			// Resource requests skip template rendering and post processing; doServeResource
			// writes to the HTTP response itself.
			if (preparedRequest.isResourceRequest()) {
				try {
					RuntimeProfiler.beginMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/serveResource",
						requestId);
					retval = doServeResource(request, response);
				} finally {
					RuntimeProfiler.endMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/serveResource",
						requestId);
				}
			} else {
				try {
					RuntimeProfiler.beginMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/render",
						requestId);
					retval = doRender(request, response, binaryOutStream, textOut);
				} finally {
					RuntimeProfiler.endMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/render",
						requestId);
				}
			}

			try {
				RuntimeProfiler.beginMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/doCleanup",
						requestId);
				// A failure while detaching request state is logged so the computed return value
				// still reaches the caller.
				doCleanup();
			} catch (Exception e) {
				logger.error("Error while doCleanup", e);
			} finally {
				RuntimeProfiler.endMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/doCleanup",
						requestId);
			}

			return retval;
		} finally {
			// reset the current portal thread local
			currentPortal.set(null);
		}
	}

	/**
	 * Builds a resource request and response for the target portlet and calls serveResource on the
	 * portlet, or on its plugin when the URL names one. An unknown portlet id, or a plugin that is
	 * not a ResourceServingPortlet, raises PortletException. When the portlet has no context
	 * nothing is served, yet OUTPUT_DIRECT is still returned so no page is rendered.
	 */
	private int doServeResource(HttpServletRequest request, HttpServletResponse response) throws PortletException, IOException {
		String resourceModuleId = preparedRequest.getResourceModuleId();
		String pluginId = preparedRequest.getPluginId();

		ElbedorPortlet portlet = getPortlet(resourceModuleId);

		if (portlet == null) {
			throw new PortletException("Did not find portlet with id {" + resourceModuleId + "} to serve the resource");
		}

		ElbedorPortletContext portletContext = (ElbedorPortletContext)portlet.getPortletContext();

		if (portletContext != null) {
			try {
				PortletApplication portletApplication = wrapper.getModuleLoader().getPortletApplication(
					portlet.getFullModuleType());
				ResourceRequest resourceRequest = new ElbedorResourceRequest(resourceModuleId, portletContext, request,
					new ElbedorPortletPreferences(request.getSession(),
						resourceModuleId, wrapper.getModuleLoader().getPortletConfiguration(portlet.getFullModuleType()),
						portletApplication.getPortletApplicationClassLoader(), true), this.getPublicRenderParameters(portlet.getModuleId()),
					wrapper.getPortalContext(), portletApplication.getContextPath(), portletApplication,
					portlet.getModuleType(), preparedRequest.getResourceId());
				// The last argument reads the portlet's "elbedor.actionurls.appendtimestamp"
				// parameter and defaults to true when it is absent or not convertible.
				ResourceResponse resourceResponse = new ElbedorResourceResponse(resourceModuleId,
						preparedRequest.getPboxId(), getAbsoluteUrl(), response,
						ObjectTransformer.getBoolean(portlet.getElbedorPortletContext().getStringModuleParameter("elbedor.actionurls.appendtimestamp"), true));
				
				
				// The portlet application's class loader is installed for the call and the
				// previous one restored in finally, together with the request context, so classes
				// from the portlet application resolve while it serves.
				ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();

				try {
					Thread.currentThread().setContextClassLoader(portletApplication.getPortletApplicationClassLoader());
					// Publishes portal, request, response and portlet so code running inside
					// serveResource can reach them through PortletRequestContext; reset in
					// finally.
					PortletRequestContext.set(this, resourceRequest, resourceResponse, portlet);

					if (pluginId != null) {
						ElbedorPlugin plugin = portlet.getPlugin(pluginId);

						if (plugin instanceof ResourceServingPortlet) {
							((ResourceServingPortlet)plugin).serveResource(resourceRequest, resourceResponse);
						} else {
							throw new PortletException("Did not find the plugin with id {" + pluginId
									+ "} in portlet {" + resourceModuleId + "} to serve the resource");
						}
					} else {
						portlet.serveResource(resourceRequest, resourceResponse);
					}
				} finally {
					PortletRequestContext.reset();
					Thread.currentThread().setContextClassLoader(oldClassLoader);
				}
			} catch (NodeException e) {
				throw new PortletException(e);
			}
		}

		return Portal.OUTPUT_DIRECT; // do not render template anymore
	}

	/**
	 * Publishes a portal-only request context while updateModuleRequests rebuilds module requests
	 * and fires pending lifecycle events, and resets it even when that fails.
	 */
	private void doInit(Object requestId) {
		getInitializer();

		try {
			// make sure the request information is set
			RuntimeProfiler.beginMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/doInit/updateModuleRequests", requestId);

			PortletRequestContext.set(this, null, null, null);
			updateModuleRequests(requestId);
		} finally {
			PortletRequestContext.reset();
			RuntimeProfiler.endMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/doInit/updateModuleRequests", requestId);
		}
	}

	/**
	 * Set the servlet request.
	 */
	public void setHttpRequest( HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * Detaches the servlet request, response and each module's portlet request, so nothing
	 * request-scoped is held by this long-lived per-user object between requests.
	 */
	private void doCleanup() {
		request = null;
		response = null;
		UserPortalTemplate template = getTemplate();
		if (template != null) {
			Map portlets = template.getModuleMap();
			if (portlets != null) {
				Iterator iter = portlets.values().iterator();
				while (iter.hasNext()) {
					ElbedorPortlet portlet = (ElbedorPortlet)iter.next();
					portlet.setRequest(null);
				}
			}
		}
	}

	/**
	 * Public render parameters removed by the URL are dropped first. Then, for an ordinary render
	 * URL (neither binary window state nor resource request), the target module's private render
	 * parameters are replaced by the request parameters; binary and resource URLs leave the stored
	 * parameters as they were.
	 */
	private void parseRequest( HttpServletRequest request) {
		PreparedRequest pRequest = new PreparedRequest(request);

		this.removePublicRenderParameters(pRequest.getAffectedModuleId(), pRequest.getRemovedPublicRenderParams());

		String renderModule = pRequest.getRenderModuleId();
		if (renderModule != null && !pRequest.isBinaryWindowState() && !pRequest.isResourceRequest()) {
			Map params = pRequest.getRequestParameters();
			setRenderParameters(renderModule, params, true);
		}
		this.preparedRequest = pRequest;
	}

	/**
	 * Runs at most one action per request: a portlet or plugin action when the URL names an action
	 * module, otherwise the portal action handler named in the URL, if registered. Returns
	 * OUTPUT_REDIRECT after sending a redirect and 0 otherwise. Exceptions thrown inside the
	 * portlet action path are logged as fatal and 0 is returned, so rendering proceeds.
	 */
	private int handleAction(Object requestId) throws PortletException, IOException {
		PreparedRequest pRequest = getPreparedRequest();
		String actionModuleId = pRequest.getActionModuleId();

		String pboxId = pRequest.getPboxId();

		if (actionModuleId != null) {
			// An id of the form "module.plugin" is reduced to the part before the first dot, so
			// "news.comments" looks up module "news".
			ElbedorPortlet module = getConcreteModule(actionModuleId);
			if (module == null) {
				throw new IllegalStateException("Unkown module-id: " + actionModuleId);
			}
			ElbedorActionResponse response = new ElbedorActionResponse(actionModuleId, pboxId,
			        module.getPortletConfig());
			PortletPosition position = null;
			PortletInPosition portletInPosition = null;
			try {
				String PluginID = pRequest.getPluginId();

				// Action parameters are the request parameters merged with this module's public
				// render parameters; for a name present in both, the request values come first.
				ElbedorActionRequest request = new ElbedorActionRequest(module.getPortletRequest(),
						mergeParameters(pRequest.getRequestParameters(), this.getPublicRenderParameters(actionModuleId)), pRequest.getServletRequest()
						.getMethod());

				// Portal pages mode takes mode, state and the namespace "positionId.portletId"
				// from the portlet's position on the addressed page, or on the current page when
				// the URL names none; when the portlet is not in that position the namespace is
				// "pboxId.moduleId".
				if (wrapper.isPortalPages()) {
					String portalPageId = pRequest.getPortalPage();
					PortalPage portalPage = null;
					if (portalPageId != null) {
						portalPage = this.portalPages.getPortalPage(portalPageId, this.wrapper.getPortalPagesConfiguration());
					} else {
						portalPage = this.getCurrentPortalPage();
					}

					position = portalPage.getPosition(pboxId);

					portletInPosition = position != null ? position.getPortlet(actionModuleId) : null;

					if (portletInPosition != null) {
						request.setAttribute("com.elbedor.actionnamespace",
								position.getId() + "." +
								portletInPosition.getId());
						request.setPortletMode(portletInPosition.getPortletMode());
						request.setWindowState(portletInPosition.getWindowState());
					} else {
						request.setAttribute("com.elbedor.actionnamespace",
								pboxId + "." + actionModuleId);
					}

					// Mode and state given in the URL override the stored ones for this action and
					// are also written to the position, so later renders keep them.
					PortletMode portletMode = pRequest.getPortletMode();
					WindowState windowState = pRequest.getWindowState();

					if (portletMode != null) {
						request.setPortletMode(portletMode);
						if (portletInPosition != null) {
							portletInPosition.setPortletMode(portletMode);
						}
					}

					if (windowState != null) {
						request.setWindowState(windowState);
						if (portletInPosition != null) {
							portletInPosition.setWindowState(windowState);
						}
					}
				} else {
					// Template mode: the PBox named in the URL supplies stored mode, state and the
					// namespace "pboxId.moduleId"; without a PBox the namespace is just the module
					// id.
					PBox pBox = getTemplate().getPBox(pboxId);

					if (pBox != null) {
						request.setPortletMode(pBox.getPortletMode());
						request.setWindowState(pBox.getWindowState());
						request.setAttribute("com.elbedor.actionnamespace",
								pBox.getId() + "." +
								actionModuleId);
					} else {
						request.setAttribute("com.elbedor.actionnamespace",
								actionModuleId);
					}

					// As in portal pages mode, URL values override the PBox settings and are
					// stored back on the PBox.
					PortletMode portletMode = pRequest.getPortletMode();
					WindowState windowState = pRequest.getWindowState();

					if (portletMode != null) {
						request.setPortletMode(portletMode);
						if (pBox != null) {
							pBox.setPortletMode(portletMode);
						}
					}

					if (windowState != null) {
						request.setWindowState(windowState);
						if (pBox != null) {
							pBox.setWindowState(windowState);
						}
					}
				}

				// generics portletClass should be always used
				String portletClass = getElbedorPortletClass(module);

				// A plugin action runs only when the module returns a plugin for the id; otherwise
				// no action code runs. Any Throwable from the portlet is wrapped in
				// PortletException, and the request context and profiler marks are closed in
				// finally.
				if (PluginID != null) {
					ElbedorPlugin plugin = module.getPlugin(PluginID);

					if (plugin != null) {
						try {
							RuntimeProfiler.beginMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/handleAction/processPluginAction", requestId);

							RuntimeProfiler.beginMark("Portlet.processAction", portletClass);
							RuntimeProfiler.beginMark("Portlet.processAction/instance", module.getModuleId());
							RuntimeProfiler.beginMark("Plugin.processAction", plugin.getClass().getName());
							RuntimeProfiler.beginMark("Plugin.processAction/instance", plugin);
							PortletRequestContext.set(this, request, response, module);
							module.processPluginAction(PluginID, request, response);
							module.afterProcessPluginAction(PluginID, request, response);
						} catch (Throwable ex) {
							throw new PortletException(ex);
						} finally {
							PortletRequestContext.reset();
							RuntimeProfiler.endMark("Plugin.processAction/instance", plugin);
							RuntimeProfiler.endMark("Plugin.processAction", plugin.getClass().getName());
							RuntimeProfiler.endMark("Portlet.processAction/instance", module.getModuleId());
							RuntimeProfiler.endMark("Portlet.processAction", portletClass);

							RuntimeProfiler.endMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/handleAction/processPluginAction", requestId);
						}
					}
				} else {
					try {
						RuntimeProfiler.beginMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/handleAction/processPortletAction", requestId);

						RuntimeProfiler.beginMark("Portlet.processAction", portletClass);
						RuntimeProfiler.beginMark("Portlet.processAction/instance", module.getModuleId());
						PortletRequestContext.set(this, request, response, module);
						module.processAction(request, response);
						module.afterProcessAction(request, response);
					} catch (Throwable ex) {
						throw new PortletException(ex);
					} finally {
						PortletRequestContext.reset();
						RuntimeProfiler.endMark("Portlet.processAction/instance", module.getModuleId());
						RuntimeProfiler.endMark("Portlet.processAction", portletClass);

						RuntimeProfiler.endMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/handleAction/processPortletAction", requestId);
					}
				}

				// check for a redirection, either set in the action response or through the response property
				String redirectLocation = response.getRedirectLocation() != null ? response.getRedirectLocation() : responseChangeable.getRedirectLocation();
				// The redirect from the response property is cleared whether or not it is used, so
				// it cannot carry over to a later request; a redirect set on the action response
				// takes precedence over it.
				responseChangeable.redirectLocation = null;

				// Without a redirect, the action response's render parameters replace the module's
				// stored ones, removed public parameters are dropped, mode and state changes are
				// applied, and events the portlet published are delivered before rendering.
				if (redirectLocation == null) {
					setRenderParameters(actionModuleId, response.getRenderParameterMap(), true);
					removePublicRenderParameters(actionModuleId, response.getRemovedPublicRenderParams());

					// handling of the portlet mode and window state changes
					portletInPosition = position != null ? position.getPortlet(actionModuleId) : null;

					// Copying mode and state into the prepared request makes the render phase use
					// what the action chose; in portal pages mode they are also persisted on the
					// position.
					if (response.getPortletMode() != null) {
						pRequest.setPortletMode(response.getPortletMode());
						if (wrapper.isPortalPages() && portletInPosition != null) {
							portletInPosition.setPortletMode(response.getPortletMode());
						}
					}

					if (response.getWindowState() != null) {
						pRequest.setWindowState(response.getWindowState());
						if (wrapper.isPortalPages() && portletInPosition != null) {
							portletInPosition.setWindowState(response.getWindowState());
						}
					}

					if (response.isEventsSet()) {
						handleEvents(response.getEvents());
					}

					return 0;
				}

				// this.response is needed here because the local variable named response is the
				// portlet action response, not the servlet response.
				this.response.sendRedirect(redirectLocation);
				return OUTPUT_REDIRECT;
			} catch (Exception e) {
				NodeLogger.getLogger(this.getClass()).fatal("error while processing action for module '" +
				        actionModuleId + "'", e);
			}

			return 0;
		}

		// Reached only when the URL names no action module, so a portlet action and a portal
		// action never run in the same request.
		String portalActionHandlerId = pRequest.getPortalActionHandlerId();

		if (portalActionHandlerId != null) {
			PortalActionHandler handler = getPortalActionHandler(portalActionHandlerId);

			if (handler != null) {
				try {
					RuntimeProfiler.beginMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/handleAction/handlePortalAction", requestId);

					PortletRequestContext.set(this, null, null, null);
					
					// The handler id is passed along because one handler object can be registered
					// under several ids, as this portal is, and branches on it.
					handler.handlePortalAction(portalActionHandlerId, this, new DefaultParameterDispatcher(pRequest.getRequestParameters()));
				} finally {
					PortletRequestContext.reset();
					RuntimeProfiler.endMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/handleAction/handlePortalAction", requestId);
				}
			}
		}

		// check for a redirection set through the response property
		String redirectLocation = responseChangeable.getRedirectLocation();
		// Catches a redirect set through the response property by the portal action handler or
		// earlier in this request; it is sent once and cleared.
		if (redirectLocation != null) {
			responseChangeable.redirectLocation = null;
			this.response.sendRedirect(redirectLocation);
			return OUTPUT_REDIRECT;
		}

		return 0;
	}

	/**
	 * Maps each portlet application to the names of its portlets that process the given event
	 * QName; applications without such a portlet are left out, so an empty map means no
	 * application has a processor for it.
	 */
	private Map getEventProcessingPortlets(QName qName) {
		Map eventProcessingPortletMap = new HashMap();

		PortletApplication[] portletApplications = getModuleLoader().getPortletApplications();

		for (int i = 0; i < portletApplications.length; i++) {
			List eventProcessingPortlets = portletApplications[i].getEventProcessingPortlets(qName);

			if (!eventProcessingPortlets.isEmpty()) {
				eventProcessingPortletMap.put(portletApplications[i], eventProcessingPortlets);
			}
		}

		return eventProcessingPortletMap;
	}

	/**
	 * Delivers one event to one portlet; portlets not implementing EventPortlet are ignored. The
	 * portlet's cache is cleared and it is marked changed for ajax reload, processEvent runs, and
	 * the event response is applied like an action response: render parameters replace stored
	 * ones, mode and state go to the position or PBox, and events it publishes are delivered
	 * through handleEvents.
	 */
	private void handleEvent(String id, ElbedorPortlet portlet, PortletApplication portletApplication, Event event,
			PortletPosition position, PBox pBox) throws Throwable {
		if (portlet instanceof EventPortlet) {
			// clear the portlet cache
			PortletCache.clearCache(getPreparedRequest().getServletRequest().getSession().getId(), portlet);
			// Marking the portlet changed adds it to the request's reload collection, so an ajax
			// reload response includes its new content.
			setPortletChanged(portlet);

			EventPortlet eventPortlet = (EventPortlet)portlet;
			EventRequestImpl eventRequest = new EventRequestImpl(id, portlet.getElbedorPortletContext(),
					request,
					new ElbedorPortletPreferences(request.getSession(),
						id, wrapper.getModuleLoader().getPortletConfiguration(portlet.getFullModuleType()),
						portletApplication.getPortletApplicationClassLoader(), true),
					getRenderParameterMap(id),
					getPublicRenderParameters(id),
					wrapper.getPortalContext(),
					portletApplication.getContextPath(),
					portletApplication, portlet.getModuleType(), event);
			// The response namespace is the position id in portal pages mode, otherwise the PBox
			// id, otherwise null.
			EventResponseImpl eventResponse = new EventResponseImpl(id, position != null ? position.getId() :
					pBox != null ? pBox.getId() : null, portlet.getPortletConfig());

			try {
				PortletRequestContext.set(this, eventRequest, eventResponse, portlet);
				eventPortlet.processEvent(eventRequest, eventResponse);
			} finally {
				PortletRequestContext.reset();
			}

			setRenderParameters(id, eventResponse.getRenderParameterMap(), true);
			removePublicRenderParameters(id, eventResponse.getRemovedPublicRenderParams());

			if (eventResponse.getPortletMode() != null) {
				if (position != null) {
					PortletInPosition inPosition = position.getPortlet(id);

					if (inPosition != null) {
						inPosition.setPortletMode(eventResponse.getPortletMode());
					}
				} else if (pBox != null) {
					pBox.setPortletMode(eventResponse.getPortletMode());
				}
			}

			if (eventResponse.getWindowState() != null) {
				if (position != null) {
					PortletInPosition inPosition = position.getPortlet(id);

					if (inPosition != null) {
						inPosition.setWindowState(eventResponse.getWindowState());
					}
				} else if (pBox != null) {
					pBox.setWindowState(eventResponse.getWindowState());
				}
			}

			if (eventResponse.isEventsSet()) {
				handleEvents(eventResponse.getEvents());
			}
		}
	}

	/**
	 * For each event, finds the applications that declare a processor for its QName, then walks
	 * the placed portlets (every position of every page in portal pages mode, every PBox of the
	 * template otherwise) and calls handleEvent for each portlet whose application and portlet
	 * name match. A failure in one portlet is logged and delivery continues with the others.
	 */
	private void handleEvents(List events) {
		if (ObjectTransformer.isEmpty(events)) {
			return;
		}

		Iterator iterator = events.iterator();
		Event event = null;

		while (iterator.hasNext()) {
			event = (Event)iterator.next();

			Map eventProcessingPortlets = getEventProcessingPortlets(event.getQName());

			if (!eventProcessingPortlets.isEmpty()) {
				if (wrapper.isPortalPages()) {
					// Iterates all of the user's pages, not only the current one, so portlets
					// placed on other pages also receive the event.
					Map pagesMap = portalPages.portalPagesMap(wrapper.getPortalPagesConfiguration(), false, false);
					Iterator iterator2 = pagesMap.values().iterator();

					while (iterator2.hasNext()) {
						PortalPage page = (PortalPage)iterator2.next();

						// Pages without positions have no portlets to notify.
						if (!page.isSetPositions()) {
							continue;
						}

						JAXBpositionType[] positions = page.getPositions().getPosition();

						for (int i = 0; i < positions.length; i++) {
							if (positions[i].isSetPortlets()) {
								JAXBportletType[] portlets = positions[i].getPortlets().getPortlet();

								for (int j = 0; j < portlets.length; j++) {
									ElbedorPortlet portlet = getPortlet(portlets[j].getId());

									if (portlet != null) {
										PortletApplication portletApplication = wrapper.getModuleLoader().
												getPortletApplication(portlet.getFullModuleType());

										if (eventProcessingPortlets.containsKey(portletApplication) &&
												((List)eventProcessingPortlets.get(portletApplication)).contains(portlet.getPortletConfig().getPortletName())) {
											try {
												// The JAXB position is passed as a PortletPosition
												// so handleEvent can store mode and state changes on
												// it.
												handleEvent(portlets[j].getId(), portlet, portletApplication, event, (PortletPosition)positions[i], null);
											} catch (Throwable e) {
												logger.error("Error while processing event for portlet " + portlets[j].getId(), e);
											}
										}
									}
								}
							}
						}
					}
				} else {
					PBox[] pBoxes = getTemplate().getPBoxes(true);

					for (int i = 0; i < pBoxes.length; i++) {
						ElbedorPortlet portlet = pBoxes[i].getModule();

						if (portlet != null) {
							PortletApplication portletApplication = wrapper.getModuleLoader().
									getPortletApplication(portlet.getFullModuleType());

							if (eventProcessingPortlets.containsKey(portletApplication) &&
									((List)eventProcessingPortlets.get(portletApplication)).contains(portlet.getPortletConfig().getPortletName())) {
								try {
									handleEvent(pBoxes[i].getModuleId(), portlet, portletApplication, event, null, pBoxes[i]);
								} catch (Throwable e) {
									logger.error("Error while processing event for portlet " + pBoxes[i].getModuleId(), e);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns null for a null portlet; callers such as setRenderParameters rely on this to skip
	 * public parameter handling.
	 */
	public PortletApplication getPortletApplication(ElbedorPortlet portlet) {
		if (portlet == null) {
			return null;
		}

		return wrapper.getModuleLoader().getPortletApplication(portlet.getFullModuleType());
	}

	/**
	 * Fires onPrepareRender only for ordinary page requests; binary window state and resource
	 * requests do not trigger it.
	 */
	private void prepareRender(Object requestId) {
		if (!getPreparedRequest().isBinaryWindowState() && !getPreparedRequest().isResourceRequest()) {
			try {
				RuntimeProfiler.beginMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/prepareRender/onPrepareRender", requestId);

				PortletRequestContext.set(this, null, null, null);
				triggerEvent(new DefaultActionEvent(EVENT_ON_PREPARE_RENDER));
			} finally {
				PortletRequestContext.reset();
				RuntimeProfiler.endMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/prepareRender/onPrepareRender", requestId);
			}
		}
	}

	/**
	 * Chooses one of three paths. Binary window state renders only the affected portlet through a
	 * freshly built portlet request and returns OUTPUT_BINARY; SINGLE window state, requested in
	 * the URL or stored on the PBox, renders only the affected module and also returns
	 * OUTPUT_BINARY; anything else renders the full template or portal page into the text buffer,
	 * post-processes it and returns OUTPUT_TEXT. The affected portlet's cache is cleared first so
	 * it renders fresh.
	 */
	private int doRender(HttpServletRequest request, HttpServletResponse response,
	                     OutputStream stream, StringBuffer output) throws PortletException, IOException {

		Object requestId = request.getAttribute(PortalServlet.REQUESTCOUNTATTRIBUTE);

		PreparedRequest pRequest = getPreparedRequest();

		// Window state
		WindowState requestedWindowState = pRequest.getWindowState();

		// PBox to render
		PBox affectedPBox = getTemplate().getPBox(pRequest.getPboxId());

		// flag to indicate whether post processing is done
		boolean doPostProcessing = true;

		// retrieve the affected portlet
		ElbedorPortlet affectedPortlet = getTemplate().getModule(preparedRequest.getAffectedModuleId());

		if (!wrapper.isPortalPages() && affectedPortlet != null) {
			// clear the portlet cache
			String sessionId = pRequest.getServletRequest().getSession().getId();
			PortletCache.clearCache(sessionId, affectedPortlet);
		} else if (wrapper.isPortalPages()) {
			ElbedorPortlet portlet = getPortlet(pRequest.getAffectedModuleId());
			if (portlet != null) {
				PortletCache.clearCache(pRequest.getServletRequest().getSession().getId(), portlet);
			}
		}

		if (pRequest.isBinaryWindowState()) {
			String moduleId = pRequest.getAffectedModuleId();
			String pluginId = pRequest.getPluginId();

			try {
				RuntimeProfiler.beginMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/render/UserPortalTemplate.renderSingle", requestId);

				// This path needs an existing affected portlet; any error raised while rendering
				// it is wrapped in a PortletException below.
				ElbedorPortletContext portletContext = (ElbedorPortletContext)affectedPortlet.getPortletContext();

				if (portletContext != null) {
					PortletApplication portletApplication = wrapper.getModuleLoader().getPortletApplication(
						affectedPortlet.getFullModuleType());

					ElbedorPortletRequest portletRequest = new ElbedorPortletRequest(moduleId, portletContext,
							request,
							new ElbedorPortletPreferences(request.getSession(),
								moduleId, wrapper.getModuleLoader().getPortletConfiguration(affectedPortlet.getFullModuleType()),
								portletApplication.getPortletApplicationClassLoader(), true),
								pRequest.getRequestParameters(),
								getPublicRenderParameters(moduleId),
								wrapper.getPortalContext(),
								portletApplication.getContextPath(), portletApplication,
								affectedPortlet.getModuleType());

					// Portlet wrapper modules render in the mode from the URL; every other module
					// type is rendered in FULL mode.
					getTemplate().render(moduleId, pluginId, request, pRequest, response,
						this, stream, null, affectedPortlet instanceof com.elbedor.portalnode.genericmodules.PortletWrapperModule ? pRequest.getPortletMode() : ElbedorPortletMode.FULL, wrapper, portletRequest);
				}
			} catch (Throwable ex) {
				throw new PortletException("Error while rendering portlet", ex);
			} finally {
				RuntimeProfiler.endMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/render/UserPortalTemplate.renderSingle", requestId);
			}
			return OUTPUT_BINARY;
		} else if (ElbedorWindowState.SINGLE.equals(requestedWindowState) ||
				(affectedPBox != null && ElbedorWindowState.SINGLE.equals(affectedPBox.getWindowState()))) {
			String moduleId = pRequest.getAffectedModuleId();

			try {
				RuntimeProfiler.beginMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/render/UserPortalTemplate.renderSingle", requestId);

				// When the PBox exists its stored window state and portlet mode are used; only
				// without a PBox do the URL values apply.
				getTemplate().render(moduleId, null, request, null, response,
				        this, stream, affectedPBox != null ? affectedPBox.getWindowState() : requestedWindowState,
				        affectedPBox != null ? affectedPBox.getPortletMode() : pRequest.getPortletMode(), wrapper, null);
			} catch (Throwable ex) {
				throw new PortletException("Error while rendering portlet", ex);
			} finally {
				RuntimeProfiler.endMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/render/UserPortalTemplate.renderSingle", requestId);
			}
			return OUTPUT_BINARY;
		} else {
			try {
				RuntimeProfiler.beginMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/render/UserPortalTemplate.render", requestId);

				if (wrapper.isPortalPages()) {
					String portalPageId = pRequest.getPortalPage();
					PortalPage page = null;

					if (portalPageId != null) {
						page = this.portalPages.getPortalPage(portalPageId,
							wrapper.getPortalPagesConfiguration());
					}

					// Ajax reload: the answer is a JSON array instead of HTML, with one
					// "ELBEDOR.PortletReload.renderPortlet" call per portlet reported by
					// getPositionsDiff against the pre-action snapshot and the reload list. Each
					// portlet is post-processed on its own, so the full-page post processing is
					// switched off.
					if (ElbedorPortletURL.isAjaxReloadRequest(request)) {
						doPostProcessing = false;
						page = page == null ? getCurrentPortalPage() : page;

						PortalTemplateProcessor processor = (PortalTemplateProcessor)getTemplateManager().getTemplateProcessor((ElbedorPortlet)null, null);

						JSONArray returnObject = new JSONArray();

						try {
						// get the previous reloaded elements
						Collection reloadList = ObjectTransformer.getCollection(this.getRequest().
								getAttribute(PORTLETRELOAD_LISTNAME), new Vector());

						// The reload collection holds the ids marked by onChange events and
						// setPortletChanged during this request; the affected module is added to
						// it as well.
						reloadList.add(pRequest.getAffectedModuleId());
						// The key of the result is the position id and the value the list of
						// PortletInIndex entries for that position.
						Map positionDiff = page.getPositionsDiff((Map)this.getRequest().getAttribute(PORTLETRELOAD_POSITIONSMAP), reloadList);

						Iterator iterator = positionDiff.entrySet().iterator();

						while (iterator.hasNext()) {
							Map.Entry entry = (Map.Entry)iterator.next();

							// A null position key becomes an empty string in the JSON.
							String positionId = ObjectTransformer.getString(entry.getKey(), "");
							List portlets = (List)entry.getValue();

							for (Iterator iterator2 = portlets.iterator(); iterator2.hasNext();) {
								PortalPage.PortletInIndex portletInIndex = (PortalPage.PortletInIndex)iterator2.next();

								ElbedorPortlet portlet = null;

								// An entry without a portlet id, or whose id resolves to no
								// portlet, still goes into the array, with empty content.
								if (!StringUtils.isEmpty(portletInIndex.getPortletId())) {
									portlet = this.getPortlet(portletInIndex.getPortletId());
								}

								JSONObject renderPortlet = new JSONObject();

								renderPortlet.put("portletId", portletInIndex.getPortletId());
								renderPortlet.put("portletPosition", positionId);
								renderPortlet.put("portletPositionIndex", portletInIndex.getIndex());

								if (portlet != null) {
									// Renders the portlet by evaluating the template source
									// "$portal.page.positions.<position>.portlets.<moduleId>",
									// e.g. "$portal.page.positions.left.portlets.news" for module
									// news in position left.
									StringBuffer portletContent = new StringBuffer(processor.getOutputForSource("$portal.page.positions." +
											positionId + ".portlets." +
											portlet.getModuleId(), portlet));

									try {
										RuntimeProfiler.beginMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/render/doPostProcessing", requestId);
										doPostProcessing(requestId, portletContent);
									} finally {
										RuntimeProfiler.endMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/render/doPostProcessing", requestId);
									}

									renderPortlet.put("portletContent", portletContent.toString());
								} else {
									renderPortlet.put("portletContent", "");
								}

								JSONObject renderCall = new JSONObject();

								renderCall.put("functionName", "ELBEDOR.PortletReload.renderPortlet");
								renderCall.put("parameters", renderPortlet);

								returnObject.put(renderCall);
							}
						}
						} finally {
							if (processor != null) {
								// The processor is borrowed from the template manager and returned
								// in finally, even when building the JSON fails.
								getTemplateManager().returnTemplateProcessor(processor);
							}
						}

						output.append(returnObject.toString());
						// The JSON array is written to the text buffer and the caller receives
						// OUTPUT_TEXT, as for a full page.
						response.setContentType("application/javascript");
					} else if (page == null) {
						// When the URL names no page, or names one that the user settings do not
						// resolve, the current page is rendered.
						this.renderCurrentPortalPage(request, response, output);
					} else {
						// The named page is published in the thread local while it renders, so
						// getRenderedPortalPage and the "renderedpage" property see it instead of
						// the current page.
						setRenderedPortalPage(page);
						page.render(request, response, wrapper.getTemplateManager(), this, output);
						setRenderedPortalPage(null);
					}
				} else {
					getTemplate().render(requestId, response, this, output);
				}
			} catch (Throwable ex) {
				throw new PortletException("Error while rendering portlet", ex);
			} finally {
				RuntimeProfiler.endMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/render/UserPortalTemplate.render", requestId);
			}

			if (doPostProcessing) {
				try {
					RuntimeProfiler.beginMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/render/doPostProcessing", requestId);
					doPostProcessing(requestId, output);
				} finally {
					RuntimeProfiler.endMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/render/doPostProcessing", requestId);
				}
			}

			return OUTPUT_TEXT;
		}
	}

	/**
	 * Method to store all the current portlet positions
	 * @param request
	 */
	private void storeCurrentPortletPositions(HttpServletRequest request) {
		// remember the old positions
		PortalPage page = this.getCurrentPortalPage();

		// Stored as a request attribute so the snapshot is still available when doRender computes
		// the diff later in the same request.
		request.setAttribute(PORTLETRELOAD_POSITIONSMAP, page.getPositionsMap());
	}

	/**
	 * Method to render the current portal page
	 * @param request
	 * @param response
	 * @param output
	 * @throws PortletException
	 * @throws IOException
	 */
	private void renderCurrentPortalPage(HttpServletRequest request, HttpServletResponse response, StringBuffer output) throws PortletException, IOException {
		this.getCurrentPortalPage().render(request, response, wrapper.getTemplateManager(), this, output);
	}

	/**
	 * Get the current portal page
	 * @return current portal page
	 */
	protected PortalPage getCurrentPortalPage() {
		PortalPage portalPage = null;
		// Page verification runs at most once per request: the first call sets
		// PORTAL_PAGE_VERIFIED on the request and later calls skip verify. This reads the current
		// request, so it only works inside the request cycle.
		boolean needsVerify = !ObjectTransformer.getBoolean(this.request.getAttribute(PORTAL_PAGE_VERIFIED), false);

		if (this.currentPortalPage == null) {
			portalPage = this.portalPages.getFirstPortalPage(this.wrapper.getPortalPagesConfiguration());
			if (portalPage != null) {
				this.currentPortalPage = portalPage.getId();
			}
		} else {
			portalPage = this.portalPages.getPortalPage(this.currentPortalPage, wrapper.getPortalPagesConfiguration());
		}

		// Falls back to the first configured page when the stored id does not resolve or the page
		// fails verification, and makes that page current.
		if (portalPage == null || (needsVerify && !portalPage.verify())) {
			portalPage = this.portalPages.getFirstPortalPage(this.wrapper.getPortalPagesConfiguration());
			this.currentPortalPage = portalPage.getId();
		}

		this.request.setAttribute(PORTAL_PAGE_VERIFIED, Boolean.TRUE);

		return portalPage;
	}

	/**
	 * Get the current rendered portal page. This will return null, if currently no portal page is
	 * rendered or a different portal page is rendered than the current one (that means when the
	 * current portal page is not rendered but another portlet in one of the portal pages is
	 * serving a resource, this method will return null).
	 * Note that this portal page is only availably, if the protal pages mode is activated.
	 * @return The current rendered portal page or null if no portal page is rendered at the moment
	 */
	public PortalPage getRenderedPortalPage() {
		Object portalPage = renderedPortalPage.get();

		// Any value that is not a PortalPage, including the null set after rendering, yields null.
		if (portalPage instanceof PortalPage) {
			return (PortalPage)portalPage;
		}

		return null;
	}

	/**
	 * Set the current rendered portal page.
	 * @param portalPage The portal page that shall be set as the current rendered portal page.
	 */
	protected void setRenderedPortalPage(PortalPage portalPage) {
		renderedPortalPage.set(portalPage);
	}

	/**
	 * Method to process the plinks
	 * @param str
	 * @return
	 */
	public String processPLinks(String str) {
		// Delegates to the module configured under "portal.plinkprocessor" when it implements
		// PLinkProcessor; otherwise the text is returned unchanged.
		ElbedorPortlet plinkModule = getPLinkProcessorModule();

		if (plinkModule instanceof PLinkProcessor) {
			return ((PLinkProcessor)plinkModule).processPLinks(str);
		}

		return str;
	}

	/**
	 * Method to process the velocity plinks
	 * @param linkId
	 * @return
	 */
	public String processVelocityPLinks(String linkId) {
		ElbedorPortlet plinkModule = getPLinkProcessorModule();

		if (plinkModule instanceof PLinkProcessor) {
			return ((PLinkProcessor)plinkModule).processVelocityPLinks(linkId);
		}

		return linkId;
	}

	/**
	 * The property is read on every call and a warning is logged each time it is unset.
	 */
	private ElbedorPortlet getPLinkProcessorModule() {
		Properties prop = getProperties();
		String plinkModuleId = prop.getProperty("portal.plinkprocessor");

		if (plinkModuleId == null) {
			NodeLogger.getLogger(this.getClass()).warn("plinkprocessor not set, plink handling disabled.");
			return null;
		}

		return getTemplate().getModule(plinkModuleId);
	}

	/**
	 * Rewrites the buffer in place in three steps: plink processing, a second template pass when
	 * template engine 2 is used outside portal pages mode, and insertion of the head elements that
	 * portlets stored in the "javax.portlet.markup.head.element" request attribute.
	 */
	private void doPostProcessing(Object requestId, StringBuffer output) {
		String processedOutput = null;

		try {
			RuntimeProfiler.beginMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/render/doPostProcessing/processPLinks", requestId);

			processedOutput = processPLinks(output.toString());
		} finally {
			RuntimeProfiler.endMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/render/doPostProcessing/processPLinks", requestId);
		}

		// If the second pass throws, the error is logged and the plink-processed text is kept; the
		// processor is returned to the manager in every case.
		if (wrapper.isPortalTemplateEngine2() && !this.wrapper.isPortalPages()) {
			// process output a second time for pop-variables
			TemplateProcessor processor = getTemplateManager().getTemplateProcessor((ElbedorPortlet)null, null);

			try {
				RuntimeProfiler.beginMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/render/doPostProcessing/templateEngine2", requestId);

				if (processor instanceof PortalTemplateProcessor) {
					processedOutput = ((PortalTemplateProcessor)processor).getOutputForSource(processedOutput, this, false);
				}
			} catch (Exception ex) {
				NodeLogger.getLogger(this.getClass()).error("error while passing output through template engine", ex);
			} finally {
				if (processor != null) {
					getTemplateManager().returnTemplateProcessor(processor);
				}

				RuntimeProfiler.endMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/render/doPostProcessing/templateEngine2", requestId);
			}
		}

		// The content is replaced rather than a new buffer returned, because callers keep using
		// the StringBuffer they passed in.
		output.delete(0, output.length());
		output.append(processedOutput);

		// look for <head> tag and insert contents added to the head
		Collection headElements = ObjectTransformer.getCollection(request.getAttribute("javax.portlet.markup.head.element"), Collections.EMPTY_LIST);

		if (!headElements.isEmpty()) {
			StringBuffer completeHead = new StringBuffer();

			Iterator iterator = headElements.iterator();

			while (iterator.hasNext()) {
				completeHead.append((String)iterator.next());
			}

			// With "portal.headeratend" true the collected elements go directly before the first
			// "</head>"; otherwise directly after the opening head tag. When no matching tag is
			// found nothing is inserted.
			if (ObjectTransformer.getBoolean(getPortalParameter("portal.headeratend"), false)) {
				Pattern headPattern = Pattern.compile("(</head>)");
				Matcher matcher = headPattern.matcher(output);

				if (matcher.find()) {
					completeHead.append(matcher.group());
					output.replace(matcher.start(), matcher.end(), completeHead.toString());
				}
			} else {
				// Matches "<head>" and "<head lang="en">" but not "<header>", since after "head"
				// only whitespace, then a whitespace-led attribute part, then ">" may follow.
				Pattern headPattern = Pattern.compile("(<head\\s*(\\s[^>]*)?>)");
				Matcher matcher = headPattern.matcher(output);

				if (matcher.find()) {
					completeHead.replace(0, 0, matcher.group());
					output.replace(matcher.start(), matcher.end(), completeHead.toString());
				}
			}
		}
	}

	/**
	 * Uses the configured "portal.portalurlprefix" as URL base when set, else the current request
	 * URI.
	 */
	public PortalURL createPortalURL(String portalPart) {
		if (getPortalParameter("portal.portalurlprefix") != null) {
			return new ElbedorPortletURL(OUTPUT_REDIRECT, portalPart, getPortalParameter("portal.portalurlprefix").toString(), "");
		}

		return new ElbedorPortletURL(OUTPUT_REDIRECT, portalPart, getAbsoluteUrl(), "");
	}

	public Properties getProperties() {
		return wrapper.getElbedorProperties();
	}

	public ModuleDescriptor getModuleDescriptor(String type) {
		return getModuleLoader().getModuleDescriptor(type);
	}

	public AuthenticatedUser getUser() {
		return user;
	}

	/**
	 * Resolves a property path with this portal as root, so each path segment is looked up through
	 * getProperty and the resolvers it returns.
	 */
	public Object resolveProperty(String path) throws UnknownPropertyException {
		PropertyResolver resolver = new PropertyResolver(this);

		return resolver.resolve(path);
	}

	/**
	 * After setting the value, an onPropertyChange event carrying it as "value" is distributed on
	 * the path itself, so listeners registered for that path are told. If the broker refuses
	 * events the error is logged and the value stays set.
	 */
	public void setPortalProperty(String path, Object value) throws UnknownPropertyException, InsufficientPrivilegesException {
		PropertySetter setter = new PropertySetter(this);

		setter.setProperty(path, value);
		try {
			DefaultActionEvent event = new DefaultActionEvent("onPropertyChange");
			event.setParameter("value", value);
			getEventBroker().distributeEvent(event, path);
		} catch (NoEventsAllowedException e) {
			NodeLogger.getLogger(this.getClass()).error("NoEventsAllowed", e);
		}

	}

	/**
	 * Requires a PNode for the module. onParameterChange, with the parameter name and the previous
	 * ModuleParameter, goes only to listeners on "portal.modules.<moduleId>", and only when the
	 * node reports that the value changed.
	 */
	public void setModuleParameter(String moduleId, String parameterName, Object value) {
		PNode node = getTemplate().getPNode(moduleId);
		ModuleParameter oldParam = node.getModuleParameter(parameterName);

		boolean changed = node.setModuleParameter(parameterName, value);

		if (changed) {
			DefaultActionEvent event = new DefaultActionEvent(EVENT_ON_PARAMETER_CHANGE);
			event.setParameter("name", parameterName);
			event.setParameter("old", oldParam);

			try {
				// trigger for the module only
				getEventBroker().distributeEvent(event, POP_MODULES + "." + moduleId);
			} catch (NoEventsAllowedException e) {
				NodeLogger.getLogger(this.getClass()).warn("error while triggering event '" +
				        EVENT_ON_PARAMETER_CHANGE + "'", e);
			}
		}
	}

	/**
	 * Returns null when no template is set or the module has no PNode.
	 */
	public ModuleParameter getModuleParameter(String moduleId, String parameterName) {
		ModuleParameter ret = null;
		UserPortalTemplate templ = getTemplate();

		if (templ == null) {
			NodeLogger.getLogger(this.getClass()).error("cannot get module parameter " +
			        parameterName + " for module " + moduleId + ": template not yet set");
			return null;
		}

		PNode node = templ.getPNode(moduleId);

		if (node != null) {
			ret = node.getModuleParameter(parameterName);
		}
		return ret;
	}

	public Map getModuleParameterMap(String moduleId) {
		return getTemplate().getPNode(moduleId).getModuleParametersMap();
	}

	/**
	 * Returns null for a module with no stored parameters; getRenderParameterMap creates the entry
	 * instead.
	 */
	public Map<String, String[]> getRenderParameters(String moduleId) {
		return (Map)getRenderParameters().get(moduleId);
	}

	public Map<String, String[]> getRenderParameterMap(String moduleId) {
		Map<String, Map<String, String[]>> renderParameters = getRenderParameters();
		Map<String, String[]> renderMap = (Map)renderParameters.get(moduleId);

		// Creates and stores an empty map on first access, so writes through the returned map
		// persist for the module.
		if (renderMap == null) {
			renderMap = new HashMap<String, String[]>();
			renderParameters.put(moduleId, renderMap);
		}
		return renderMap;
	}

	public void setRenderParameters(String moduleId, Map<String, String[]> params) {
		this.setRenderParameters(moduleId, params, false);
	}

	/**
	 * Stores a module's render parameters, optionally clearing the old ones first. The portlet
	 * application first copies values of declared public render parameters into the shared map;
	 * those names are then left out of the private map, and the caches of portlets supporting a
	 * changed public parameter are cleared. Example: params page=[2], tag=[x] with "tag" public
	 * gives private page=[2] and shared tag QName=[x].
	 */
	public void setRenderParameters(String moduleId, Map<String, String[]> params, boolean clearFirst) {
		Map<String, String[]> renderMap = getRenderParameterMap(moduleId);

		if (clearFirst) {
			renderMap.clear();
		}

		ElbedorPortlet portlet = getPortlet(moduleId);
		PortletApplication app = this.getPortletApplication(portlet);
		List<PortletAppConfiguration.SupportedPublicRenderParameter> setPublicParams = null;

		if (app != null) {
			try {
				// The application reports each public parameter it took, with its identifier as
				// used in params and whether its shared value changed; a failure is logged and all
				// values are treated as private.
				setPublicParams = app.setPublicRenderParamValues(portlet.getModuleType(), params, publicRenderParams);
			} catch (NodeException e) {
				logger.error("Error while setting public render parameters for portlet " + moduleId, e);
			}
		}

		if (!ObjectTransformer.isEmpty(setPublicParams)) {
			// we will now take all parameters from params, that are not public render parameters
			// and add them to the renderMap, and we will also store the changed public render
			// parameters, so that we can clear the cache for all portlets supporting these
			// parameters later.
			List<QName> modified = new Vector<QName>();
			List<String> publicParams = new Vector<String>();

			for (PortletAppConfiguration.SupportedPublicRenderParameter supp : setPublicParams) {
				publicParams.add(supp.identifier);
				if (supp.modified) {
					modified.add(supp.name);
				}
			}

			for (Map.Entry<String, String[]> entry : params.entrySet()) {
				if (!publicParams.contains(entry.getKey())) {
					renderMap.put(entry.getKey(), entry.getValue());
				}
			}

			this.clearPortletCachesSupportingPublicRenderParamters(modified);
		} else {
			// No public parameters were set, or the module has no portlet application: every value
			// is stored as private.
			renderMap.putAll(params);
		}
	}

	/**
	 * Writes straight into the private map without checking for public render parameters.
	 */
	public void setRenderParameter(String moduleId, String parameterName, String[] values) {
		Map<String, String[]> renderMap = getRenderParameterMap(moduleId);

		renderMap.put(parameterName, values);
	}

	/**
	 * Remove public render parameters (back end method)
	 * @param moduleId id of the portlet that removes the public render parameters
	 * @param removedPublicRenderParams
	 */
	protected void removePublicRenderParameters(String moduleId, List<String> removedPublicRenderParams) {
		if (ObjectTransformer.isEmpty(moduleId) || ObjectTransformer.isEmpty(removedPublicRenderParams)) {
			return;
		}

		ElbedorPortlet portlet = getPortlet(moduleId);
		PortletApplication app = this.getPortletApplication(portlet);

		if (app != null) {
			try {
				// Maps the portlet's own parameter names to the shared QNames before they are
				// removed, then clears the caches of all portlets supporting them.
				List<QName> qNames = app.getPublicRenderParameters(portlet.getModuleType(), removedPublicRenderParams);

				for (QName name : qNames) {
					this.publicRenderParams.remove(name);
				}

				this.clearPortletCachesSupportingPublicRenderParamters(qNames);
			} catch (NodeException e) {
				logger.error("Error while removing public render parameters", e);
			}
		}
	}

	/**
	 * Clear the portlet cache of all portlets that support the given public render parameters
	 * @param qNames list of fully qualified public render parameters
	 */
	protected void clearPortletCachesSupportingPublicRenderParamters(List<QName> qNames) {
		// Checks every portlet entity of the template. The session id is read through
		// getCurrentPortal, so this must run while a portal is set on the current thread.
		Collection<ElbedorPortlet> portletEntities = this.getPortletEntities();

		for (ElbedorPortlet entity : portletEntities) {
			PortletApplication entityApp = this.getPortletApplication(entity);

			try {
				if (entityApp.isPortletSupportingPublicRenderParam(entity.getModuleType(), qNames)) {
					String sessionId = Portal.getCurrentPortal().getRequest().getSession().getId();
					PortletCache.clearCache(sessionId, entity);
				}
			} catch (NodeException e) {
				logger.error("Error while clearing portlet cache for " + entity.getFullModuleType() +
						" after public render parameter changed");
			}
		}
	}

	public boolean hasTemplate() {
		return portalTemplate != null;
	}

	/**
	 * Outside portal pages mode the template also becomes the portal action handler for id "r".
	 * templateChanged makes the next updateModuleRequests fire onTemplateChange.
	 */
	public void setPortalTemplate(UserPortalTemplate portalTemplate) {
		if (!wrapper.isPortalPages()) {
			setPortalActionHandler(PART_RENDERER, portalTemplate);
		}
		this.portalTemplate = portalTemplate;
		templateChanged = true;
	}

	public EventBroker getEventBroker() {
		return eventBroker;
	}

	public SessionHandler createSessionHandler(String moduleId) {
		return new PortletSessionHandler(moduleId, preparedRequest.getServletRequest().getSession());
	}

	/**
	 * The first call for a module id decides the context class: administration portlets get
	 * AdminElbedorPortletContext, all others ElbedorPortletContextImpl. Later calls for the same
	 * id return the cached context whatever type or class they pass.
	 */
	public ElbedorPortletContext createContext(String moduleId, String moduleType, String portletClass) {
		ElbedorPortletContext portletContext = null;

		if (!portletContextMap.containsKey(moduleId)) {
			if (AdministrationPortlet.class.getName().equals(portletClass)) {
				portletContext = new AdminElbedorPortletContext(moduleId, moduleType, wrapper.getModuleServletContext(moduleType), getModuleLoader());
			} else {
				portletContext = new ElbedorPortletContextImpl(moduleId, moduleType, wrapper.getModuleServletContext(moduleType));
			}
			portletContextMap.put(moduleId, portletContext);
		} else {
			portletContext = (ElbedorPortletContext)portletContextMap.get(moduleId);
		}
		return portletContext;
	}

	/**
	 * Creates fresh parameter and handler maps, resolvers, language container, a copy of the
	 * portal properties and a new event broker. In portal pages mode it also builds the user's
	 * page settings and registers handlers: "portalpage" and "r" go to the page settings, position
	 * change and trigger event to this portal.
	 */
	private void initPortal() {
		renderParams = new HashMap<String, Map<String, String[]>>();
		publicRenderParams = new HashMap<QName, String[]>();
		portalActionHandlers = new HashMap();
		portletContextMap = new HashMap();
		portalTemplate = null;
		user = null;
		preparedRequest = null;

		initPBoxResolver();
		initVariableResolver();
		initDebugResolver();
		currentLanguageContainer = new LanguageContainer(wrapper.getDefaultLanguage());
		languageResolver = new PortalLanguageResolver(this);

		// The portal properties are copied into a new map, so values set through the "properties"
		// resolver stay in this user's copy.
		portalPropertyChanger = new ChangeableMap(new HashMap(wrapper.getPortalProperties()));

		resetEventBroker();

		if (wrapper.isPortalPages()) {
			this.portalPages = new PortalPagesUserSetting(this.wrapper.getPortalPagesConfiguration());
			this.setPortalActionHandler("portalpage", this.portalPages);
			this.setPortalActionHandler(PART_RENDERER, this.portalPages);
			this.setPortalActionHandler(PORTLETPOSITIONCHANGE_PORTALACTION, this);
			this.setPortalActionHandler(PORTAL_TRIGGER_EVENT_ACTION, this);
		}
	}

	/*
	 * (non javadoc)
	 * 
	 * will clear all Listeners of the previous generated EventBroker
	 */
	public void resetEventBroker() {
		// A new broker drops every listener registered on the old one. In portal pages mode this
		// portal re-registers for "onChange" under "portal.events.portlet" to collect changed
		// portlets for ajax reload.
		eventBroker = new PortalEventBroker();

		if (wrapper.isPortalPages()) {
			eventBroker.addListener(this, "portal.events.portlet", "onChange");
		}
	}

	/**
	 * Load the settings of the user.
	 */
	public void loadStoredSettings() {
		// In portal pages mode with a "store" parameter, reads the user's serialized page settings
		// from the property path named there, unmarshals them with JAXB and merges them over the
		// configured pages. An optional "store.rule" expression, evaluated with "portal" bound to
		// this, decides whether to load. Any error is logged and the configured pages stay.
		// destroy writes the settings back to the same path.
		if (wrapper.isPortalPages()) {
			// set the current portal instance for this thread
			this.setAsCurrentPortal();

			// check for a stored configuration
			String storeTo = this.wrapper.getPortalPagesConfiguration().getParameter("store");

			if (!StringUtils.isEmpty(storeTo)) {
				String rule = this.wrapper.getPortalPagesConfiguration().getParameter("store.rule");

				try {
					boolean loadSettings = true;

					if (!StringUtils.isEmpty(rule)) {
						Expression expression = ExpressionParser.getInstance().parse(rule);
						ExpressionEvaluator evaluator = new ExpressionEvaluator();

						evaluator.setProperty("portal", this);
						loadSettings = evaluator.match(expression);
					}
					if (loadSettings) {
						// An empty or unresolvable value leaves the configured pages as they are.
						String storedSettings = ObjectTransformer.getString(this.resolveProperty(storeTo), null);

						if (!StringUtils.isEmpty(storedSettings)) {
							Object userSettings = JAXBHelper.unmarshall("com.elbedor.portalnode.portalpages",
								new InputSource(new StringReader(storedSettings)));

							// Anything other than a PortalPagesConfiguration is ignored; a
							// matching one is initialised before merging.
							if (userSettings instanceof PortalPagesConfiguration) {
								((PortalPagesConfiguration)userSettings).init();
								this.portalPages.mergeWith((PortalPagesConfiguration)userSettings, this.wrapper.getPortalPagesConfiguration(), true);
							}
						}
                    }
				} catch (Exception e) {
					logger.error("Error while loading stored portalpage settings", e);
				}
			}
		}
	}

	/**
	 * Builds the "vars" resolver: "time" and "date" formatted with "portal.timeformat" and
	 * "portal.dateformat" (defaults "H.m" and "d.M.yyyy"), "now" as a Date and "timestamp" in
	 * seconds; other keys give null. At 14:05 the default time pattern yields "14.5", since
	 * neither hours nor minutes are zero-padded.
	 */
	private void initVariableResolver() {
		Properties prop = getProperties();
		final SimpleDateFormat dateFormat = new SimpleDateFormat(prop.getProperty("portal.dateformat", "d.M.yyyy"));
		final SimpleDateFormat timeFormat =
		        new SimpleDateFormat(prop.getProperty("portal.timeformat", "H.m"));

		Resolvable variableResolver = new Resolvable() {

			public HashMap getPropertyNames() {
				return null;
			}

			public Object getProperty(String key) {
				if ("time".equals(key)) {
					return timeFormat.format(new Date(System.currentTimeMillis()));
				}

				if ("date".equals(key)) {
					return dateFormat.format(new Date(System.currentTimeMillis()));
				}

				if ("now".equals(key)) {
					return new Date(System.currentTimeMillis());
				}

				if ("timestamp".equals(key)) {
					// Milliseconds divided by 1000 gives whole seconds since the epoch, narrowed
					// to int.
					return new Integer((int)(System.currentTimeMillis() / 1000L));
				}

				return null;
			}

			public Object get(String key) {
				return getProperty(key);
			}

			public boolean canResolve() {
				return true;
			}
		};

		this.variableResolver = variableResolver;
	}

	/**
	 * Resolves only "echo", which returns a Changeable whose reads always give null and whose
	 * setProperty writes the name and value to the log at forced info level, so a template can log
	 * by setting a property under "debug.echo".
	 */
	private static class DebugResolver implements Resolvable {

		private static NodeLogger debugLogger = NodeLogger.getNodeLogger(DebugResolver.class);

		@Override
		public Object getProperty(String key) {
			return this.get(key);
		}

		@Override
		public Object get(String key) {
			if ("echo".equals(key)) {
				return new Changeable() {
					public Object getProperty(String key) {
						return null;
					}

					public Object get(String key) {
						return null;
					}

					public boolean canResolve() {
						return true;
					}

					public boolean setProperty(String name, Object value) throws InsufficientPrivilegesException {
						debugLogger.forceInfo("Debug echo {" + name + "}: " + value);
						return true;
					}
				};
			}
			return null;
		}

		@Override
		public boolean canResolve() {
			return true;
		}
	}

	private void initDebugResolver() {
		this.debugResolver = new DebugResolver();
	}

	/**
	 * Looks the key up as a PBox id in the template current at lookup time, so a template change
	 * is seen without rebuilding the resolver.
	 */
	private void initPBoxResolver() {
		Resolvable pboxResolver = new Resolvable() {

			public HashMap getPropertyNames() {
				return null;
			}

			public Object getProperty(String key) {
				return getTemplate().getPBox(key);
			}

			public Object get(String key) {
				return getProperty(key);
			}

			public boolean canResolve() {
				return true;
			}
		};

		this.pboxResolver = pboxResolver;
	}

	public Datasource createDatasource(String datasourceId) {
		return wrapper.createDatasource(datasourceId);
	}

	/**
	 * The module id is not used; every module gets the datasource with id "CN".
	 */
	public Datasource createDefaultModuleDatasource(String moduleId) {
		return this.createDatasource("CN");
	}

	public HashMap getPropertyNames() {
		return null;
	}

	public Object get(String key) {
		return getProperty(key);
	}

	/**
	 * Root of template property paths. Top-level keys map to this portal, the user, the module and
	 * PBox resolvers, variables, language, properties, languages, session, request, response and
	 * debug. "page", "renderedpage", "pages" and "pagesetting" answer only in portal pages mode;
	 * unknown keys give null.
	 */
	public Object getProperty(String key) {
		if ("portal".equals(key)) {
			return this;
		}
		if ("user".equals(key)) {
			return getUser();
		}
		if ("module".equals(key)) {
			return getModuleResolver();
		}
		if ("modules".equals(key) || "portlets".equals(key)) {
			return getModuleResolver();
		}
		if ("pbox".equals(key) || "pboxes".equals(key)) {
			return getPBoxResolver();
		}
		if ("vars".equals(key)) {
			return getVariableResolver();
		}
		if ("language".equals(key)) {
			return getLanguageResolver();
		}
		if ("properties".equals(key)) {
			return getPortalPropertyResolver();
		}
		if ("languages".equals(key)) {
			// Returns a read-only view of the wrapper's language map.
			return Collections.unmodifiableMap(wrapper.getLanguages());
		}
		if ("defaultLanguage".equals(key)) {
			return wrapper.getDefaultLanguage();
		}
		if ("session".equals(key)) {
			return getSessionResolver();
		}
		if ("page".equals(key) && this.wrapper.isPortalPages()) {
			return new RenderablePortalPage(this, this.getCurrentPortalPage(), this.request, this.response);
		}
		if ("renderedpage".equals(key) && this.wrapper.isPortalPages()) {
			PortalPage renderedPage = this.getRenderedPortalPage();

			// When no page is being rendered, the current page stands in.
			if (renderedPage == null) {
				renderedPage = this.getCurrentPortalPage();
			}

			return new RenderablePortalPage(this, renderedPage, this.request, this.response);
		}
		if ("pages".equals(key) && this.wrapper.isPortalPages()) {
			return this.portalPages.portalPagesMap(this.wrapper.getPortalPagesConfiguration(),
					false, true);
		}
		if ("request".equals(key)) {
			return this.requestResolver;
		}
		if ("response".equals(key)) {
			return this.responseChangeable;
		}

		if ("debug".equals(key)) {
			return this.debugResolver;
		}

		// Returns a portal URL whose part is the position change action id, so it reaches
		// handlePortalAction.
		if (PORTLETPOSITIONCHANGE_PORTALACTION.equals(key)) {
			return this.createPortalURL(PORTLETPOSITIONCHANGE_PORTALACTION);
		}

		if ("pagesetting".equals(key) && wrapper.isPortalPages()) {
			try {
				return this.portalPages.marshall();
			} catch (JAXBException e) {
				this.logger.error("Error while marshalling current portal page settings", e);
				return null;
			}
		}

		return null;
	}

	private SessionResolver getSessionResolver() {
		return sessionResolver;
	}

	public boolean canResolve() {
		return true;
	}

	/**
	 * Distributes on "portal.events"; when the broker refuses events the error is logged rather
	 * than thrown.
	 */
	private void triggerEvent(ActionEvent event) {

		try {
			getEventBroker().distributeEvent(event, POP_EVENT);
		} catch (NoEventsAllowedException e) {
			NodeLogger.getLogger(this.getClass()).error("Error while distributing event [" +
			        event.getActionCommand() + "]: ", e);
		}

	}

	/**
	 * Resource requests only unlock the broker and fire a pending onTemplateChange. Other requests
	 * give each module with a context and application a fresh ElbedorPortletRequest, unlock the
	 * broker, fire pending onTemplateChange and the one-time onSessionCreate, apply the URL's mode
	 * and state to the affected module's request and to its position or PBox, and finally fire a
	 * pending onLogin. Events fire only after every module has its request.
	 */
	private void updateModuleRequests(Object requestId) {
		PreparedRequest pRequest = getPreparedRequest();

		if (pRequest.isResourceRequest()) {
			// resource requests do not update the module requests
			getEventBroker().setLocked(false);

			// Cleared before the event fires, so a listener that sets a template again schedules
			// another onTemplateChange for a later request.
			if (templateChanged) {
				templateChanged = false;
				try {
					RuntimeProfiler.beginMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/doInit/updateModuleRequests/onTemplateChange", requestId);

					triggerEvent(new DefaultActionEvent(EVENT_ON_TEMPLATE_CHANGE));
				} finally {
					RuntimeProfiler.endMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/doInit/updateModuleRequests/onTemplateChange", requestId);
				}
			}

			return;
		}

		Map modules = getTemplate().getModuleMap();

		for (Iterator it = modules.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry)it.next();
			ElbedorPortlet module = (ElbedorPortlet)entry.getValue();

			// A null module in the map is logged and skipped rather than aborting the update of
			// the others.
			if (module == null) {
				NodeLogger.getLogger(this.getClass()).error("module in updateModuleRequests is null (" +
				        entry.getValue() + ")");
				continue;
			}
			ElbedorPortletContext portletContext = (ElbedorPortletContext)module.getPortletContext();

			if (portletContext != null) {
				String moduleId = portletContext.getModuleId();
				PortletApplication portletApplication = wrapper.getModuleLoader().getPortletApplication(
					module.getFullModuleType());

				// Modules whose type has no portlet application receive no new request here.
				if (portletApplication != null) {
					module.setRequest(new ElbedorPortletRequest(moduleId, portletContext,
						request, new ElbedorPortletPreferences(request.getSession(),
							moduleId, wrapper.getModuleLoader().getPortletConfiguration(module.getFullModuleType()),
							portletApplication.getPortletApplicationClassLoader(), true), wrapper.getPortalContext(),
						portletApplication.getContextPath(), portletApplication, module.getModuleType()));
				}
			}
		}
		getEventBroker().setLocked(false);

		if (templateChanged) {
			templateChanged = false;
			try {
				RuntimeProfiler.beginMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/doInit/updateModuleRequests/onTemplateChange", requestId);

				triggerEvent(new DefaultActionEvent(EVENT_ON_TEMPLATE_CHANGE));
			} finally {
				RuntimeProfiler.endMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/doInit/updateModuleRequests/onTemplateChange", requestId);
			}
		}
		if (triggerSessionCreateEvent) {
			triggerSessionCreateEvent = false;
			triggerEvent(new DefaultActionEvent(EVENT_ON_SESSION_CREATE));
		}

		String moduleId = pRequest.getAffectedModuleId();
		// The module is looked up only for a non-empty affected id; without one, mode and state
		// are not applied anywhere.
		ElbedorPortlet module = !ObjectTransformer.isEmpty(moduleId) ? getTemplate().getModule(moduleId) : null;

		PortletMode newPortletMode = pRequest.getPortletMode();
		WindowState newWindowState = pRequest.getWindowState();

		if (newPortletMode != null || newWindowState != null) {
			String pBoxId = pRequest.getPboxId();

			if (wrapper.isPortalPages()) {
				PortletPosition position = null;
				String portalPageId = pRequest.getPortalPage();

				if (portalPageId != null) {
					PortalPage page = this.portalPages.getPortalPage(portalPageId, this.wrapper.getPortalPagesConfiguration());

					if (page != null) {
						position = page.getPosition(pBoxId);
					}
				} else {
					position = this.getCurrentPortalPage().getPosition(pBoxId);
				}
				if (module != null && position != null) {
					PortletRequest moduleRequest = module.getPortletRequest();

					PortletInPosition portletInPosition = position.getPortlet(moduleId);

					if (newPortletMode != null) {
						if (moduleRequest instanceof ElbedorPortletRequest) {
							((ElbedorPortletRequest)moduleRequest).setPortletMode(newPortletMode);
						}

						// FULL mode is applied to the module's request for this request but not
						// stored on the position, so it does not persist into later requests.
						if (portletInPosition != null && !ElbedorPortletMode.FULL.equals(newPortletMode)) {
							portletInPosition.setPortletMode(newPortletMode);
						}
					}

					if (newWindowState != null) {
						if (moduleRequest instanceof ElbedorPortletRequest) {
							((ElbedorPortletRequest)moduleRequest).setWindowState(newWindowState);
						}

						if (portletInPosition != null) {
							portletInPosition.setWindowState(newWindowState);
						}
					}
				}
			} else {
				PBox pBox = getTemplate().getPBox(pBoxId);

				if (module != null) {
					// keep portlet mode in Portlet Request
					PortletRequest moduleRequest = module.getPortletRequest();

					if (newPortletMode != null) {
						if (moduleRequest instanceof ElbedorPortletRequest) {
							((ElbedorPortletRequest)moduleRequest).setPortletMode(newPortletMode);
						}

						// As with positions, FULL mode is not stored on the PBox.
						if (pBox != null && !ElbedorPortletMode.FULL.equals(newPortletMode)) {
							pBox.setPortletMode(newPortletMode);
						}
					}

					if (newWindowState != null) {
						if (moduleRequest instanceof ElbedorPortletRequest) {
							((ElbedorPortletRequest)moduleRequest).setWindowState(newWindowState);
						}

						if (pBox != null) {
							pBox.setWindowState(newWindowState);
						}
					}
				}
			}
		}
		if (triggerLoginEvent) {
			triggerLoginEvent = false;
			try {
				RuntimeProfiler.beginMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/doInit/updateModuleRequests/onLogin", requestId);

				triggerEvent(new DefaultActionEvent(EVENT_ON_LOGIN));
			} finally {
				RuntimeProfiler.endMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle/doInit/updateModuleRequests/onLogin", requestId);
			}
		}
	}

	/**
	 * Requires setSession to have been called; the session handler is not created by this class.
	 */
	public Object getSessionObject(String id) {
		return session.getAttribute(id);
	}

	public void setSessionObject(String id, Object obj) {
		session.setAttribute(id, obj);
	}

	private Map<String, Map<String, String[]>> getRenderParameters() {
		return renderParams;
	}

	private UserPortalTemplate getTemplate() {
		return portalTemplate;
	}

	/**
	 * @return the template instance of this portal (null if not yet set)
	 */
	public UserPortalTemplate getPortalTemplate() {
		return portalTemplate;
	}

	private PortalActionHandler getPortalActionHandler(String id) {
		return (PortalActionHandler) portalActionHandlers.get(id);
	}

	private void setPortalActionHandler(String id, PortalActionHandler handler) {
		portalActionHandlers.put(id, handler);
	}

	private PreparedRequest getPreparedRequest() {
		return preparedRequest;
	}

	/**
	 * Builds a new resolver over the template's module map on each call, wrapped through
	 * ContextWrapperHelper.
	 */
	private Resolvable getModuleResolver() {
		// wrap the ModuleResolver for compatibility
		return (Resolvable) ContextWrapperHelper.wrapObject(new ModuleResolver(getTemplate().getModuleMap()), null);
	}

	private Resolvable getVariableResolver() {
		return this.variableResolver;
	}

	private Resolvable getPortalPropertyResolver() {
		return portalPropertyChanger;
	}

	private Resolvable getPBoxResolver() {
		// Wraps the shared PBox resolver in a new ContextResolvableWrapper on each call.
		return new ContextResolvableWrapper(pboxResolver, null);
	}

	/**
	 * Also creates the session resolver, so the "session" property resolves only after this call.
	 */
	public void setSession(SessionHandler session) {
		this.session = session;
		this.sessionResolver = new SessionResolver(this);
	}

	public SessionHandler getSession() {
		return session;
	}

	public void setUser(AuthenticatedUser user) {
		this.user = user;
	}

	/**
	 * Everything from the first dot on is cut off: "news.comments" resolves module "news", an id
	 * without a dot is used as is.
	 */
	private ElbedorPortlet getConcreteModule(String moduleId) {
		int dotIndex = moduleId.indexOf('.');

		if (dotIndex != -1) {
			moduleId = moduleId.substring(0, dotIndex);
		}

		ElbedorPortlet module = getTemplate().getModule(moduleId);

		return module;
	}

	private ModuleLoader getModuleLoader() {
		return wrapper.getModuleLoader();
	}

	public ElbedorPortalInitializer getInitializer() {
		return wrapper.getInitializer();
	}

	/**
	 * Returns the request URI: the path only, with no scheme, host or query string.
	 */
	public String getAbsoluteUrl() {
		return request.getRequestURI();
	}

	public ElbedorPlugin createPlugin(String pluginType) {
		return getModuleLoader().createPlugin(pluginType);
	}

	public InputStream getResourceAsStream(String s) {
		if (wrapper != null) {
			return wrapper.getResourceAsStream(s);
		}
		return null;
	}
	
	public void returnFileUploadProvider(FileUploadProvider fileUploadProvider) {
		if (wrapper != null) {
			wrapper.returnFileUploadProvider(fileUploadProvider);
		}
	}

	public FileUploadProvider getFileUploadProvider() {
		if (wrapper != null) {
			return wrapper.getFileUploadProvider(request);
		}
		return null;
	}

	/**
	 * Gives an empty string when the module has no PNode; a template must be set.
	 */
	public String getPNodeAsString(String moduleId) {
		String ret = "";
		UserPortalTemplate template = getTemplate();
		PNode pnode = template.getPNode(moduleId);

		if (pnode != null) {
			ret = pnode.getPNodeCode();
		}

		return ret;
	}

	/**
	 * Replaces the module's PNode code in the template, registers the templates parsed from the
	 * same code under the module id, and then reloads the module. If parsing throws SAXException,
	 * the PNode has already been replaced and the module is not reloaded.
	 */
	public void overWritePNode(String moduleId, String OverWriteCode, ElbedorPortlet module) throws SAXException {
		getTemplate().overWritePNode(moduleId, OverWriteCode, getModuleLoader(), module);
		wrapper.getTemplateManager().setPNodeTemplates(TemplatesXMLParser.getTemplates(OverWriteCode,
				"Portlet " + moduleId),
			moduleId);

		module.reloadModule();
	}

	public TemplateManager getTemplateManager() {
		return wrapper.getTemplateManager();
	}

	public FormatterManager getFormatterManager() {
		return wrapper.getFormatterManager();
	}

	public String getLanguageId() {
		return getLanguage().getId();
	}

	public Language getLanguage() {
		return currentLanguageContainer.getLanguage();
	}

	/**
	 * An unknown language id is logged and the current language kept.
	 */
	public void setLanguage(String languageString) {
		Language newLanguage = wrapper.getLanguage(languageString);

		if (newLanguage != null) {
			currentLanguageContainer.setLanguage(newLanguage);
		} else {
			NodeLogger.getLogger(this.getClass()).warn("cannot set unknown language '" + languageString +
			        "'");
		}
	}

	public String getRealPath(String relativePath) {
		String realPath = null;

		if (wrapper != null) {
			realPath = wrapper.getRealPath(relativePath);
		}
		return realPath;
	}

	/**
	 * This string follows this provider's current language; the two-argument form fixes the
	 * language by id.
	 */
	public I18nString i18n(String key) {
		return new I18nStringImpl(key, this);
	}

	public I18nString i18n(String key, String languageId) {
		return new I18nConstantLanguageStringImpl(key, wrapper.getLanguage(languageId));
	}

	public Changeable getLanguageResolver() {
		return languageResolver;
	}

	public Scheduler getScheduler() {
		return wrapper.getScheduler();
	}

	public void setTriggerLoginEvent(boolean triggerLoginEvent) {
		this.triggerLoginEvent = triggerLoginEvent;
	}

	/**
	 * Get the user authentication system.
	 * @return user auth system
	 */
	public AuthenticationSystem getAuthenticationSystem() {
		// Requires a user to have been set with setUser.
		return this.getUser().getAuthenticationSystem();
	}

	/**
	 * Get the authentication result.
	 * @return auth result
	 */
	public AuthenticationResult getAuthenticationResult() {
		return authResult;
	}

	/**
	 * Set the authentication result.
	 * @param auth The new auth result.
	 */
	public void setAuthenticationResult(AuthenticationResult auth) {
		authResult = auth;
	}

	/**
	 * Returns a portlet configuration containing the names, init-parameters and preferences of the portlet
	 * @param portletId the portletId of the portlet
	 * @param portletName the name of the portlet
	 * @param portletContext the context of the portlet
	 * @return portlet configuration of the given portlet
	 */
	public PortletConfig getPortletConfig(String portletId, String portletName, PortletContext portletContext) {
		return wrapper.getPortletConfig(portletId, portletName, portletContext);
	}

	/**
	 * Returns a list of supported portlet modes for the given moduleType
	 * @param name portlet Class name
	 * @param mimeType mime type
	 * @return supported portlet modes for the given moduleType
	 */
	public PortletMode[] getSupportedPortletModes(String name, String mimeType) {
		return wrapper.getSupportedPortletModes(name, mimeType);
	}

	public Collection getAvailableDatasources() {
		return this.wrapper.getAvailableDatasources();
	}

	public Collection getAvailableDatasources(Class datasourceClass) {
		return this.wrapper.getAvailableDatasources(datasourceClass);
	}

	/**
	 * Unlocks the broker, clears this session's portlet cache and, in portal pages mode, marshals
	 * the user's page settings into the "store" property path when the optional "store.rule"
	 * allows it. The broker is unlocked before setPortalProperty distributes its change event.
	 * Errors while storing are logged.
	 */
	public void destroy() {
		getEventBroker().setLocked(false);

		// clear the session cache
		PortletCache.clearCache(this.getSession().getId());

		if (wrapper.isPortalPages()) {
			// check for a stored configuration
			String storeTo = this.wrapper.getPortalPagesConfiguration().getParameter("store");

			if (!StringUtils.isEmpty(storeTo)) {
				String rule = this.wrapper.getPortalPagesConfiguration().getParameter("store.rule");

				try {
					boolean storeSettings = true;

					if (!StringUtils.isEmpty(rule)) {
						Expression expression = ExpressionParser.getInstance().parse(rule);
						ExpressionEvaluator evaluator = new ExpressionEvaluator();

						evaluator.setProperty("portal", this);
						storeSettings = evaluator.match(expression);
					}
					if (storeSettings) {
						this.setPortalProperty(storeTo, this.portalPages.marshall());
					}
				} catch (Exception e) {
					this.logger.error("Error while persisting portalpages settings for user", e);
				}
			}
		}
	}

	/**
	 * Returns the Portlet Class out of a Portlet
	 * @param portlet
	 * @return
	 */
	public static String getElbedorPortletClass(ElbedorPortlet portlet) {
		// For module and portlet wrapper modules the wrapped class name is returned, so profiler
		// marks name the actual portlet class; other portlets give their own class name.
		return portlet instanceof ModuleWrapperModule ? ((ModuleWrapperModule)portlet).getWrappedPortletClassName() :
				portlet instanceof PortletWrapperModule ? ((PortletWrapperModule)portlet).getWrappedPortletClassName() :
				portlet.getClass().getName();
	}

	/**
	 * Get the parameter of the portal.
	 * 
	 * @param parameterKey Name of the parameter.
	 * 
	 * @return Parameter value.
	 */
	public Object getPortalParameter(String parameterKey) {
		return wrapper.getPortalParameter(parameterKey);
	}

	/**
	 * Get the portlet with the given id.
	 * @param id The portlet id.
	 * @return The portlet with this id or null if the portlet cannot be found.
	 */
	public ElbedorPortlet getPortlet(String id) {
		// Requires a template; an unknown id gives null.
		return getTemplate().getModule(id);
	}

	/**
	 * Get all portlet entities currently in the portal
	 * @return Collection of all portlet entites
	 */
	public Collection<ElbedorPortlet> getPortletEntities() {
		// Returns the values of the template's module map, which must be set.
		return this.getTemplate().getModuleMap().values();
	}

	/**
	 * Get the PNode which contains the Portlet with the given id.
	 * @param id The id of the portlet, that is stored in the PNode.
	 * @return The PNode for the given portlet id or null if the PNode cannot be found.
	 */
	public PNode getPNode(String id) {
		return getTemplate().getPNode(id);
	}

	/**
	 * Sets the portal.page property to the selected Page
	 * @param portalPage
	 */
	public void setPortalPage(String portalPage) {
		// Checks the id against the configuration, then, only when it differs from the current
		// page, fires onBeforePageChange and onPageChange, both with "oldpage" and "newpage". The
		// current page changes between the two events. Example: moving from "home" to "news" sends
		// oldpage "home" and newpage "news" in both.
		if (this.wrapper.isPortalPages()) {
			PortalPagesConfiguration configuration = this.wrapper.getPortalPagesConfiguration();

			if (configuration == null) {
				this.logger.error("Cannot set portal.page to {" + portalPage + "}: portal pages configuration not found");
			} else {
				PortalPage page = configuration.getPortalPage(portalPage);

				if (page == null) {
					this.logger.error("Cannot set portal.page to {" + portalPage + "}: page with this name does not exist");
				} else {
					// On the first switch the current page is still null, so both events carry a
					// null "oldpage".
					if (!StringUtils.isEqual(this.currentPortalPage, portalPage)) {
						ActionEvent ev = new DefaultActionEvent(EVENT_ON_BEFORE_PAGECHANGE);

						ev.setParameter("oldpage", this.currentPortalPage);
						ev.setParameter("newpage", portalPage);
						this.triggerEvent(ev);

						String oldPage = this.currentPortalPage;

						this.currentPortalPage = portalPage;
						ev = new DefaultActionEvent(EVENT_ON_PAGECHANGE);
						ev.setParameter("oldpage", oldPage);
						ev.setParameter("newpage", this.currentPortalPage);
						this.triggerEvent(ev);
					}
				}
			}
		} else {
			if (this.logger.isDebugEnabled()) {
				this.logger.debug("Not setting portal.page to {" + portalPage + "}: portalpages not activated");
			}
		}
	}

	/**
	 * Resets the portalpage settings for the page with the given id
	 * @param id id of the portal page
	 */
	public void resetPortalPage(String id) {
		if (this.wrapper.isPortalPages()) {
			this.portalPages.resetPortalPage(id, this.wrapper.getPortalPagesConfiguration());
		}
	}

	public boolean isUrlMappings() {
		return wrapper.isUrlMappings();
	}

	public boolean isJSR168CompliantNamespaces() {
		return wrapper.isJSR168CompliantNamespaces();
	}

	public URLMappingConfiguration getUrlMappingConfiguration() {
		return wrapper.getUrlMappingConfiguration();
	}

	/**
	 * Public inner class RequestResolver
	 */
	public class RequestResolver implements Resolvable {

		/**
		 * Public inner class RequestParameterResolver
		 */
		public class RequestParameterResolver implements Resolvable {

			public boolean canResolve() {
				return true;
			}

			/**
			 * A single value is unwrapped: ?q=a gives "a", while ?q=a&q=b gives the String array.
			 */
			public Object get(String key) {
				Object value = request.getParameterMap().get(key);

				if (value instanceof String[] && ((String[]) value).length == 1) {
					return ((String[]) value)[0];
				}

				return value;
			}

			public Object getProperty(String key) {
				return this.get(key);
			}

		}

		protected RequestParameterResolver parameterResolver = new RequestParameterResolver();

		public boolean canResolve() {
			return true;
		}

		/**
		 * Known keys map to servlet request getters. Any other key is passed to
		 * ClassHelper.invokeGetter on the request, and if that gives null, to the
		 * RequestInformationProvider registered under the key in the initializer; otherwise null.
		 */
		@SuppressWarnings("rawtypes")
		public Object get(String key) {
			if ("path".equals(key)) {
				return request.getPathInfo();
			}
			if ("port".equals(key)) {
				return new Integer(request.getServerPort());
			}
			if ("queryString".equals(key)) {
				return request.getQueryString();
			}
			if ("host".equals(key)) {
				return request.getServerName();
			}
			if ("parameters".equals(key)) {
				return this.parameterResolver;
			}

			if ("remoteAddress".equals(key)) {
				return request.getRemoteAddr();
			}

			if ("remoteHost".equals(key)) {
				return request.getRemoteHost();
			}

			if ("servletPath".equals(key)) {
				return request.getServletPath();
			}

			if ("contextPath".equals(key)) {
				return request.getContextPath();
			}

			if ("protocol".equals(key)) {
				return request.getProtocol();
			}

			if ("requestURI".equals(key)) {
				return request.getRequestURI();
			}

			if ("requestURL".equals(key)) {
				return request.getRequestURL();
			}

			if ("scheme".equals(key)) {
				return request.getScheme();
			}

			if ("secure".equals(key)) {
				// Autoboxed to a Boolean.
				return request.isSecure();
			}

			if ("method".equals(key)) {
				return request.getMethod();
			}

			try {
				// A failing getter is logged and lookup continues with the information providers.
				Object r = ClassHelper.invokeGetter(request, key);

				if (r != null) {
					return r;
				}
			} catch (Exception e) {
				logger.error("Error while invoking getter for {" + key + "}", e);
			}

			// Providers are looked up by key in the initializer's map; a key with no provider
			// gives null.
			Map requestInformationProvider = getInitializer().getRequestInformationProvider();
			RequestInformationProvider infoProvider = (RequestInformationProvider)requestInformationProvider.get(key);

			if (infoProvider != null) {
				return infoProvider.get(request);
			}

			return null;
		}

		public Object getProperty(String key) {
			return this.get(key);
		}

	}

	/**
	 * Public inner class ResponseChangeable
	 */
	public class ResponseChangeable implements Changeable {

		/**
		 * Read and cleared by handleAction, which also assigns it directly through the enclosing
		 * class.
		 */
		private String redirectLocation = null;

		public ResponseChangeable() {
		}

		/**
		 * Only "redirect" is used; its value is stored as a string (null clears it) and false is
		 * returned in every case. Reads of any key give null.
		 */
		public boolean setProperty(String name, Object value) throws InsufficientPrivilegesException {
			if ("redirect".equals(name)) {
				this.redirectLocation = ObjectTransformer.getString(value, null);
			}
			return false;
		}

		public boolean canResolve() {
			return true;
		}

		public Object get(String key) {
			return this.getProperty(key);
		}

		public Object getProperty(String key) {
			return null;
		}

		/**
		 * Getter for redirectLocation.
		 * @return the redirectLocation
		 */
		public String getRedirectLocation() {
			return redirectLocation;
		}
	}

	/**
	 * Inner Class for Resolving
	 */
	public class ModuleResolver extends MapResolver implements Resolvable {

		/**
		 * Lets templates resolve modules by id from the given module map through MapResolver.
		 */
		public ModuleResolver(Map portletMap) {
			super(portletMap);
		}

	}

	/**
	 * Method to handle the onLogout and onChange events
	 * @param e
	 */
	public void handleEvent(ActionEvent e) {
		// Broker listener. On onLogout each portlet application's existing session is looked up
		// with the create flag false and invalidated, errors logged per application. On onChange
		// the event's "portlet" parameter is added to the request's reload set, so a current
		// request is required.
		if (Portal.EVENT_ON_LOGOUT.equals(e.getActionCommand())) {
			PortletApplication[] portletApplications = wrapper.getModuleLoader().getPortletApplications();

			for (int i = 0; i < portletApplications.length; i++) {
				try {
					HttpSession mysession = portletApplications[i].getSession(false, request);
					if (logger.isDebugEnabled()) {
						logger.debug("invalidating session for portlet application {" +
								portletApplications[i].getContextPath() + "} - {" + mysession + "}");
					}
					if (mysession != null) {
						mysession.invalidate();
					}
				} catch (Exception e1) {
					logger.error("Error while trying to invalidate session for portlet application " +
							portletApplications[i].getContextPath());
				}
			}
		} else if ("onChange".equals(e.getActionCommand())) {
			Object reloadSet = this.getRequest().getAttribute(PORTLETRELOAD_LISTNAME);

			// A missing attribute, or one that is not a Set, is replaced by a new HashSet, so
			// earlier entries of a non-Set value are dropped.
			if (!(reloadSet instanceof Set)) {
				reloadSet = new HashSet();
				this.getRequest().setAttribute(PORTLETRELOAD_LISTNAME, reloadSet);
			}
			((Collection)reloadSet).add(e.getParameter("portlet"));
		}
	}

	/**
	 * Method to set a portlet to changed (for ajax reload)
	 * @param portlet
	 */
	public void setPortletChanged(ElbedorPortlet portlet) {
		// Same reload collection as the onChange branch above, but keyed by the portlet's module
		// id.
		Object reloadSet = this.getRequest().getAttribute(PORTLETRELOAD_LISTNAME);

		if (!(reloadSet instanceof Set)) {
			reloadSet = new HashSet();
			this.getRequest().setAttribute(PORTLETRELOAD_LISTNAME, reloadSet);
		}
		((Collection)reloadSet).add(portlet.getModuleId());
	}

	/**
	 * Get the current servlet request. The request is only available during the
	 * execution of the request cycle!
	 * @return current servlet request, or null if not available
	 */
	public HttpServletRequest getRequest() {
		return this.request;
	}

	/**
	 * Get the current servlet response. The response is only available during
	 * the execution of the request cycle!
	 * @return current servlet response, or null if not available
	 */
	public HttpServletResponse getResponse() {
		return this.response;
	}

	/**
	 * Handles the two actions this portal registers itself for. Position change: "positions" lists
	 * position names and each position's own parameter lists its portlet ids in order, e.g.
	 * positions=[left,right], left=[a,b], right=[c] sets those portlets on the current page.
	 * Trigger event: fires the event named by "event" with every request parameter as an event
	 * parameter.
	 */
	public void handlePortalAction(String handlerId, Portal p, ParameterDispatcher params) {
		if (PORTLETPOSITIONCHANGE_PORTALACTION.equals(handlerId)) {
			PortalPage portalPage = this.getCurrentPortalPage();

			if (portalPage != null) {
				// get the position Names out of the parameters
				String[] positions = params.getParameters("positions");

				for (int i = 0; i < positions.length; i++) {
					// get the actual positionName
					String position = positions[i];

					// read the parameter with the same name as the position
					String[] portlets = params.getParameters(position);

					try {
						PortletPosition portletPosition = portalPage.getPosition(position);

						if (portletPosition != null) {
							portletPosition.setProperty("portlets", portlets);
						} else {
							this.logger.warn("Could not set portlets for position {" + position + "} on page {" + portalPage.getId() + "}: position not found.");
						}
					} catch (InsufficientPrivilegesException ipe) {
					}
				}
			} else {
				this.logger.error("Could not set portlets on current portal page, no current portal page found");
			}
		} else if (PORTAL_TRIGGER_EVENT_ACTION.equals(handlerId)) {
			String eventName = params.getParameter(PORTAL_TRIGGER_EVENT_ACTION_EVENTNAME_PARAMETER);

			if (ObjectTransformer.isEmpty(eventName)) {
				this.logger.error("Received trigger event action url, but without parameter {" + PORTAL_TRIGGER_EVENT_ACTION_EVENTNAME_PARAMETER +
						"}. Ignoring request.");
			} else {
				DefaultActionEvent event = new DefaultActionEvent(eventName);
				Map map = params.getParameterMap();
				Iterator i = map.entrySet().iterator();

				while (i.hasNext()) {
					Map.Entry entry = (Map.Entry)i.next();
					String key = ObjectTransformer.getString(entry.getKey(), null);

					if (key != null) {
						Object value = entry.getValue();

						// Single-element arrays are unwrapped to their value; longer arrays are
						// passed as they are.
						if (value instanceof Object[]) {
							Object[] valuearr = (Object[])value;

							if (valuearr.length == 1) {
								value = valuearr[0];
							}
						}
						event.setParameter(key, value);
					}

				}
				this.triggerEvent(event);
			}
		}
	}

	/**
	 * Get the session for the given portlet.
	 * 
	 * @param create Flag to determine whether the session shall be retrieved even if it
	 * does not yet exist.
	 * @param portlet The portlet for which the session shall be retrieved.
	 * 
	 * @return The portlet session for the portlet or null if it is not (yet) existing and
	 * the create flag was set to false.
	 */
	public PortletSession getPortletSession(boolean create, ElbedorPortlet portlet) {
		// Looks up the portlet's application and context, then delegates.
		PortletApplication portletApplication = this.wrapper.getModuleLoader().getPortletApplication(
				portlet.getFullModuleType());
		ElbedorPortletContext ctx = (ElbedorPortletContext)portlet.getPortletContext();

		return this.getPortletSession(create, ctx, portletApplication);
	}

	/**
	 * Get the session data for the given portlet.
	 * @param create Flag to determine whether the session shall be retrieved even if it
	 * does not yet exist.
	 * @param ctx The portlet context of the portlet for which the session is retrieved.
	 * @param portletApplication The portlet application of the portlet, for which the session is
	 * retrieved.
	 * @return
	 */
	public PortletSession getPortletSession(boolean create, ElbedorPortletContext ctx,
			PortletApplication portletApplication) {
		// The HTTP session comes from the portlet application; with create false and no existing
		// session the result is null. Errors are logged and also give null.
		try {
			PortletSession portletSession = null;

			try {
				HttpSession httpSession = portletApplication.getSession(create, this.request);

				if (httpSession != null) {
					portletSession = new ElbedorPortletSession(new PortletSessionHandler(ctx.getModuleId(),
					httpSession), ctx);
				}
			} catch (Exception e) {
				NodeLogger.getLogger(this.getClass()).error("Error while creating HttpSession",
				    e);
			}
			return portletSession;
		} catch (Exception e) {
			this.logger.fatal("Error while retrieving portlet session from portlet application.", e);
			return null;
		}
	}

	/**
	 * Check the portlet entities file for changes
	 * @param newPortletEntitiesProvider new file to be compared to
	 */
	public boolean portletEntitiesFileChanged(PortletEntitiesProvider newPortletEntitiesProvider) {
		// Delegates to the template, which must be set.
		return portalTemplate.portletEntitiesFileChanged(newPortletEntitiesProvider);
	}

	/**
	 * Returns a portal context containing several quite generic
	 * properties about the portal environment.
	 * The implementation can be different from the one returned by the portal getPortalContext method
	 * @return  portal context containing several quite generic properties about the portal environment.
	 */
	public PortalContext getPortalContext() {
		return this.wrapper.getPortalContext();
	}

	/**
	 * Returns a portlet configuration containing the init-parameters and preferences
	 * @param fullPortletName the portletId of the portlet
	 * @return portlet configuration of the given portlet
	 */
	public PortletConfiguration getPortletConfiguration(String fullPortletName) {
		return this.wrapper.getModuleLoader().getPortletConfiguration(fullPortletName);
	}

	/**
	 * Get the public render parameters (back end method) for the given portlet.
	 * @param moduleId The id of the portlet which shall process the public render parameters
	 * @return The public render parameters, which can be used when rendering a portlet, or null if the module does not exist
	 * @throws NodeException
	 */
	public Map<String, String[]> getPublicRenderParameters(String moduleId) throws NodeException {
		 // Asks the portlet's application for the shared QName-keyed values that apply to this
		 // portlet; null when the module is unknown or has no application.
		 ElbedorPortlet portlet = this.getPortlet(moduleId);

		 if (portlet != null) {
			PortletApplication app = this.getPortletApplication(portlet);

			if (app != null) {
				return app.getPublicRenderParamValues(portlet.getModuleType(), this.publicRenderParams);
			}
		 }

		 return null;
	}

	/**
	 * Merge the private and public render parameters into one list of parameters.
	 * @param privateParams The map of private render parameters
	 * @param publicParams The map of public render parameters
	 * @return List of merged private and public render parameters
	 */
	private Map<String, String[]> mergeParameters(Map<String, String[]> privateParams, Map<String, String[]> publicParams) {
		 // Returns a new map: private values come first, and a name present in both gets the
		 // arrays concatenated. Example: private page=[1] and public page=[2] give page=[1,2]. A
		 // null public value leaves the private one, and the input maps are not modified.
		 Map<String, String[]> mergedMap = new HashMap<String, String[]>();

		 mergedMap.putAll(privateParams);

		 // a module id with plugin ("module.plugin") has no public render parameters of its own
		 if (publicParams == null) {
			 return mergedMap;
		 }
		 for (Map.Entry<String, String[]> entry : publicParams.entrySet()) {
			 String[] value = mergedMap.get(entry.getKey());

			 if (value == null) {
				 mergedMap.put(entry.getKey(), entry.getValue());
			 } else if (entry.getValue() != null) {
				 String[] newValue = entry.getValue();
				 // Sized for both arrays: two private values plus one public value give an array
				 // of three, private ones first.
				 String[] mergedValue = new String[value.length + newValue.length];

				 System.arraycopy(value, 0, mergedValue, 0, value.length);
				 System.arraycopy(newValue, 0, mergedValue, value.length, newValue.length);

				 mergedMap.put(entry.getKey(), mergedValue);
			 }
		 }

		 return mergedMap;
	 }

}
