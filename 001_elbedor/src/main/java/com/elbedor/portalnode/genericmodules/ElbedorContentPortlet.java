/*
 * Shows one content object (a page or a file) inside the portal and also serves its raw bytes,
 * resized images and processed text as portlet resources. onChanged reads the module parameters,
 * chooses the contentId, loads contentObject through getContentObject/loadContentObject and sets
 * the forbidden flag with hasPermissions. In the render phase, onPrepareRender clears the cached
 * contentString, and doView then builds it lazily through getContentString, printPage,
 * processPaction and processPLinks. processAction and serveResource/doFull answer the URLs those
 * rewrites create, and content changes are announced to other portlets as events. In backend mode,
 * objects come from an HTTP backend that receives forwarded cookies and the portal sid.
 */
package com.elbedor.portalnode.genericmodules;

import com.elbedor.api.lib.cache.PortalCache;
import com.elbedor.api.lib.cache.PortalCacheException;
import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.datasource.DatasourceNotAvailableException;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.lib.exception.UnknownPropertyException;
import com.elbedor.api.lib.resolving.JSONResolvable;
import com.elbedor.api.lib.resolving.PropertyResolver;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.lib.rule.Rule;
import com.elbedor.api.portalnode.connector.PortalConnectorFactory;
import com.elbedor.api.portalnode.connector.PortalConnectorHelper;
import com.elbedor.api.portalnode.portlet.AbstractElbedorPortlet;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.api.portalnode.templateengine.TemplateProcessor;
import com.elbedor.contentnode.publish.ElbedorImageStore;
import com.elbedor.lib.base.MapResolver;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.image.ElbedorImageResizer;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.cnintegration.PLinkProcessor;
import com.elbedor.portalnode.genericmodules.object.actions.GenericPluggableActionContext;
import com.elbedor.portalnode.genericmodules.object.actions.PortalPluggableActionContext;
import com.elbedor.portalnode.genericmodules.object.generator.ActionSequenceInvoker;
import com.elbedor.portalnode.genericmodules.object.jaxb.Actions;
import com.elbedor.portalnode.module.ModuleParameter;
import com.elbedor.portalnode.module.StringParameter;
import com.elbedor.portalnode.portal.ElbedorPortletRequest;
import com.elbedor.portalnode.portal.ElbedorPortletURL;
import com.elbedor.portalnode.portal.ElbedorRenderRequest;
import com.elbedor.portalnode.portal.ElbedorRenderResponse;
import com.elbedor.portalnode.portal.event.DefaultActionEvent;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.BaseURL;
import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.portlet.ResourceURL;
import javax.servlet.http.Cookie;
import javax.xml.bind.JAXBException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONObject;
import org.w3c.dom.Node;

/**
 * Displays a GCN content object (page or file) with support for resizing
 * images and event-based parent-child interaction.
 */

public class ElbedorContentPortlet extends AbstractElbedorPortlet implements PLinkProcessor {

	/**
	 * Object type codes compared with an object's obj_type; STR_OBJ_TYPE_FILE is the file code as
	 * text, matched as a contentid prefix in processVelocityPLinks.
	 */
	public static final int OBJ_TYPE_FILE = 10008;
	public static final String STR_OBJ_TYPE_FILE = "10008";
	public static final int OBJ_TYPE_PAGE = 10007;
	/**
	 * Values compared with an object's ml_id when it has no mimetype; CSS also selects the UTF-8
	 * CSS mimetype in getContentMimeType.
	 */
	public static final int TEMPLATE_ML_CSS = 9;
	public static final int TEMPLATE_ML_JS = 10;
	public static final int TEMPLATE_ML_XML = 11;

	/** onContentNotFound event which is sent when a content object was not found */
	private static final String EVENT_NOTFOUND = "onContentNotFound";

	/** onContentLoadError event which is sent when a content object could not be loaded */
	private static final String EVENT_ONERROR = "onContentLoadError";

	/** module-value for the action parameter "action" which indicates that a custom action was clicked (<paction/>) */
	private static final String ACTION_CUSTOM = "custom";
	/** name of the custom action action paramater */
	private static final String ACTION_CUSTOM_PARAMETER = "customaction";
    
	/** name of the resource id of the render resource */
	public static final String RENDER_RESOURCE_ID = "elbedor.resource.render";

	// variables
	private static final SimpleDateFormat LAST_UPDATE_FORMAT = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.ENGLISH);
	/**
	 * Module id passed to the constructor, used in log messages and debug event traces.
	 */
	private String moduleId;
	/**
	 * Content id currently shown; null until onChanged finds one, and doView renders nothing while
	 * it stays null.
	 */
	private String contentId = null;
	/**
	 * Optional action sequence from the ruleactions module parameter; when set, hasPermissions
	 * runs it for every checked object.
	 */
	private ActionSequenceInvoker ruleActions;
	/**
	 * Rendered text of the current object, filled lazily by getContentString and reset to null by
	 * onPrepareRender before each render.
	 */
	private String contentString;
	/**
	 * Object resolved for contentId, possibly a language variant, or a MapResolver built from the
	 * backend response in backend mode.
	 */
	private Resolvable contentObject;
	/**
	 * Template text shown instead of the content when permission is denied; reread from
	 * template_noperm on each onChanged.
	 */
	private String noperm = "";
	/**
	 * Set by onChanged from hasPermissions; when true, getContentString renders the noperm
	 * template instead of the object.
	 */
	private boolean forbidden = false;
	/**
	 * Last non-null customaction module parameter seen by onChanged that differs from the previous
	 * value.
	 */
	private String actionCustomParameter = null;
	/**
	 * Datasource from the portlet context, set in onLoad and used for lookups, language variants
	 * and folder resolution.
	 */
	private Datasource datasource;
	/**
	 * Sorted list of obj_type values whose content is served as binary; hasBinaryContent relies on
	 * the sort for binarySearch.
	 */
	private List binaryObjectTypes = new Vector();
	/**
	 * Sorted in the static block below, because mustShowFull looks values up with
	 * Arrays.binarySearch.
	 */
	private static int[] mlIdForFullmode = { TEMPLATE_ML_CSS, TEMPLATE_ML_JS, TEMPLATE_ML_XML };

	/**
	 * Do _not_ display the template for this mimeTypes.
	 * Use fullmode for them (the content of the page must be output unchanged).
	 */
	private static String[] mimeTypesForFullmode = { "text/css", "text/javascript",	"text/js", "text/xml" };
    
	static {
		// Sorting is required for binarySearch; mimeTypesForFullmode is not sorted here, but its
		// literal order is already ascending.
		Arrays.sort(mlIdForFullmode);
		// Formatting and parsing run in GMT, so the " GMT" suffix added to Last-Modified matches
		// the formatted value.
		LAST_UPDATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	// initialize logger
	private NodeLogger logger = NodeLogger.getNodeLogger(getClass());

	/**
	 * Creating the portlet fails with a PortletException when the image cache cannot be obtained,
	 * so resizing always has a cache object to use.
	 */
	public ElbedorContentPortlet(String moduleId) throws PortletException {
		super(moduleId);
		this.moduleId = moduleId;
        
		try {
			// imageCache is declared further down without an initializer, so this assignment is
			// not overwritten by field initialization.
			imageCache = PortalCache.getCache("elbedor-portal-contentmodule-image");
		} catch (Exception e) {
			throw new PortletException("unable to create PortalCache", e);
		}
	}

	/**
	 * Sends an event such as onSelect or onChange through the current request, with the content id
	 * as parameter contentid, so other portlets can react to the selection.
	 */
	protected void triggerOnContentChange(String contentId, String event) {
		if (logger.isDebugEnabled()) {
			logger.debug("-["+moduleId+"."+event);
		}
		DefaultActionEvent e = new DefaultActionEvent(event);

		e.setParameter("contentid", contentId);
		triggerEvent(getPortletRequest(), e);
	}

	/* (non-Javadoc)
	 * @see com.elbedor.portalnode.portal.ElbedorPortlet#onLoad()
	 */
	protected void onLoad() {
		// Runs once on load: reads the datasource, image parameter names, URL options, size
		// limits, binary types and rule actions. onChanged later reads the per-content parameters.
		super.onLoad();
        
		// initialize local variables.
		ElbedorPortletContext ctx=getElbedorPortletContext();

		datasource = ctx.getDatasource();
		// Clearing first keeps a repeated onLoad from accumulating types; the file type is always
		// present.
		binaryObjectTypes.clear();
		binaryObjectTypes.add(new Integer(OBJ_TYPE_FILE));

		// read the names of the image manipulation parameters
		maxWidthName = ObjectTransformer.getString(ctx.getStringModuleParameter("maxwidthname"), maxWidthName);
		// Each name keeps its field default (maxwidth, maxheight, imagetype, auto) when the module
		// parameter is absent.
		maxHeightName = ObjectTransformer.getString(ctx.getStringModuleParameter("maxheightname"), maxHeightName);
		imageTypeName = ObjectTransformer.getString(ctx.getStringModuleParameter("imagetypename"), imageTypeName);
		defaultImageType = ObjectTransformer.getString(ctx.getStringModuleParameter("defaultimagetype"), defaultImageType);
        
		// Both flags change the shape of resource links built in processPLinks and
		// processVelocityPLinks.
		appendFileNameToResourceURLs = ctx.getBooleanModuleParameter("appendFileNameToResourceURLs");
		enforceQuestionMark = ObjectTransformer.getBoolean(ctx.getStringModuleParameter("enforceQuestionMark"), enforceQuestionMark);
        
		int confMaxAllowedWidth = ctx.getIntegerModuleParameter("maxallowedwidth");

		// Only positive values replace the limit; 0 or a negative value keeps the default 16384.
		maxAllowedWidth = confMaxAllowedWidth > 0 ? confMaxAllowedWidth : maxAllowedWidth;

		int confMaxAllowedHeight = ctx.getIntegerModuleParameter("maxallowedheight");

		maxAllowedHeight = confMaxAllowedHeight > 0 ? confMaxAllowedHeight : maxAllowedHeight;

		// read binary object types
		String binaryObjectParameter = ctx.getStringModuleParameter("binaryobjecttypes");

		// The parameter is a comma list, e.g. "10011, 0x2724, abc": the first two are added
		// (Integer.decode accepts hex), and abc only logs a warning.
		if (binaryObjectParameter != null) {
			String typeList[] = binaryObjectParameter.split(",");
            
			for (int i = 0; i < typeList.length; i++) {
				try {
					binaryObjectTypes.add(Integer.decode(typeList[i].trim()));
				} catch (NumberFormatException e) {
					logger.warn("ElbedorContentModule "+getModuleId()+": binary object type "+typeList[i]+" is no legal objecttype");
				}
			}
		}
		// Sorted after all additions because hasBinaryContent uses Collections.binarySearch;
		// duplicate entries still search correctly.
		Collections.sort(binaryObjectTypes);

		// read ruleactions if defined
		Node ruleActionsNode = ctx.getNodeModuleParameter(RULE_ACTIONS_PARAMETER);

		// A parse failure is only logged, leaving ruleActions as before, so permission checks then
		// use the rule parameter alone.
		if (ruleActionsNode != null) {
			try {
				Actions ruleActionsTemp = ViewPortlet.parseActions(ruleActionsNode);
				// Only a parsed result that is also an ActionSequenceInvoker is kept; any other
				// Actions subtype is ignored.
				if (ruleActionsTemp instanceof ActionSequenceInvoker)
					ruleActions = (ActionSequenceInvoker) ruleActionsTemp;
			} catch (JAXBException e) {
				logger.error("Error while interpreting ruleActions", e);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.elbedor.portalnode.portal.ElbedorPortlet#getProperty(java.lang.String)
	 */
	public Object getProperty(String key) {
		// The superclass value is computed first, but forbidden, backendmode and renderedcontent
		// always override it. Any other key falls back to the content object only when the
		// superclass returned null.
		Object returnObject = super.getProperty(key);

		// Autoboxed from the flag set by onChanged.
		if ("forbidden".equals(key)) {
			returnObject = forbidden;
		} else if ("backendmode".equals(key)) {
			returnObject = new Boolean(backendMode);
		} else if("renderedcontent".equals(key)) {
			// careful: may cause problems because of double-parsing
			logger.warn("Property {renderedcontent} was access - rendered output should only be available during render phase. Also: If this content object uses velocity, it will not be rendered.");

			try {
				// Builds and caches contentString on first access, so a later doView in the same
				// cycle reuses this text; errors yield null.
				returnObject = getContentString();
			} catch (Exception e) {
				logger.error("printPage failed moduleId '"+moduleId+"' contentId '"+contentId+"'", e);
				returnObject = null;
			}
		}	else if (returnObject == null && contentObject != null){
			returnObject = contentObject.get(key);
		}
		if (logger.isDebugEnabled() && !"properties".equals(key) && !"parameters".equals(key)) {
			logger.debug("Resolved property {"+key+"} for object {"+contentId+"} into {"+returnObject+"}");
		}
		return returnObject;
	}
    
	private String getContentString() throws Exception {
		// Lazy render: the first call after onPrepareRender clears the cache does the work, and
		// later calls return the same string.
		if (this.contentString == null) {
			if (forbidden) {
				contentString = renderNoPerm();
			} else {
				contentString = printPage(contentObject);
			}
		}
		return contentString;
	}

	/**
	 * Add the cookies configured in backendcookies to the http state
	 * @param cookies existing cookies
	 * @param state http state
	 * @param url backend URL
	 */
	private void addCookiesToHttpState(Cookie[] cookies, HttpState state, URL url) {
		// write cookies to state
		if (!ObjectTransformer.isEmpty(backendCookies) && cookies != null) {
			// Every request cookie whose name is listed in backendCookies is copied. With
			// backendcookie "a,b", cookies a and b are sent to the backend host with path "/" and
			// the rest are dropped.
			for (int i = 0; i < cookies.length; i++) {
				for (int j = 0; j < backendCookies.length; j++) {
					if (cookies[i].getName().equals(backendCookies[j])) {
						// The domain is the backend URL's host, so HttpClient sends the cookie to
						// that host.
						org.apache.commons.httpclient.Cookie newCookie = new org.apache.commons.httpclient.Cookie(url.getHost(),
								cookies[i].getName(), cookies[i].getValue());

						newCookie.setPath("/");
						state.addCookie(newCookie);
					}
				}
			}
		}
	}

	/**
	 * Send a POST request to the backend to cancel displaying a page in edit
	 * mode
	 * @param contentId contentId of the page
	 */
	protected void unlockContent(String contentId) {
		// Asks the backend to stop editing a page. Only ids of the form type.id qualify:
		// "10007.55" posts to .../page/cancel/55, while "55" or "a.b.c" returns without a request.
		if (StringUtils.isEmpty(contentId)) {
			return;
		}
		String[] contentIdParts = StringUtils.splitString(contentId, '.');

		// Anything but exactly two dot-separated parts is not a backend page id, so no request is
		// made.
		if (contentIdParts.length != 2) {
			return;
		}
		try {
			HttpClient client = new HttpClient();
			HttpState state = client.getState();
			PortletRequest request = getPortletRequest();
			// backendURL is concatenated directly, so the configured value must end with a slash
			// for this path to be well formed.
			PostMethod postMethod = new PostMethod(this.backendURL + "CNPortletapp/rest/page/cancel/" + contentIdParts[1]);
			PropertyResolver portalResolver = getElbedorPortletContext().getPortalResolver();
			URL url = new URL(this.backendURL);
			Cookie[] cookies = request.getCookies();
			addCookiesToHttpState(cookies, state, url);

			// add session secret cookie to state
			Object portalSessionSecretUserSetting = portalResolver.resolve(DEFAULT_PORTAL_USER_SESSION_SECRET_PATH);

			// The session secret comes from the portal user settings; when it is missing, only
			// cookies forwarded through backendcookie authenticate the call.
			if (portalSessionSecretUserSetting != null) {
				org.apache.commons.httpclient.Cookie sessionSecretCookie = new org.apache.commons.httpclient.Cookie(
						url.getHost(), this.sessionSecretCookieName,
						ObjectTransformer.getString(portalSessionSecretUserSetting, null));

				sessionSecretCookie.setPath("/");
				state.addCookie(sessionSecretCookie);
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Omitting setting of cookie for {"+ this.sessionSecretCookieName +"} since the user setting {"+DEFAULT_PORTAL_USER_SESSION_SECRET_PATH+"} could not be resolved. This might not be a problem when the session secret cookie will be forwarded using the {"+GCN_BACKEND_COOKIE+"} module parameter.");
				}
			}

			// create sid parameter
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			Object portalSidUserSetting = portalResolver.resolve(ElbedorContentPortlet.DEFAULT_PORTAL_USER_SID_PATH);

			// The sid goes into the query string, which is why the debug log below prints only the
			// path.
			if (portalSidUserSetting != null) {

				params.add(new NameValuePair("sid", ObjectTransformer.getString(portalSidUserSetting, null)));
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Could not resolve {"+DEFAULT_PORTAL_USER_SID_PATH+"}. Omitting setting sid parameter.");
				}
			}
			NameValuePair[] paramsArray = params.toArray(new NameValuePair[0]);

			postMethod.setQueryString(paramsArray);
			if (logger.isDebugEnabled()) {
				// the query string contains the sid, so it is not logged
				logger.debug("Executing POST "+postMethod.getPath());
			}
			// The connection is released even when execution or reading the body throws.
			try {
				client.executeMethod(postMethod);
				if (logger.isDebugEnabled()) {
					logger.debug("Response body: "+postMethod.getResponseBodyAsString());
				}
			} finally {
				postMethod.releaseConnection();
			}
		} catch (Exception e) {
			// Failures are logged, never thrown, so a failed unlock does not stop onChanged from
			// switching content.
			logger.error("Error while unlocking page "+contentIdParts[1], e);
		}
	}

	/* 
	 * Check whether the newContentId is different to the current content id.
	 * @param newContentId new content id
	 * @return boolean which indicates whether the newContentId is different
	 * to the current (internal) one.
	 */
	protected boolean checkContentChange(String newContentId) {
		// Null-aware inequality: new "10007.5" vs current null → true; both null → false; new null
		// vs current "10007.5" → true; equal strings → false.
		if(newContentId != null) {
			if(contentId == null) {
				return true;
			} else {
				return !newContentId.equals(contentId);
			}
		} else {
			return contentId!=null;
		}
	}

	/* (non-Javadoc)
	 * @see com.elbedor.portalnode.portal.ElbedorPortlet#processAction(javax.portlet.ActionRequest, javax.portlet.ActionResponse)
	 */
	public void processAction(ActionRequest actionRequest, ActionResponse actionResponse) throws PortletException, IOException {
		// Selects content from a contentid parameter, or else from pub_dir/filename. It fires
		// onSelect or onContentNotFound, then handles a custom action; the portal is expected to
		// push the new id back through onChanged.
		String action = actionRequest.getParameter("action");
        
		if (action == null) {
			action = new String();
		}
		// An view has selected a _new_ content, so we should adapt:
		String param = actionRequest.getParameter("contentid");

		if (param != null) {
			String newContentID = param;

			// A real change also clears the stored custom action, so an old action does not apply
			// to the new content.
			if (checkContentChange(newContentID)) {
				triggerOnContentChange(newContentID, "onSelect");
				// New Content selected, reset custom action, if any
				getElbedorPortletContext().setModuleParameter(ACTION_CUSTOM_PARAMETER, "");
			} else {
				// Reselecting the same non-empty id still fires onSelect, but the custom action is
				// kept.
				if (newContentID != null && newContentID.length() > 0) {
					triggerOnContentChange(newContentID, "onSelect");
				}
			}
		} else { // no contentid, maybe pub_dir/filename?
			// node_id defaults to -1 when missing or not numeric, which the lookup treats as no
			// node restriction.
			String fileName = actionRequest.getParameter("filename");
			String pubDir = actionRequest.getParameter("pub_dir");
			int nodeId = ObjectTransformer.getInt(actionRequest.getParameter("node_id"), -1);

			// Both filename and pub_dir must be present; an empty pub_dir is allowed, a missing
			// one skips the lookup.
			if (!StringUtils.isEmpty(fileName) && pubDir != null) {
				Resolvable newObject = null;

				try {
					newObject = getContentObject(pubDir, fileName, nodeId);
				} catch (NodeException e1) {
					throw new PortletException("Error while getting content object from pubDir {"+pubDir+"}, fileName {"+fileName+"}, nodeId {"+nodeId+"}", e1);
				}
				// The found object's contentid drives the same change check as the contentid
				// branch above.
				if (newObject != null) {
					String newContentID = ObjectTransformer.getString(newObject.get("contentid"), null);

					// new object was found, so trigger select
					if (checkContentChange(newContentID)) {
						triggerOnContentChange(newContentID, "onSelect");
						// New Content selected, reset custom action, if any
						getElbedorPortletContext().setModuleParameter(ACTION_CUSTOM_PARAMETER, "");
					} else {
						if (newContentID != null && newContentID.length() > 0) {
							triggerOnContentChange(newContentID, "onSelect");
						}
					}
				} else {
					// Object not found, so trigger EVENT_NOTFOUND
					DefaultActionEvent e = new DefaultActionEvent(EVENT_NOTFOUND);

					// The not-found event carries the search inputs, adding node_id only when a
					// positive node was requested.
					e.setParameter("pub_dir", pubDir);
					e.setParameter("filename", fileName);
					// -1 (absent or invalid) and 0 are left out of the event.
					if (nodeId > 0) {
						e.setParameter("node_id", new Integer(nodeId));
					}
					triggerEvent(getPortletRequest(), e);
				}
			}
		}
        
		// Custom action was clicked, event is triggered
		param = actionRequest.getParameter(ACTION_CUSTOM_PARAMETER);
		// Handled independently of the selection above, so one request can both select content and
		// fire onCustomAction.
		if (param != null) {
			getElbedorPortletContext().setModuleParameter(ACTION_CUSTOM_PARAMETER, param);

			DefaultActionEvent e = new DefaultActionEvent("onCustomAction");

			e.setParameter("value", param);
			triggerEvent(getPortletRequest(), e);
		}
	}

	/**
	 * Get the object for rendering from the request
	 * @param request request
	 * @return resolvable
	 * @throws NodeException 
	 */
	protected Resolvable getObjectFromRequest(PortletRequest request) throws NodeException {
		// get content object
		String pubDir = request.getParameter("pub_dir");
		// Resolves the object for a resource request: first by pub_dir/filename, then by using the
		// resource id as a contentid loaded in frontend mode. Returns null when nothing is found
		// and throws InsufficientPrivilegesException when the rule check fails.
		String fileName = request.getParameter("filename");
		int nodeId = ObjectTransformer.getInt(request.getParameter("node_id"),	-1);
		Resolvable obj = null;
        
		// The same rule as processAction: a non-empty filename plus a present pub_dir.
		if (!StringUtils.isEmpty(fileName) && pubDir != null) {

			obj = getContentObject(pubDir, fileName, nodeId);
		}
		String contentID = null;

		// Only resource requests carry a resource id; for other request types a failed path lookup
		// stays null.
		if (obj == null && request instanceof ResourceRequest) {
			contentID = ((ResourceRequest) request).getResourceID();
            
			if (contentID == null) {
				return null;
			}
			// forceFrontend true means resources are always loaded from the datasource, with
			// language selection, even in backend mode.
			obj = getContentObject(contentID, true);
		}
		if (obj == null) {
			NodeLogger.getLogger(getClass()).error("ElbedorContenModule.getObjectFromRequest - could not load ElbedorContentObject with contenid["+contentID+"]");
		} else {
			// Permission is checked on every object served here, independent of the forbidden flag
			// used for the view.
			if (!hasPermissions(obj)) {
				throw new InsufficientPrivilegesException();
			}
		}
        
		return obj;
	}

	/* (non-Javadoc)
	 * @see javax.portlet.ResourcePortlet#serveResource(javax.portlet.ResourceRequest, javax.portlet.ResourceResponse)
	 */
	public void serveResource(ResourceRequest request, ResourceResponse response)
			throws PortletException, IOException {
		// This id is set in doView's head script; its request renders a client-supplied content
		// fragment with plinks XML-escaped.
		if (RENDER_RESOURCE_ID.equals(request.getResourceID())) {
			// Render block content
			String content = ObjectTransformer.getString(request.getParameter("content"), "");

			// render the block content and include it into the block element
			// (sent as text: a browser opening the URL shows the request's markup instead of running it)
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			// The true flag escapes the generated URLs for inclusion in HTML.
			response.getWriter().write(processPLinks(content, true));
		} else {

			Resolvable obj;

			try {
				// Denied access renders the noperm template into the response instead of failing
				// the request.
				obj = getObjectFromRequest(request);
			} catch (InsufficientPrivilegesException e) {
				handleInsufficentPermissionsForServeResource(response);
				return;
			} catch (NodeException e) {
				throw new PortletException("Error while serving resource", e);
			}
			// Nothing is written, so the response stays empty.
			if (obj == null) {
				logger.warn("No content id found to return for serveResource.");
				return;
			}
            
			writeResourceIntoResponse(request, response, obj);
		}
	}
	
	/**
	 * Writes the rendered noperm template as UTF-8 HTML.
	 */
	protected void handleInsufficentPermissionsForServeResource(ResourceResponse response) throws IOException {
		String mimeType = "text/html; charset=UTF-8";

		response.setContentType(mimeType);

		String data = renderNoPerm();

		response.getWriter().println(data);
	}

	/**
	 * Streams one object as a resource: it sets caching headers, answers a conditional request
	 * with 304, sets type and disposition, and then writes either bytes (after an optional
	 * validated resize or crop) or text with plinks rewritten.
	 */
	protected void writeResourceIntoResponse(ResourceRequest request,
			ResourceResponse response, Resolvable obj) throws IOException {
		String mimeType = null;
		String fileName = null;
		// Binary objects expose their data under binarycontent, text objects under content.
		boolean isBinary = hasBinaryContent(obj);
		String contentName = isBinary ? "binarycontent" : "content";
		Object content = obj.get(contentName);

		mimeType = getContentMimeType(obj);
		fileName = ObjectTransformer.getString(obj.get("name"),	null);

		// check the last modified timestamp of the resource and set some
		// caching headers in the response.
		long lastmodified = ObjectTransformer.getLong(obj.get("updatetimestamp"), -1);

		// updatetimestamp is in seconds; without a positive value no caching headers are sent and
		// conditional requests are never answered with 304.
		if (lastmodified > 0) {
			// The cache-control header enables caching in the user agent for
			// 60 days
			response.addProperty("Cache-Control", "public");
			// 5184000 seconds = 60 × 86400, i.e. 60 days.
			response.addProperty("Cache-Control", "max-age=5184000");

			// The last modified header is set in the response, one day
			// before the updatetimestamp.
			Date lastModifiedDate = new Date((lastmodified - 24 * 3600) * 1000);
			String formattedDate = null;

			// SimpleDateFormat keeps internal state and this instance is shared statically, so
			// every format and parse holds its lock.
			synchronized (LAST_UPDATE_FORMAT) {

				formattedDate = LAST_UPDATE_FORMAT.format(lastModifiedDate);
			}
			// Last-Modified is one day before the update: updatetimestamp 1000086400 gives
			// (1000086400 − 86400) × 1000 = 1000000000000 ms, formatted in GMT with " GMT"
			// appended.
			response.addProperty("Last-Modified",	formattedDate + " GMT");

			// parse(String) stops at the end of the pattern, so the trailing " GMT" of a header
			// echoing Last-Modified is ignored.
			String ifModifiedSince = request.getProperty("If-Modified-Since");

			if (ifModifiedSince != null) {
				try {
					Date ifModifiedDate = null;

					synchronized (LAST_UPDATE_FORMAT) {

						ifModifiedDate = LAST_UPDATE_FORMAT.parse(ifModifiedSince);
					}
					// the resource was modified, when the if-modified-since
					// date is before the last modified date
					boolean wasModified = ifModifiedDate.before(lastModifiedDate);

					// A header equal to the sent Last-Modified is not before it, so the 304 path
					// is taken and no body is written.
					if (!wasModified) {
						// The status goes through this portlet property because the resource
						// response has no direct status setter.
						response.setProperty("portlet.http-status-code", "304");
						logger.debug("Binary content was not modified, sending 304 header.");
						return;
					}
				} catch (ParseException e) {
					logger.warn("Unable to parse {If-Modified-Since} http header.", e);
				}
			}
		}
		// Binary objects without a mimetype get no content type; text falls back to text/html.
		if (mimeType != null) {

			response.setContentType(mimeType);
		} else if (!isBinary) {
			// default
			response.setContentType("text/html");
		}
		if (fileName != null) {
			// inline keeps the browser displaying the resource while still suggesting the object's
			// name when saved.
			response.setProperty("Content-Disposition", "inline; filename="	+ fileName);
		}
		// Resizing happens only when maxwidth or maxheight (by their configured parameter names)
		// is present; otherwise the stored bytes are written unchanged.
		if (isBinary) {
			byte binary[] = ObjectTransformer.getBinary(content, null);
			String maxWidth = null;
			String maxHeight = null;
			String imageType = null;

			if (logger.isDebugEnabled()) {
				logger.debug("Reading resize parameters {" + maxWidthName + ", " + maxHeightName	+ "}");
			}
			// Parameter names come from onLoad, so a site can rename them, e.g. to w and h.
			maxWidth = request.getParameter(maxWidthName);
			maxHeight = request.getParameter(maxHeightName);

			String mode = request.getParameter(IMAGE_MANIPULATION_MODE);
			String top = request.getParameter(IMAGE_CROP_TOP);
			String left = request.getParameter(IMAGE_CROP_LEFT);
			String cropwidth = request.getParameter(IMAGE_CROP_WIDTH);
			String cropheight = request.getParameter(IMAGE_CROP_HEIGHT);
			boolean doprecrop = false;

			// Only the mode value cropandresize turns on cropping before resizing; any other value
			// resizes only.
			if (IMAGE_CROP_MODEKEY.equals(mode)) {
				doprecrop = true;
			}
			// Image resize
			if (maxWidth != null || maxHeight != null) {
				// A missing dimension stays 0, which resizeImage passes on as 0 for the resizer.
				int maxw = 0, maxh = 0;

				if (maxWidth != null) {
					maxw = Integer.parseInt(maxWidth);
				}
				if (maxHeight != null) {
					maxh = Integer.parseInt(maxHeight);
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Requested resizing of image {" + obj.get("contentid") + "} to {" + maxw + " x " + maxh + "}");
				}
				// Requests above the limit are reduced, and the string is reset too, so the cache
				// key uses the clamped value: 20000 becomes 16384 with the default limit.
				if (maxw > maxAllowedWidth) {
					logger.warn("Width {" + maxw + "} is greater than maxallowedwidth {" + maxAllowedWidth + "}, using the maxallowedwidth instead!");
					maxw = maxAllowedWidth;
					maxWidth = Integer.toString(maxw);
				}
				if (maxh > maxAllowedHeight) {
					logger.warn("Height {" + maxh
							+ "} is greater than maxallowedheight {" + maxAllowedHeight + "}, using the maxallowedheight instead!");
					maxh = maxAllowedHeight;
					maxHeight = Integer.toString(maxh);
				}

				// Crop values default to 0 when absent or not numeric; they are used only when
				// cropping is on.
				float crop_y = ObjectTransformer.getDouble(top, new Double(0)).floatValue();
				float crop_x = ObjectTransformer.getDouble(left, new Double(0)).floatValue();
				float crop_w = ObjectTransformer.getDouble(cropwidth, new Double(0)).floatValue();
				float crop_h = ObjectTransformer.getDouble(cropheight, new Double(0)).floatValue();

				// Both dimensions absent-or-zero, e.g. maxwidth=0 with no maxheight, skips
				// resizing and the original bytes are written.
				if (maxw <= 0 && maxh <= 0) {
					logger.error("Cannot resize image to {" + maxw + " x " + maxh	+ "}, skipping resizing");
				} else {
					// validate the request
					try {
						// The request must carry a validation value matching the module secret and
						// the size and crop parameters; on mismatch a 403 is set and nothing is
						// written.
						if (!ElbedorImageStore.doValidation(getElbedorPortletContext().getStringModuleParameter("secret"), 
								maxw, maxh, 
								doprecrop ? IMAGE_CROP_MODEKEY : "prop", 
								doprecrop ? "prop" : null, left, top, cropwidth, cropheight, request.getParameter("validation"))) {
                    
							// set the error response
							response.setProperty("portlet.http-status-code", "403");
							return;
						}
					} catch (NodeException e1) {
						logger.error("Error while doing validation", e1);
						throw new IOException("Error while doing validation");
					}

					String cacheKey = null;

					// Keys include contentid and updatetimestamp, so a new version misses the old
					// entries. Example: "10008.42" with timestamp 123456 and only maxwidth=200
					// gives "10008.42.123456.200.null".
					if (doprecrop) { 
						cacheKey = obj.get("contentid") + "." + obj.get("updatetimestamp") + "." + maxWidth + "." + maxHeight + ".cropandresize.t" + top + "l" + left + ".w" + cropwidth + "h" + cropheight; 
					} else { 
						cacheKey = obj.get("contentid") + "." + obj.get("updatetimestamp") + "." + maxWidth + "." + maxHeight; 
					}
					Object cacheObject = null;

					try {
                    
						// Cache failures are logged and treated as a miss, so the image is resized
						// again rather than the request failing.
						if (null != imageCache) {
							cacheObject = imageCache.get(cacheKey);
						}
					} catch (PortalCacheException e) {
						logger.warn("could not fetch object from cache", e);
					}
					// A miss resizes from the object's stored bytes and stores the result; a null
					// result from resizeImage is handed to the cache as it is.
					if (null == cacheObject) {
						binary = resizeImage(obj, maxw, maxh, doprecrop, crop_y, crop_x, crop_w, crop_h, imageType);
                    
						try {
							if (null != imageCache) {
								imageCache.put(cacheKey, binary);
							}
						} catch (PortalCacheException e) {
							logger.warn("could not put object into cache", e);
						}
					} else {
						binary = (byte[]) cacheObject;
					}
				}
			}
			// A null array (no binary content or failed resize) leaves the body empty.
			if (binary != null) {
				response.getPortletOutputStream().write(binary);
			}
        
			// Reassigns the name read earlier; the headers are already set, so this has no effect
			// on the response.
			fileName = ObjectTransformer.getString(obj.get("name"),	null);
		} else { // content is text
			// Text is rewritten for plinks, escaped when the mimetype is HTML/XML or empty, and
			// written as UTF-8.
			String value = ObjectTransformer.getString(content, null);

			if (value != null) {
				// An empty mimetype counts as HTML here, matching the text/html default set above.
				value = processPLinks(value, isXMLOrHTMLMimeType(mimeType, true));

				response.setCharacterEncoding("UTF-8");
				response.getWriter().print(value);
			}
		}
	}
    
	/**
	 * Full-mode render of the object named by the contentid parameter, always loaded in frontend
	 * mode. It follows writeResourceIntoResponse, but writes the body first and then adds headers
	 * through the portal's own response and request types.
	 */
	protected void doFull(RenderRequest request, RenderResponse response) throws PortletException, java.io.IOException {
		// check for contentid in parameters
		String contentID = request.getParameter("contentid");

		try {
			// Without a contentid nothing is rendered at all, not even an error.
			if (contentID == null) {
				return;
			}
			// Unlike writeResourceIntoResponse, a missing object only logs an error (at the else
			// branch below) and produces no output.
			Resolvable obj = getContentObject(contentID, true);
			String mimeType = null;
			String fileName = null;
			
			if (obj != null) {
				// Denied access writes the noperm template as HTML and stops before any content or
				// headers.
				if (!hasPermissions(obj)) {
					mimeType = "text/html; charset=UTF-8";
					response.setContentType(mimeType);
					String data = renderNoPerm();
					response.getWriter().println(data);
					return;
				}
				boolean isBinary = hasBinaryContent(obj);
				String contentName = isBinary ? "binarycontent" : "content";
				Object content = obj.get(contentName);

				mimeType = getContentMimeType(obj);
				fileName = ObjectTransformer.getString(obj.get("name"),	null);
			
				// Same resize path as in writeResourceIntoResponse: clamp to limits, validate
				// against the secret, look up the cache keyed by id, version, size and crop.
				if (isBinary) {
					byte binary[] = ObjectTransformer.getBinary(content, null);
					String maxWidth = null;
					String maxHeight = null;
					String imageType = null;
			
					if (logger.isDebugEnabled()) {
						logger.debug("Reading resize parameters {" + maxWidthName + ", " + maxHeightName + "}");
					}
					maxWidth = request.getParameter(maxWidthName);
					maxHeight = request.getParameter(maxHeightName);
				
					String mode = request.getParameter(IMAGE_MANIPULATION_MODE);
					String top = request.getParameter(IMAGE_CROP_TOP);
					String left = request.getParameter(IMAGE_CROP_LEFT);
					String cropwidth = request.getParameter(IMAGE_CROP_WIDTH);
					String cropheight = request.getParameter(IMAGE_CROP_HEIGHT);
					boolean doprecrop = false;
			
					if (IMAGE_CROP_MODEKEY.equals(mode)) {
						doprecrop = true;
					}
					// Image resize
					if (maxWidth != null || maxHeight != null) {
						// Absent dimensions stay 0; maxw and maxh both ≤ 0 skip resizing below.
						int maxw = 0, maxh = 0;
			
						if (maxWidth != null) {
							maxw = Integer.parseInt(maxWidth);
						}
						if (maxHeight != null) {
							maxh = Integer.parseInt(maxHeight);
						}
						if (logger.isDebugEnabled()) {
							logger.debug("Requested resizing of image {" + obj.get("contentid") + "} to {"	+ maxw	+ " x " + maxh + "}");
						}
						if (maxw > maxAllowedWidth) {
							logger.warn("Width {" + maxw + "} is greater than maxallowedwidth {" + maxAllowedWidth + "}, using the maxallowedwidth instead!");
							maxw = maxAllowedWidth;
							maxWidth = Integer.toString(maxw);
						}
						if (maxh > maxAllowedHeight) {
							logger.warn("Height {" + maxh + "} is greater than maxallowedheight {" + maxAllowedHeight + "}, using the maxallowedheight instead!");
							maxh = maxAllowedHeight;
							maxHeight = Integer.toString(maxh);
						}

						float crop_y = ObjectTransformer.getDouble(top, new Double(0)).floatValue();
						float crop_x = ObjectTransformer.getDouble(left, new Double(0)).floatValue();
						float crop_w = ObjectTransformer.getDouble(cropwidth, new Double(0)).floatValue();
						float crop_h = ObjectTransformer.getDouble(cropheight, new Double(0)).floatValue();
			
						if (maxw <= 0 && maxh <= 0) {
							logger.error("Cannot resize image to {" + maxw + " x " + maxh + "}, skipping resizing");
						} else {
							// validate the request
							if (!ElbedorImageStore.doValidation(getElbedorPortletContext().getStringModuleParameter("secret"),
									maxw, maxh,
									doprecrop ? IMAGE_CROP_MODEKEY : "prop",
									doprecrop ? "prop" : null, left, top, cropwidth, cropheight, request.getParameter("validation"))) {
								// set the error response
								response.setProperty("portlet.http-status-code", "403");
								return;
							}
							// The same key format as the resource path, so both paths share cached
							// images for identical parameters.
							String cacheKey = null;
			
							if (doprecrop) { 
								cacheKey = obj.get("contentid") + "." + obj.get("updatetimestamp") + "." + maxWidth + "." + maxHeight + ".cropandresize.t" + top + "l" + left + ".w" + cropwidth + "h" + cropheight; 
							} else { 
								cacheKey = obj.get("contentid") + "." + obj.get("updatetimestamp") + "." + maxWidth + "." + maxHeight; 
							}
							Object cacheObject = null;
			
							try {
								if (null != imageCache) {
									cacheObject = imageCache.get(cacheKey);
								}
							} catch (PortalCacheException e) {
								logger.warn("could not fetch object from cache", e);
							}
							if (null == cacheObject) {
								binary = resizeImage(obj, maxw, maxh, doprecrop, crop_y, crop_x, crop_w, crop_h, imageType);
			
								try {
									if (null != imageCache) {
										imageCache.put(cacheKey, binary);
									}
								} catch (PortalCacheException e) {
									logger.warn("could not put object into cache", e);
								}
							} else {
								binary = (byte[]) cacheObject;
							}
						}
					}
				// The resized or original bytes go to the portlet output stream; text goes through
				// the writer in the else branch.
				if (binary != null) {
					response.getPortletOutputStream().write(binary);
				}
				
				fileName = ObjectTransformer.getString(obj.get("name"), null);
			} else { // content is text
				String value = ObjectTransformer.getString(content, null);
			
				if (value != null) {
					value =	processPLinks(value, isXMLOrHTMLMimeType(mimeType, true));
					response.getWriter().print(value);
				}
			}
			
			// The cast requires the portal's own render response, since addHeader is used below;
			// any other implementation throws ClassCastException.
			ElbedorRenderResponse gResponse = (ElbedorRenderResponse) response;
			
			// check the last modified timestamp of the resource and set some caching headers in the response.
			long lastmodified = ObjectTransformer.getLong(obj.get("updatetimestamp"), -1);
			
			// Same header values as writeResourceIntoResponse: public, 60 days max-age,
			// Last-Modified one day before updatetimestamp.
			if (lastmodified > 0) {
				// The cache-control header enables caching in the user agent for 60 days
				gResponse.addHeader("Cache-Control", "public");
				gResponse.addHeader("Cache-Control","max-age=5184000");
			
				// The last modified header is set in the response, one day before the updatetimestamp.
				Date lastModifiedDate = new Date((lastmodified - 24 * 3600) * 1000);
				String formattedDate = null;
			
				synchronized (LAST_UPDATE_FORMAT) {
					formattedDate = LAST_UPDATE_FORMAT.format(lastModifiedDate);
				}
				gResponse.addHeader("Last-Modified", formattedDate + " GMT");
			
				// The portal's underlying request is reached through two casts to read the raw
				// If-Modified-Since header.
				String ifModifiedSince = ((ElbedorPortletRequest) ((ElbedorRenderRequest) request).getRequest()).getHeader("If-Modified-Since");
			
				if (ifModifiedSince != null) {
					try {
						Date ifModifiedDate = null;
			
						synchronized (LAST_UPDATE_FORMAT) {
							ifModifiedDate = LAST_UPDATE_FORMAT.parse(ifModifiedSince);
						}
						// the resource was modified, when the if-modified-since date is before the last modified date
						boolean wasModified = ifModifiedDate.before(lastModifiedDate);
			
						// Not modified is flagged with a portal property instead of a status code,
						// and the method continues to the content type and disposition steps.
						if (!wasModified) {
							((ElbedorRenderResponse) response).setProperty("com.elbedor.portalnode.response.304", "true");
							logger.debug("Binary content was not modified, sending 304 header.");
						}
					} catch (ParseException e) {
						logger.warn("Unable to parse {If-Modified-Since} http header.", e);
					}
				}
			}			
			// Only a known mimetype is set here; no text/html fallback applies in full mode.
			if (mimeType != null) {
				response.setContentType(mimeType);
			}
			if (fileName != null) {
				gResponse.addHeader("Content-Disposition", "inline; filename="+ fileName);
			}
			} else {
				// Reached when the contentid does not resolve to an object.
				NodeLogger.getLogger(getClass()).error("ElbedorContenModule.doFull - could not load ElbedorContentObject with contenid["+contentID+"]");
			}
		} catch (NodeException e) {
			// Lookup failures are logged and the response is left as written so far.
			logger.error("Error while rendering object {"+contentID+"} in full mode: ", e);	
		}
	}

	/**
	 * Returns a module parameter as a string, or null when it is absent; the parameter must be a
	 * StringParameter, otherwise the cast throws.
	 */
	protected String getModuleParameter(String key) {
		ModuleParameter p = ((ElbedorPortletContext)getPortletContext()).getModuleParameter(key);

		if (p == null) {
			return null;
		}
		return ((StringParameter)p).getString(); 
	}

	/**
	 * Create a data element to display a binary object 
	 * @param url link of the image
	 */
	protected String createImgTag(String url) {
		// Wraps the URL in a centered image element with a label.
		String data = "<center><b>image:</b><br><br><img src=\""+url.toString()+"\" border=\"0\"></center>";
                                                    
		return data;
	}

	/**
	 * Replace <paction> Elements with elbedorPortletURLs
	 * @param data
	 * @return data with new URLs
	 */
	private String processPaction(String data) {
		// Replaces each <paction name> tag with an action URL whose customaction parameter is the
		// text after the first space. Example: "<paction next>" yields action "next". A tag with
		// no space is removed, and an unterminated tag stops the scan.
		if(data == null) {
			return data;
		}

		StringBuffer contentBuffer = new StringBuffer(data.length());
		int currentPos = 0;
		int pos = 0;
		int posend = 0;
		int posSpace = 0;
		String currentPAction = "";
		String action = "";
		String newAction = "";
		// One URL object is reused for every tag; only customaction changes between tags, and
		// action=custom and the current contentid stay fixed.
		ElbedorPortletURL actionUrl = new ElbedorPortletURL(2, getModuleId(), null, null);

		actionUrl.setActionUrlAppendTimestamp(false);
		actionUrl.setParameter("action", ACTION_CUSTOM);
		actionUrl.setParameter("contentid", contentId);
        
		// Each match continues from the end of the previous tag, so nested or repeated tags are
		// handled left to right.
		while((pos = data.indexOf("<paction", pos)) > 0) {
			// indexOf returns -1 when no ">" follows, so posend becomes 0 and the loop breaks.
			posend = data.indexOf(">", pos+1)+">".length();
			if(posend > 0) {
				currentPAction = data.substring(pos, posend);
				posSpace = currentPAction.indexOf(" ");
				contentBuffer.append(data.substring(currentPos, pos));
				// Text from the first space up to the closing ">" becomes the action name,
				// including any trailing "/" or extra spaces.
				if(posSpace > 0) {
					action =	currentPAction.substring(posSpace+1, currentPAction.length()-1);

					actionUrl.setParameter(ACTION_CUSTOM_PARAMETER, action);
					newAction = actionUrl.toString();
                
					contentBuffer.append(newAction);
				}
			} else {
				break;
			}
			pos = posend;
			currentPos = posend;
		}
		// Appends the text after the last tag; with no tags the whole input is copied.
		if (data.length() > currentPos) {
			contentBuffer.append(data.substring(currentPos, data.length()));
		}
		return contentBuffer.toString() ;
	}

	/**
	 * Render the "no perm" content
	 * @return render string
	 */
	private String renderNoPerm() {
		// Wraps the noperm template as the content of a map so it goes through the same paction
		// and plink processing as a page; a null template renders as "".
		Map data = new HashMap();

		data.put("content",noperm);
		Resolvable content = new MapResolver(data);
        
		return printPage(content);
	}

	/**
	 * Render the content of the given object
	 * @param content object
	 * @return render string
	 */
	private String printPage(Resolvable content){
		String data = null;

		// A null object renders as "", as does an object whose content is null (logged as a
		// warning).
		if (content == null) {
			return "";
		}
		data = ObjectTransformer.getString(content.get("content"), null);
		if (data != null) {
			// Actions are rewritten before plinks, so URLs generated here are not scanned again
			// for plinks.
			data = processPaction(data);

			// Only the exact portal parameter value "true" skips plink processing here; missing or
			// any other value keeps it.
			if (!StringUtils.isEqual(ObjectTransformer.getString(getElbedorPortletContext().getPortalParameter("portal.plinkprocessor.forceall"), "false"), "true")) {
				data = processPLinks(data, isXMLOrHTMLMimeType(getContentMimeType(content), true));
			}
		} else {
			logger.warn("ElbedorContentModule.print contentid["+ contentId+"] Error: content is null");
		}
		if (data == null) {
			return "";
		}
		return data;
	}

	/* (non-Javadoc)
	 * @see com.elbedor.portalnode.portal.ElbedorPortlet#doView(javax.portlet.RenderRequest, javax.portlet.RenderResponse)
	 */
	protected void doView(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException, java.io.IOException {
		// Writes the current content: it reloads first in backend mode, adds any header markup
		// (plus an editor script in backend mode), then prints the text directly or through the
		// template engine.
		if(contentId == null) {
			logger.error( "I don't have a start-content-id :(, in case you wonder why you don't see anything... ["+getModuleId()+"]");
			return;
		}

		String contentString = null;

		// In backend mode the object is reloaded on every render, because edited content lives in
		// the backend rather than the datasource.
		if (backendMode) {
			// reload the content
			onChanged(true);
		}
		try {
			// Errors are logged and contentString stays null, so only the header markup may be
			// emitted.
			contentString = getContentString();
		} catch (Exception e) {
			logger.error("printPage failed moduleId '+"+moduleId+"' contentId '"+contentId, e);
		}

		// add markup for header
		String markupForHeader = null;

		// Header markup is supplied by the backend response (head) and otherwise read from the
		// object's property of the same name.
		if (contentObject != null) {
			markupForHeader = ObjectTransformer.getString(contentObject.get("javax.portlet.markup.head.element"), null);
		}
		if (!StringUtils.isEmpty(markupForHeader)) {
			// when in backendmode, the renderBlockContentURL must be set to a
			// resourceURL
			if (this.backendMode) {
				// The resource URL carries RENDER_RESOURCE_ID, so the editor's block rendering
				// reaches the render branch of serveResource.
				ResourceURL renderBlockContentURL = renderResponse.createResourceURL();

				renderBlockContentURL.setResourceID(RENDER_RESOURCE_ID);
				markupForHeader += "\n<script type=\"text/javascript\">\n"
						+"if (window.ELBEDOR && window.ELBEDOR.Aloha) {\n"
						+"  ELBEDOR.Aloha.settings.plugins[\"com.elbedor.aloha.plugins.GCN\"].renderBlockContentURL = \""+renderBlockContentURL+"\";\n"
						+"} else {\n"
						+"  Aloha.settings.plugins[\"gcn\"].renderBlockContentURL = \""+renderBlockContentURL+"\";\n"
						+"}\n"
						+"</script>";
			}
			// Passed to the portal as a head element property instead of being written into the
			// body.
			renderResponse.setProperty("javax.portlet.markup.head.element", markupForHeader);
		}

		// add markup to response
		if(contentString != null) {
			// With the templateEngine module parameter on, the rendered text is treated as a
			// template source and resolved against this portlet.
			if (getElbedorPortletContext().getBooleanModuleParameter(ElbedorContentPortlet.TEMPLATE_ENGINE_SWITCH)) {
				// foreach portletview get a TemplateProcessor from cache
				TemplateProcessor templateProcessor = getElbedorPortletContext().getTemplateProcessor(this, this.getPortletConfig());

				try {
					long starttime = System.currentTimeMillis();

					// The processor resolves properties against this portlet, i.e. through
					// getProperty.
					renderResponse.getWriter().println(templateProcessor.getOutputForSource(contentString, this));
					if (logger.isInfoEnabled()) {
						logger.info("time spent while rendering template: "+(System.currentTimeMillis()-starttime) + " ms");
					}
				} catch (Exception ex) {
					logger.error("An error occurred while rendering the content of portlet {"+getModuleId()+"}", ex);
				} finally {
					// and don't forget to return it
					if (templateProcessor != null) {
						// Returned in finally so a failing template does not lose a borrowed
						// processor.
						returnTemplateProcessor(templateProcessor);
					}
				}
			} else {
				// Without the template engine the text is printed as is.
				renderResponse.getWriter().println(contentString);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.elbedor.portalnode.portal.ElbedorPortlet#onPrepareRender()
	 */
	protected void onPrepareRender() {
		// Runs before each render: it reloads the object when change checking sees a new
		// timestamp, or when the content language differs from the one last used, fires onChange,
		// then invalidates contentString.
		boolean contentChangeTriggered = false;

		if (contentChangeChecking) {
			// Time in whole seconds, matching lastContentChangeCheck and the interval setting.
			int now = (int)(System.currentTimeMillis()/1000);

			// The check hits the datasource at most once per interval, e.g. with 60 s a check at
			// 100 s skips renders until 160 s.
			if (((now - lastContentChangeCheck) >= contentChangeCheckingInterval) && refreshObjectIfChanged()) {
				contentChangeTriggered = true;
				triggerOnContentChange(contentId, "onChange");
			}
		}
		// check for changed language
		if (!contentChangeTriggered && isLanguageManagement() && !StringUtils.isEqual(lastContentLanguage, getContentLanguage())) {
			// Language is checked only when no timestamp change fired, so one render fires at most
			// one onChange.
			contentChangeTriggered = true;
			// reload content object
			try {
				// The reload also records the new language in lastContentLanguage, so the next
				// render compares against it.
				contentObject = getContentObject(contentId);
			} catch (Exception e) {
				logger.error("Error while fetching language managed object for contentId {"+contentId+"}, language {"+lastContentLanguage+"}: ", e);
			}
			triggerOnContentChange(contentId,"onChange");
		}
		// invalidate the text content
		contentString=null;
	}

	/**
	 * Module parameter name that switches doView to the template engine.
	 */
	public static final String TEMPLATE_ENGINE_SWITCH = "templateEngine";

	// cache for resized images
	private PortalCache imageCache;

	/**
	 * Checks the configured rule and ruleActions for the given object. Returns TRUE if none of them denies the permission.
	 * Additional the action context of the configures ruleActions will be in resolving context of the permission
	 * @param obj the object
	 * @return true if the user is prividged, else false
	 */
	private boolean hasPermissions(Resolvable obj) {
		// Both checks must pass: the rule parameter must match the object, and the rule action
		// sequence must succeed and resolve permission.permission to true. Examples: rule matches
		// but the sequence fails → false; no rule and no actions → true.
		if (logger.isDebugEnabled()) {
			logger.debug("Checking permissions for {" + obj.get("contentid") + "}");
		}
		boolean permission = true;
		// Absent rule means no restriction from this side.
		Rule rule = getElbedorPortletContext().getRuleModuleParameter("rule");

		if (rule != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Checking against rule {"+rule.getRuleTree().getRuleString()+"}");
			}
			// The &= keeps an earlier false, so a later true cannot grant access.
			permission &= rule.match(obj);
			if (logger.isDebugEnabled()) {
				logger.debug("Result is {"+permission+"}");
			}
		}
		if (ruleActions != null) {
			// The object under check is exposed to the actions as object.
			PortalPluggableActionContext context =	new GenericPluggableActionContext(this, null, null, getElbedorPortletContext().getEventBroker(), getPortletRequest());

			context.addAdditionalActionData("object", obj);
			// A sequence returning false denies access, as does a missing permission result below.
			if (ruleActions.invokeSequence(context, null, null)) {
				try {
					permission &=	ObjectTransformer.getBoolean(PropertyResolver.resolve(context.getActionResolver(), "permission.permission"), true);
				} catch (UnknownPropertyException e) {
					logger.warn("Could not determine the permission from configured ruleActions of portlet {"+ getModuleId() + "}. One action must have id {permission} and must set a response variable {result} to either TRUE or FALSE");
					// Without a resolvable permission.permission value the object is denied; a
					// present but non-boolean value defaults to true.
					permission &= false;
				}
			} else {
				logger.error("Performing the configured ruleActions of portlet {"+ getModuleId() + "} did not succeed");
				permission &= false;
			}
		}
		return permission;
	}

	/* (non-Javadoc)
	 * @see com.elbedor.portalnode.portal.ElbedorPortlet#onChanged()
	 */
	protected void onChanged() {
		// Plain parameter change: reload only when the content id or backend mode changed.
		onChanged(false);
	}

	/**
	 * Reads backend settings, chooses the new content id (from contentid or pub_dir/filename),
	 * updates change checking, unlocks the old page when leaving it in backend mode, and reloads
	 * when the id changed or reload is requested. It sets forbidden and fires not-found or error
	 * events.
	 */
	protected void onChanged(boolean reload) {
		ElbedorPortletContext context = getElbedorPortletContext();

		// read backend settings
		this.backendURL = context.getStringModuleParameter(GCN_BACKEND_URL);
		// Missing settings fall back to defaults; backendCookies is empty when backendcookie is
		// unset.
		this.proxyPrefix = ObjectTransformer.getString(context.getStringModuleParameter(PROXY_PREFIX), "/GCN5_Portal/GCN/");
		// Split on commas into the names matched in addCookiesToHttpState.
		this.backendCookies = StringUtils.splitString(ObjectTransformer.getString(context.getStringModuleParameter(GCN_BACKEND_COOKIE), ""), ",");
		this.sessionSecretCookieName = ObjectTransformer.getString(context.getStringModuleParameter(GCN_SESSION_SECRECT_COOKIE_NAME), "GCN_SESSION_SECRET");

		boolean reloadContent = reload;
		// check if backendmode should be enabled/disabled
		boolean endedBackendMode = false;

		// Backend mode can only change while a backend URL is configured; with none, the previous
		// mode is kept.
		if (!StringUtils.isEmpty(this.backendURL)) {
			boolean oldBackendMode = this.backendMode;

			this.backendMode = ObjectTransformer.getBoolean(context.getStringModuleParameter(GCN_BACKEND_MODE), false);
			// Switching mode either way forces a reload, since the object source changes between
			// datasource and backend.
			reloadContent |= oldBackendMode != this.backendMode;
			if (oldBackendMode && !this.backendMode) {
				endedBackendMode = true;
			}
		}
        
        
		// read params from portlet parameters
		noperm = context.getStringModuleParameter("template_noperm");
		// contentid wins; pub_dir/filename is only consulted when it is empty.
		String newContentID = context.getStringModuleParameter("contentid");
		// no contentid set, maybe filename/pub_dir set?
		if (StringUtils.isEmpty(newContentID)) {
			String fileName = context.getStringModuleParameter("filename");
			// pub_dir defaults to "/" here, unlike processAction, which requires it.
			String pubDir = ObjectTransformer.getString(context.getStringModuleParameter("pub_dir"), "/");
			int nodeId = ObjectTransformer.getInt(context.getStringModuleParameter("node_id"), -1);

			if (!StringUtils.isEmpty(fileName)) {
				if (logger.isDebugEnabled()) {
					logger.debug("Searching page/file by pub_dir/filename: "+pubDir+fileName);
				}
				Resolvable newObject = null;

				try {
					// Lookup errors are logged; newContentID then stays as it was, and the empty
					// value leads to the early return below.
					newObject = getContentObject(pubDir, fileName, nodeId);
				} catch (NodeException e1) {
					logger.error("Error while getting content object for pubDir {"+pubDir+"}, fileName {"+fileName+"}, nodeId {"+nodeId+"}", e1);
				}

				if (newObject != null) {
					if (logger.isDebugEnabled()) {
						logger.debug("Found object with contentid "+newContentID);
					}
					newContentID = ObjectTransformer.getString(newObject.get("contentid"), null);
				} else {
					// Object not found, so trigger EVENT_NOTFOUND
					DefaultActionEvent e = new DefaultActionEvent(EVENT_NOTFOUND);

					e.setParameter("pub_dir", pubDir);
					e.setParameter("filename", fileName);
					if (nodeId > 0) {
						e.setParameter("node_id", new Integer(nodeId));
					}
					triggerEvent(getPortletRequest(), e);
					if (logger.isDebugEnabled()) {
						logger.debug("No object found with pub_dir/filename: "+pubDir+fileName);
					}
				}
			}
		}
		// Without an id, nothing else is updated. The exception is created only so the warning
		// carries a stack trace.
		if (newContentID == null) {
			try {
				throw new IllegalStateException();
			} catch (Exception ex) {
				logger.warn("contentid is null, moduleId '"+ getModuleId()+"'", ex);
				return;
			}
		}

		String newActionCustomParameter = context.getStringModuleParameter(ACTION_CUSTOM_PARAMETER);
        
		contentChangeChecking = context.getBooleanModuleParameter("contentChangeChecking");
		if (contentChangeChecking) {
			// 0 or an unset interval becomes 60 seconds.
			contentChangeCheckingInterval = context.getIntegerModuleParameter("contentChangeCheckingInterval");
			if (contentChangeCheckingInterval == 0) {
				contentChangeCheckingInterval = 60;
			}
		}
		// Evaluate if a custom action was called before
		if (newActionCustomParameter != null && !newActionCustomParameter.equals(actionCustomParameter)) {
			// Stored only when non-null and different from the stored value.
			actionCustomParameter = newActionCustomParameter;
		}
		// The old page is unlocked when backend mode ends or another page is opened in backend
		// mode; a null old id makes unlockContent return at once.
		if (endedBackendMode || (this.backendMode && !StringUtils.isEqual(this.contentId, newContentID))) {
			// send request to unlock old content
			unlockContent(this.contentId);
		}
		// Only reload content, if its contentid was changed since last time
		if (checkContentChange(newContentID) || reloadContent) {
			// Reached only on an id change or forced reload, so a plain parameter save with the
			// same id keeps the loaded object.
			contentId = newContentID;
			// New Content selected, reset customAction, if any
			if (!StringUtils.isEmpty(ObjectTransformer.getString(getElbedorPortletContext().getModuleParameter(ACTION_CUSTOM_PARAMETER), null))) {
				// The context value is cleared only when set, avoiding a needless parameter write.
				getElbedorPortletContext().setModuleParameter(ACTION_CUSTOM_PARAMETER, "");
			}
			try {
				// In frontend mode this may return a language variant with a different contentid,
				// handled next.
				contentObject = getContentObject(contentId);
				if (contentObject != null) {
					// contentId follows the variant, so later change checks and events use the id
					// actually shown.
					if (!StringUtils.isEqual(ObjectTransformer.getString(contentObject.get("contentid"), null), contentId)) {
						if (logger.isDebugEnabled()) {
							logger.debug("Contentid was modified from {"+contentId+"} to {"+ contentObject.get("contentid")+"} by the languagemanagement");
						}
						contentId = ObjectTransformer.getString(contentObject.get("contentid"), null);
					}
					// Denied objects get their noperm text rendered right away; onPrepareRender
					// clears it and getContentString renders it again from forbidden.
					if (hasPermissions(contentObject)) {
						forbidden = false;
						// Non-page objects are still shown; the warning is the only effect.
						if (ObjectTransformer.getInt(contentObject.get("obj_type"), -1) != OBJ_TYPE_PAGE) {
							logger.warn("unknown contenttype for contentid '"+contentId+"'");
						}
						if (contentChangeChecking) {
							// Records the baseline timestamp and check time that
							// refreshObjectIfChanged compares against.
							lastContentMDate = ObjectTransformer.getInt(contentObject.get("updatetimestamp"), -1);
							lastContentChangeCheck=(int)(System.currentTimeMillis()/1000);
						}
					} else {
						forbidden = true;
						contentString = renderNoPerm();
					}
				} else {
					// A missing object keeps the previous contentObject and forbidden flag and
					// fires onContentNotFound.
					logger.error("ElbedorContentModule '"+moduleId+"' could not load contentObject for contentid '"+contentId+"'");
					// object not found, fire event
					DefaultActionEvent e = new DefaultActionEvent(EVENT_NOTFOUND);

					e.setParameter("contentid", contentId);
					triggerEvent(getPortletRequest(), e);
				}
			} catch (NodeException e) {
				// Load failures fire onContentLoadError instead of onContentNotFound.
				logger.error("ElbedorContentModule '"+moduleId+"' contentid '"+contentId+"'", e);
				// object could not be loaded fire event
				DefaultActionEvent event = new DefaultActionEvent(EVENT_ONERROR);
            
				event.setParameter("contentid", contentId);
				triggerEvent( getPortletRequest(), event);
			}
		}
	}

	/**
	 * True for binary objects and for text that must bypass the page template: a listed mimetype,
	 * or, when none is set, a CSS/JS/XML ml_id. Example: "text/xml" → true, "text/html" → false.
	 */
	private boolean mustShowFull(Resolvable obj) {
		if (obj != null) {
			if (hasBinaryContent(obj)) {
				return true;
			}
			String mimetypeValue = ObjectTransformer.getString(obj.get("mimetype"), null);

			if (mimetypeValue != null) {
				// A null comparator means natural String order, which the array's literal order
				// satisfies.
				return Arrays.binarySearch(mimeTypesForFullmode, mimetypeValue, null) > -1;
			} else {
				int mlId = ObjectTransformer.getInt(obj.get("ml_id"), -1);

				// -1 from a missing ml_id is never in the array, so such objects are not full
				// mode.
				return Arrays.binarySearch(mlIdForFullmode, mlId) >= 0;
			}
		}
		return false;
	}

	/**
	 * Replace <plink> Elements with newly generated URLs
	 * @param data to parse
	 * @return parsed data
	 */
	public String processPLinks(String data){
		// Without escaping, for callers that insert URLs into non-markup text.
		return processPLinks(data, false);
	}

	/**
	 * Replace plinks in the given data with genticsportletURLs
	 * plink must have the form &lt;plink id="contentid" /&gt;
	 * @param data
	 * @param escapeXML Whether the URL shall be escaped for XML. If set to true, then all characters, having special meaning in XML, will be escaped. 
	 * @return new data with new URLs
	 */
	public String processPLinks(String data, boolean escapeXML){
		// Replaces each <plink id="..."> tag with a URL: a resource URL for files and full-mode
		// objects, an action URL with contentid otherwise, and "#" for unknown, illegal or
		// malformed tags. Input without any plink is returned unchanged.
		StringBuffer contentBuffer = new StringBuffer(data.length());
		int currentPos = 0;
		int pos = 0;
		int posend = 0;
		boolean pLinkFound = false;
		String currentPLink = "";
		String newLink = "";
		String linkID = "";
		int posID = 0, posIDEnd = 0;

		// Unlike processPaction, a tag at index 0 is also found, because the test is >= 0.
		while ((pos = data.indexOf("<plink", pos)) >= 0) {
			pLinkFound = true;
			currentPLink = "";
			newLink = "#";
			linkID = "";
			posend = 0;
			posID = 0;
			posIDEnd = 0;
			// -1 + 1 = 0 when no ">" exists, which selects the error branch below.
			posend = data.indexOf(">", pos+1)+">".length();
            
			if (posend > 0) {
				currentPLink = data.substring(pos, posend);
				// Any tag containing the text type, anywhere in it, is rejected and becomes "#".
				if (currentPLink.indexOf("type") >=0 ) {
					logger.error("PLink-Handler: illegal plink found: '"+currentPLink+"'");
				} else {
					// "id=" is found, then skipped together with the opening quote (4 chars). For
					// <plink id="10007.12" /> the id runs up to the next quote and equals
					// "10007.12".
					posID = currentPLink.indexOf("id=");
					if (posID >=0 ) {
						posID += "id=\"".length();
						posIDEnd = currentPLink.indexOf('"', posID+1);
						if(posIDEnd >= 0) {
							linkID = currentPLink.substring(posID, posIDEnd);
							// create url and return it
                    
							try {
								// Loaded with forceFrontEnd true, so links resolve against the
								// datasource even in backend mode.
								Resolvable obj = loadContentObject(linkID, true);
		
								if (obj == null) {
									newLink = "#";
									logger.warn("object with contentid "+linkID+" does not exist");
								} else {
									boolean isFile = hasBinaryContent(obj);
									ElbedorPortletURL actionUrl;
		
									// Files and full-mode objects are linked as resources, which
									// serveResource streams without the page template.
									if (isFile || mustShowFull(obj)) {
										ResourceURL resourceUrl = new ElbedorPortletURL(4, getModuleId(), null, null);

										// With path links on, the URL carries pub_dir/filename;
										// when that fails (no usable folder or name), the
										// contentid becomes the resource id.
										if (!isPathLink() || !createPathLink(resourceUrl, obj, isFile)) {
											resourceUrl.setResourceID(linkID);
										}
										newLink = resourceUrl.toString();
										// With enforceQuestionMark, "...resource" becomes
										// "...resource?" when no query exists.
										if (this.enforceQuestionMark && newLink.indexOf('?') == -1) {
											newLink += "?";
										}
										// The file name is appended as a bare query element:
										// "...?a=b" gives "...?a=b&logo.png", and no query gives
										// "...?logo.png".
										if (this.appendFileNameToResourceURLs && isFile) {
											if (newLink.indexOf('?') == -1) {
												newLink += "?";
											} else {
												newLink += "&";
											}
											newLink += ObjectTransformer.getString(obj.get("name"), "");
										}
										// A non-empty prefixstaticurls is put in front of resource
										// links only; action links keep the portal URL.
										String staticUrlsPrefix = getModuleParameter("prefixstaticurls");
				
										if (!StringUtils.isEmpty(staticUrlsPrefix)) {
											newLink = staticUrlsPrefix + newLink;
										}
									} else {
										// Page links point back to this portlet, whose
										// processAction picks up contentid or pub_dir/filename.
										actionUrl = new ElbedorPortletURL(2, getModuleId(), null, null);
										actionUrl.setActionUrlAppendTimestamp(false);
										if (!isPathLink() || !createPathLink(actionUrl, obj, isFile)) {
											actionUrl.setParameter("contentid", linkID);
										}
										newLink = actionUrl.toString();
									}
								}
							} catch (DatasourceNotAvailableException e) {
								logger.error("Error while handling plink to {"+linkID+"}", e);
							}
						} else {
							logger.error("PLink-Handler: Corrupt Plink Found '"+currentPLink+"'");
							newLink = "#";
						}
					} else {
						logger.error("PLink-Handler: Corrupt Plink Found '"+currentPLink+"'");
						newLink = "#";
					}
				}
				// Text before the tag is copied, then the URL, which is XML-escaped when
				// requested.
				contentBuffer.append(data.substring(currentPos, pos));
				if (escapeXML) {
					newLink = StringUtils.escapeXML(newLink);
				}
				contentBuffer.append(newLink);
				pos = posend;
				currentPos = posend;
			} else {
				// The scan moves one character past the unterminated tag start and searches again.
				logger.error("PLink-Handler: incorrect plink,plink tag won't be cosed, > character is missing! ");
				pos++;
				currentPos = pos;
			}
		}
		// Appends the tail after the last processed tag.
		if (pLinkFound) {
			if (data.length() > currentPos) {
				contentBuffer.append(data.substring(currentPos, data.length()));
			}
			return contentBuffer.toString();
		} else {
			return data;
		}
	}

	/**
	 * Sets filename, pub_dir and node_id on the URL from the object's folder; returns false,
	 * leaving the URL unchanged, when the folder path or file name is unusable.
	 */
	private boolean createPathLink(BaseURL actionUrl, Resolvable obj, boolean isFile) {
		if (obj == null) {
			return false;
		}
		String pubDir;

		try {
			// folder_id.pub_dir follows the folder reference; an unresolvable path logs and falls
			// back to a contentid link.
			pubDir = ObjectTransformer.getString(PropertyResolver.resolve(obj, "folder_id.pub_dir"), null);
		} catch (UnknownPropertyException e) {
			logger.warn("Error while trying to create path link.", e);
			return false;
		}
		pubDir = sanitizePubDir(pubDir);
		if (pubDir == null) {
			return false;
		}
		// Files use their name property and pages their filename property.
		String filename = ObjectTransformer.getString(obj.getProperty(isFile ? "name" : "filename"), null);

		if (StringUtils.isEmpty(filename)) {
			return false;
		}
		actionUrl.setParameter("filename", filename);
		actionUrl.setParameter("pub_dir", pubDir);
		// node_id is included unless nodeidinpathlinks is false, in which case it is set to null.
		if (isPathLinkWithNodeId()) {
			actionUrl.setParameter("node_id", ObjectTransformer.getString(obj.getProperty("node_id"), null));
		} else {
			actionUrl.setParameter("node_id", (String) null);
		}
		return true;
	}

	/**
	 * Strips the enclosing slashes: "/" → "", "/news/" → "news", "/a/b/" → "a/b". A path missing
	 * either slash, e.g. "news/", gives null and blocks the path link.
	 */
	private String sanitizePubDir(String pubDir) {
		if (pubDir == null) {
			return null;
		}
		if ("/".equals(pubDir)) {
			return "";
		}
		if (pubDir.startsWith("/") && pubDir.endsWith("/")) {
			return pubDir.substring(1, pubDir.length() - 1);
		}
		return null;
	}

	/**
	 * Builds a link for one content id, as used by template code. Unlike processPLinks, the file
	 * decision comes from the id prefix and a missing object still yields a link.
	 */
	public String processVelocityPLinks(String linkId) {
		String newLink = "";
		// An id starting with the file code, e.g. "10008.42", counts as a file without checking
		// the loaded object.
		boolean isFile = linkId.startsWith(STR_OBJ_TYPE_FILE);

		// create url and return it
		try {
			Resolvable obj = loadContentObject(linkId, true);

			// A null object is not full mode, so only ids with the file prefix become resource
			// links.
			if (isFile || mustShowFull(obj)) {
				ResourceURL resourceUrl = new ElbedorPortletURL(4, getModuleId(), null, null);

				if (!isPathLink() || !createPathLink(resourceUrl, obj, isFile)) {
					resourceUrl.setResourceID(linkId);
				}
				newLink = resourceUrl.toString();
				if (this.enforceQuestionMark && newLink.indexOf('?') == -1) {
					newLink += "?";
				}
				if (this.appendFileNameToResourceURLs && isFile) {
					if (newLink.indexOf('?') == -1) {
						newLink += "?";
					} else {
						newLink += "&";
					}
					// A missing object appends an empty name after the separator.
					newLink += obj == null ? "" : ObjectTransformer.getString(obj.get("name"), "");
				}
			} else {
				ElbedorPortletURL actionUrl = new ElbedorPortletURL(2, getModuleId(), null, null);

				actionUrl.setActionUrlAppendTimestamp(false);
				if (!isPathLink() || !createPathLink(actionUrl, obj, isFile)) {
					actionUrl.setParameter("contentid", linkId);
				}
				newLink = actionUrl.toString();
			}
		} catch (DatasourceNotAvailableException e) {
			logger.error("Error while processing plink {"+linkId+"}", e);
		}
		return newLink;
	}
    
	/**
	 * True when the object's obj_type is among the sorted binaryObjectTypes, e.g. 10008 by
	 * default.
	 */
	private boolean hasBinaryContent(Resolvable obj) {
		if (obj != null && binaryObjectTypes != null) {
			Integer objectType = ObjectTransformer.getInteger(obj.get("obj_type"), null);

			return Collections.binarySearch(binaryObjectTypes, objectType) >= 0;
		}
		return false;
	}

	/**
	 * Names of the resize request parameters and the default image type; onLoad may replace them.
	 */
	String maxWidthName = "maxwidth";
	String maxHeightName = "maxheight";
	String imageTypeName = "imagetype";
	String defaultImageType = "auto";
    
	private static final String IMAGE_MANIPULATION_MODE = "mode";
	private static final String IMAGE_CROP_TOP = "top";
	private static final String IMAGE_CROP_LEFT = "left";
	private static final String IMAGE_CROP_WIDTH = "cropwidth";
	private static final String IMAGE_CROP_HEIGHT = "cropheight";
	private static final String IMAGE_CROP_MODEKEY = "cropandresize";    
	/**
	 * Upper bounds for requested sizes; onLoad replaces them only with positive configured values.
	 */
	private int maxAllowedWidth = 16384;
	private int maxAllowedHeight = 16384;
        
	/**
	 * Crops (when requested) and resizes the object's stored bytes. The format is chosen from the
	 * mimetype; the imageType argument is ignored and overwritten. Returns null when the object
	 * has no binary content.
	 */
	private byte[] resizeImage(Resolvable motherObj, int maxwidth, int maxheight, boolean docrop, float top, float left, float cropwidth, float cropheight, String imageType) {
		byte binary[] = null;

		binary = ObjectTransformer.getBinary(motherObj.get("binarycontent"), null);

		if (binary == null) {
			logger.error("Unable to find binarycontent for object {" + motherObj.get("contentid") + "} to resize image.");
			return null;
		}
        
		// png is the fallback when the mimetype is missing or not of the form image/x.
		imageType = "png";
		String mimeType = ObjectTransformer.getString(motherObj.get("mimetype"),	null);

		if (!ObjectTransformer.isEmpty(mimeType)) {
			// The group is everything after "image/": "image/png" → "png", "image/svg+xml" →
			// "svg+xml".
			Matcher m = IMAGE_TYPE_PATTERN.matcher(mimeType);

			if (m.matches()) {
				imageType = m.group(1);
			} else {
				logger.warn("Mimetype "+mimeType+" did not match expected pattern 'image/(.+)'. Image type could not be determined. Generating .png Image by default");
			}
		} else {
			logger.warn("Image type could not be determined. Generating .png Image by default");
		}

		// treat progressive jpeg as jpeg
		if ("pjpeg".equals(imageType)) {
			// Progressive JPEG is handled as plain JPEG by the resizer.
			imageType = "jpeg";
		}
    
		// Cropping uses the original image's coordinates, before any resizing.
		if (docrop) {
			binary = ElbedorImageResizer.crop(binary, left, top, cropwidth, cropheight, imageType);
		}
		// Negative sizes are clamped to 0 before resizing.
		binary = ElbedorImageResizer.resize(binary, Math.max(maxwidth, 0),	Math.max(maxheight, 0), imageType);
        
		return binary;
	}

	/**
	 * Matches the whole mimetype, capturing the subtype used as the image format.
	 */
	protected static final Pattern IMAGE_TYPE_PATTERN = Pattern.compile("image/(.+)");

	/**
	 * Change-checking state: whether it is on, the interval in seconds, the time of the last check
	 * and the last seen updatetimestamp.
	 */
	private boolean contentChangeChecking = false;
	private int contentChangeCheckingInterval = 60;
	// Last contentchange-check relative contentChangeCheckingInterval
	private int lastContentChangeCheck = 0;
	// the timestamp in a generics datastructure of the last update
	private int lastContentMDate = 0;
	/**
	 * Language used by the last getContentObject(Resolvable) call; onPrepareRender compares it
	 * with the current language.
	 */
	private String lastContentLanguage = null;
	/**
	 * Flags read in onLoad that shape resource links in processPLinks and processVelocityPLinks.
	 */
	private boolean enforceQuestionMark = false;
	private boolean appendFileNameToResourceURLs = false;
	public static final String RULE_ACTIONS_PARAMETER = "ruleactions";
	public static final String LANGUAGE_MANAGEMENT = "languagemanagement";
	public static final String LANGUAGE_MANAGEMENT_FALLBACK = "languagefallback";
	public static final String PATH_LINKS = "pathlinks";
	public static final String PATH_LINKS_NODE_ID = "nodeidinpathlinks";
	public static final String GCN_BACKEND_URL = "backendurl";
	public static final String PROXY_PREFIX = "proxyprefix";
	public static final String GCN_BACKEND_COOKIE = "backendcookie";
	public static final String GCN_BACKEND_MODE = "backendmode";
	public static final String GCN_SESSION_SECRECT_COOKIE_NAME = "sessionsecretcookiename";
	public static final String DEFAULT_PORTAL_USER_SESSION_SECRET_PATH = "portal.user.sessionSecret";
	public static final String DEFAULT_PORTAL_USER_SID_PATH = "portal.user.sid";
	/**
	 * Backend connection settings, reread on each onChanged; backendMode switches
	 * loadContentObject to HTTP.
	 */
	private String backendURL;
	private String[] backendCookies = new String[0];
	private String proxyPrefix;
	private String sessionSecretCookieName;
	private boolean backendMode = false;

	/**
	 * Reloads the current object by its own contentid and compares updatetimestamp with the stored
	 * one. It returns true and replaces contentObject when they differ, and false on no change,
	 * missing object or any error.
	 */
	protected boolean refreshObjectIfChanged() {
		// Stamped before loading, so a failing check still waits a full interval before the next
		// attempt.
		lastContentChangeCheck=(int)(System.currentTimeMillis()/1000);
		try {
			if(contentObject == null){
				return false;
			}
			Resolvable newObject = loadContentObject(ObjectTransformer.getString(contentObject.get("contentid"), null), false);

			// The reload skips language selection and respects backend mode, because it goes
			// through loadContentObject directly.
			if (ObjectTransformer.getInt(newObject.get("updatetimestamp"),	-1) == lastContentMDate) {
				return false;
			}
			// object has been changed
			contentObject = newObject;
			lastContentMDate = ObjectTransformer.getInt(contentObject.get("updatetimestamp"), -1);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Off unless the languagemanagement parameter parses as true.
	 */
	protected boolean isLanguageManagement() {
		return ObjectTransformer.getBoolean(getElbedorPortletContext().getStringModuleParameter(LANGUAGE_MANAGEMENT),	false);
	}

	/**
	 * Get the language to use as content language
	 * @return content language
	 */
	protected String getContentLanguage() {
		// Read from the language module parameter on every call, so a parameter change is seen by
		// the next onPrepareRender.
		final String PORTLET_LANGUAGE = "language";

		// read from the module parameter
		return ObjectTransformer.getString(getElbedorPortletContext().getStringModuleParameter(PORTLET_LANGUAGE), null);
	}

	/**
	 * Get the content object for the given pubdir and filename
	 * @param pubDir pub dir
	 * @param fileName file name
	 * @param nodeId node ID (may be -1)
	 * @return resolvable
	 * @throws NodeException
	 */
	protected Resolvable getContentObject(String pubDir, String fileName, int nodeId) throws NodeException {
		// The path lookup's result goes through language selection like any other object.
		return getContentObject(GetContentIDFunction.getContentObject(datasource, pubDir, fileName, nodeId));
	}

	/**
	 * Get the content object that should be displayed, either the given object, if language management is switched off, of the object in the detected contentlanguage, if the object has a language variant
	 * @param object content object
	 * @return object to be displayed
	 * @throws NodeException
	 */
	protected Resolvable getContentObject(Resolvable object) throws NodeException {
		// Returns the variant in the content language, or, failing that, in the first fallback
		// language that has one; otherwise it returns the object itself. The current language is
		// recorded on every call, even with language management off.
		if (object == null) {
			return null;
		}
		ElbedorPortletContext context = getElbedorPortletContext();
		// lastContentLanguage is updated here as a side effect, which onPrepareRender uses to
		// detect a switch.
		String language = this.lastContentLanguage = getContentLanguage();

		if (isLanguageManagement() && !StringUtils.isEmpty(language)) {
			// check for language variant of the given object
			Resolvable languageVariant;
			String[] fallbackLanguages;
			String fallbackLanguagesString = context.getStringModuleParameter(LANGUAGE_MANAGEMENT_FALLBACK);

			// Without a configured fallback, the object's own content_languages list is used, in
			// its given order.
			if (ObjectTransformer.isEmpty(fallbackLanguagesString)) {
				Collection contentLanguages = ObjectTransformer.getCollection(object.get("content_languages"),Collections.EMPTY_LIST);

				if (!contentLanguages.isEmpty()) {
					fallbackLanguages = (String[]) contentLanguages.toArray(new String[contentLanguages.size()]);
				} else {
					fallbackLanguages = new String[] {};
				}
			} else {
				// The configured list is split on single whitespace characters, e.g. "en fr" →
				// [en, fr].
				fallbackLanguages = StringUtils.isEmpty(fallbackLanguagesString) ? new String[] {}:fallbackLanguagesString.split("\\s");
			}
			int fallbackIndex = 0;

			// With language de and fallback "en fr", de is tried first, then en, then fr; the
			// first hit wins.
			languageVariant = PortalConnectorHelper.getLanguageVariant(object, language, datasource);
			while (languageVariant == null && fallbackIndex < fallbackLanguages.length) {
				languageVariant = PortalConnectorHelper.getLanguageVariant(object, fallbackLanguages[fallbackIndex++],	datasource);
			}
			if (languageVariant != null) {
				return languageVariant;
			} else {
				return object;
			}
		}
		return object;
	}

	/**
	 * Load the content object for the given contentId
	 * @param contentid content ID
	 * @return resolvable
	 * @throws NodeException
	 */
	protected Resolvable getContentObject(String contentid) throws NodeException {
		// Respects backend mode: backend objects are returned without language selection.
		return getContentObject(contentid, false);
	}

	/**
	 * Load the content object for the given contentId
	 * @param contentid content ID
	 * @param forceFrontend true to always load the object in frontend mode, false to load it depending on the backend mode
	 * @return resolvable
	 * @throws NodeException
	 */
	protected Resolvable getContentObject(String contentid, boolean forceFrontend) throws NodeException {
		// Language selection applies only to datasource objects; backend objects come from the
		// backend response unchanged.
		if (!this.backendMode || forceFrontend) {
			return getContentObject(loadContentObject(contentid, forceFrontend));
		}
		return loadContentObject(contentid, forceFrontend);
	}

	/**
	 * Path links are off unless pathlinks parses as true.
	 */
	protected boolean isPathLink() {
		return ObjectTransformer.getBoolean(getElbedorPortletContext().getStringModuleParameter(PATH_LINKS), false);
	}

	/**
	 * Node ids are included unless nodeidinpathlinks parses as false.
	 */
	protected boolean isPathLinkWithNodeId() {
		return ObjectTransformer.getBoolean(getElbedorPortletContext().getStringModuleParameter(PATH_LINKS_NODE_ID), true);
	}

	/**
	 * Prefix test, so "text/html; charset=UTF-8" and "text/xml" are true, and an empty or null
	 * type returns defaultForEmpty.
	 */
	protected static boolean isXMLOrHTMLMimeType(String mimeType, boolean defaultForEmpty) {
		if (StringUtils.isEmpty(mimeType)) {
			return defaultForEmpty;
		}
		return mimeType.startsWith("text/html") || mimeType.startsWith("text/xml");
	}

	/**
	 * Returns the object's mimetype, turning exact "text/css" into "text/css; charset=UTF-8";
	 * without a mimetype, only the CSS ml_id yields a type and anything else gives null.
	 */
	protected static String getContentMimeType(Resolvable object) {
		String cssMimeType = "text/css; charset=UTF-8";
		String mimeType = ObjectTransformer.getString(object.get("mimetype"),	null);
		if (mimeType != null) {
			// hack to make sure that we deliver charset utf-8 for css
			if ("text/css".equals(mimeType)) {
				return cssMimeType;
			}
			return mimeType;
		} else {
			// -1 for a missing ml_id falls to default, leaving the mimetype null.
			int mlId = ObjectTransformer.getInt(object.get("ml_id"), -1);

			switch (mlId) {
				case ElbedorContentPortlet.TEMPLATE_ML_CSS:
					mimeType = cssMimeType;
					break;
				default:
					break;
			}
			return mimeType;
		}
	}

	/**
	 * load the content object either in frontend or backendmode, depending on the flag, using PortalConnectorFactory.getContentObject() in frontend mode
	 * @param contentId
	 * @param forceFrontEnd
	 *            if true the contentObject will always be loaded in frontendmode.
	 *            otherwise the mode depends on this.backendmode
	 * @return
	 * @throws DatasourceNotAvailableException
	 */
	protected Resolvable loadContentObject(String contentId, boolean forceFrontEnd) throws DatasourceNotAvailableException {
		// Returns null for an empty id. Frontend loads go to the datasource; backend loads fetch
		// the page as JSON over HTTP and wrap its properties, content and head markup in a
		// MapResolver.
		if (StringUtils.isEmpty(contentId)) {
			return null;
		}
		if (!forceFrontEnd && this.backendMode) {
			// send request to backend
			String[] contentIdParts = StringUtils.splitString(contentId, '.');

			// Backend ids must be type.id; the numeric id after the dot is sent as realid.
			if (contentIdParts.length != 2) {
				return null;
			}
			try {
				HttpClient client = new HttpClient();
				HttpState state = client.getState();
				PortletRequest request = getPortletRequest();
				PropertyResolver portalResolver = getElbedorPortletContext().getPortalResolver();
				// Like unlockContent, the path is appended directly to backendURL.
				GetMethod getMethod = new GetMethod(this.backendURL + "CNPortletapp/alohapage");
				URL url = new URL(this.backendURL);
				Cookie[] cookies = request.getCookies();
				addCookiesToHttpState(cookies, state, url);

				// add session secret cookie to state
				Object portalSessionSecretUserSetting = portalResolver.resolve(DEFAULT_PORTAL_USER_SESSION_SECRET_PATH);

				if (portalSessionSecretUserSetting != null) {
					org.apache.commons.httpclient.Cookie sessionSecretCookie = new org.apache.commons.httpclient.Cookie(
							url.getHost(), this.sessionSecretCookieName,
							ObjectTransformer.getString(portalSessionSecretUserSetting, null));
					sessionSecretCookie.setPath("/");
					state.addCookie(sessionSecretCookie);
				} else {

					if (logger.isDebugEnabled()) {
						logger.debug("Omitting setting of cookie for {"+ this.sessionSecretCookieName+ "} since the user setting {"+ DEFAULT_PORTAL_USER_SESSION_SECRET_PATH+ "} could not be resolved. This might not be a problem when the session secret cookie will be forwarded using the {"+ GCN_BACKEND_COOKIE+ "} module parameter.");
					}
				}
				// Portal language "de" is sent as 1 and every other language, including the
				// default en, as 2.
				String language = ObjectTransformer.getString(getElbedorPortletContext().getPortalResolver().resolve("portal.language.id"), "en");

				if ("de".equals(language)) {
					language = "1";
				} else {
					language = "2";
				}

				// create request parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				// The fixed parameters request the edit view as JSON with frontend links and the
				// configured proxy prefix.
				params.add(new NameValuePair("realid", contentIdParts[1] + ""));
				params.add(new NameValuePair("language", language));
				params.add(new NameValuePair("real", "edit"));
				params.add(new NameValuePair("type", "json"));
				params.add(new NameValuePair("proxyprefix", this.proxyPrefix));
				params.add(new NameValuePair("links", "frontend"));

				Object portalSidUserSetting = portalResolver.resolve(ElbedorContentPortlet.DEFAULT_PORTAL_USER_SID_PATH);

				if (portalSidUserSetting != null) {

					params.add(new NameValuePair("sid", ObjectTransformer.getString(portalSidUserSetting, null)));
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("Could not resolve {"+ElbedorContentPortlet.DEFAULT_PORTAL_USER_SID_PATH+"}. Omitting setting sid parameter.");
					}
				}
				NameValuePair[] paramsArray = params.toArray(new NameValuePair[0]);

				getMethod.setQueryString(paramsArray);
				if (logger.isDebugEnabled()) {
					// the query string contains the sid, so it is not logged
					logger.debug("Executing GET "+getMethod.getPath());
				}
				JSONObject response;
				try {
					// The body is read and parsed before the connection is released; a non-JSON
					// body throws and is wrapped below.
					client.executeMethod(getMethod);
					response = new JSONObject(getMethod.getResponseBodyAsString());
				} finally {
					getMethod.releaseConnection();
				}

				if (logger.isDebugEnabled()) {
					logger.debug("Response body: "+getMethod.getResponseBodyAsString());
				}
				// Properties from the JSON properties object are copied first, so the fixed keys
				// added afterwards replace any of the same name.
				Map data = new HashMap();

				// A response without properties still yields an object with content, ids and head
				// markup.
				if (response.has("properties")) {
					JSONObject properties = response.getJSONObject("properties");
					Resolvable propertiesResolver = new JSONResolvable(properties);
					Iterator keys = properties.keys();

					while (keys.hasNext()) {
						String key = ObjectTransformer.getString(keys.next(), null);

						data.put(key, propertiesResolver.get(key));
					}
				}
				// The folder id is replaced by the folder object from the datasource so paths like
				// folder_id.pub_dir resolve; an unknown folder keeps the raw id.
				if(data.containsKey("folder_id")) {
					Resolvable folder = PortalConnectorFactory.getContentObject(ObjectTransformer.getString(data.get("folder_id"),
							null), this.datasource);

					if (folder != null) {
						data.put("folder_id", folder);
					}
				}
				// obj_type and obj_id are taken from the id parts as strings, e.g. "10007.55" →
				// "10007" and "55".
				data.put("content",response.get("content"));
				data.put("contentid", contentId);
				data.put("obj_type",contentIdParts[0]);
				data.put("obj_id",contentIdParts[1]);
				data.put("javax.portlet.markup.head.element", response.get("head"));
				return new MapResolver(data);
			} catch (Exception e) {
				// Any failure, including HTTP, JSON or resolver errors, surfaces as
				// DatasourceNotAvailableException.
				throw new DatasourceNotAvailableException("Error while getting editable content" , e);
			}
		} else {
			// Frontend loads return whatever the connector finds for this id, which may be null.
			return PortalConnectorFactory.getContentObject(contentId, this.datasource);
		}
	}
}
