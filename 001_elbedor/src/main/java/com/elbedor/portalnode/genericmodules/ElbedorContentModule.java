package com.elbedor.portalnode.genericmodules;

import com.elbedor.api.lib.cache.PortalCache;
import com.elbedor.api.lib.cache.PortalCacheException;
import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.datasource.DatasourceException;
import com.elbedor.api.lib.datasource.WriteableDatasource;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.lib.exception.UnknownPropertyException;
import com.elbedor.api.lib.resolving.PropertyResolver;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.lib.rule.Rule;
import com.elbedor.api.lib.rule.RuleTree;
import com.elbedor.api.portalnode.portlet.AbstractElbedorPortlet;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.api.portalnode.templateengine.TemplateProcessor;
import com.elbedor.contentnode.publish.ElbedorImageStore;
import com.elbedor.lib.base.CMSUnavailableException;
import com.elbedor.lib.base.NodeIllegalArgumentException;
import com.elbedor.lib.content.ElbedorContentAttribute;
import com.elbedor.lib.content.ElbedorContentFactory;
import com.elbedor.lib.content.ElbedorContentHelper;
import com.elbedor.lib.content.ElbedorContentObject;
import com.elbedor.lib.datasource.CNDatasource;
import com.elbedor.lib.db.DBHandle;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.image.ElbedorImageResizer;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.lib.parser.tag.xnl.XnlParser;
import com.elbedor.portalnode.cnintegration.PLinkProcessor;
import com.elbedor.portalnode.cnintegration.PList;
import com.elbedor.portalnode.genericmodules.object.actions.GenericPluggableActionContext;
import com.elbedor.portalnode.genericmodules.object.actions.PortalPluggableActionContext;
import com.elbedor.portalnode.genericmodules.object.generator.ActionSequenceInvoker;
import com.elbedor.portalnode.genericmodules.object.jaxb.Actions;
import com.elbedor.portalnode.module.ModuleParameter;
import com.elbedor.portalnode.module.StringParameter;
import com.elbedor.portalnode.module.TemplateHelper;
import com.elbedor.portalnode.portal.ElbedorPortletRequest;
import com.elbedor.portalnode.portal.ElbedorPortletURL;
import com.elbedor.portalnode.portal.ElbedorRenderRequest;
import com.elbedor.portalnode.portal.ElbedorRenderResponse;
import com.elbedor.portalnode.portal.event.DefaultActionEvent;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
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
import javax.portlet.PortletMode;
import javax.portlet.PortletModeException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.portlet.ResourceURL;
import javax.xml.bind.JAXBException;

import org.w3c.dom.Node;

/**
 * Portlet that renders a single content object, identified either by its contentid
 * or by its pub_dir and filename.<br>
 * Pages are rendered in view mode, binaries and other objects that must be shown
 * in full mode are served as resources.
 */
public class ElbedorContentModule extends AbstractElbedorPortlet implements PLinkProcessor {

	/**
	 * event triggered when the content could not be found
	 */
	private static final String EVENT_NOTFOUND = "onContentNotFound";
	
	
	/**
	 * constants for the plist action
	 */
	private static final String ACTION_PLIST = "plist";

	/**
	 * constants for the custom action
	 */
	private static final String ACTION_CUSTOM = "custom";

	/**
	 * parameter for the custom action string
	 */
	private static final String ACTION_CUSTOM_PARAMETER = "customaction";

	/**
	 * constants for the test action
	 */
	private static final String ACTION_TEST = "test";

	/**
	 * status of the module for viewing the page
	 */
	private static final int STATUS_VIEW = 0;

	/**
	 * status of the module for testing the page
	 */
	private static final int STATUS_TEST = 1;

	/**
	 * the status of the module
	 */
	private int status = STATUS_VIEW;

	/**
	 * the contetid of the mainpage
	 */
	private String contentId = null;

	/**
	 * set to true if the start-id has no permissions
	 */
	private boolean forbidden = false;

	/**
	 * custom parameter string
	 */
	private String actionCustomParameter = null;

	/**
	 * the formatters for Dates
	 */
	private final static SimpleDateFormat lastUpdateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.ENGLISH);

	static {
		lastUpdateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * the id of the module
	 */
	private String moduleId;

	/**
	 * the RuleTree of this module
	 */
	private Rule rule;

	/**
	 * The Action Sequence Invoker that contains the Actions we have to perform
	 * to determine the performafile
	 */
	private ActionSequenceInvoker ruleActions;

	/**
	 * are the contents of this page visible?
	 */
	private boolean visible;

	/**
	 * the content on the screen (cache)
	 */
	private String contentString;

	/**
	 * the content of the edit-mode page
	 */
	private String contentEditString;

	/**
	 * the content mainpage string of the edit-mode
	 */
	private String testContent;

	/**
	 * The contentObject of the mainpage (needed for the edit-mode)
	 */
	private ElbedorContentObject contentObject;

	/**
	 * Storage for all Datarequests, which are added to the content during processing
	 */
	private HashMap PLists;


	/**
	 * the current selected page
	 */
	private int pListPage;

	/**
	 * the current id of the selected plist
	 */
	private String pListId;

	/**
	 * string which will be printed when no permissions granted
	 */
	private String noperm = "";

	/**
	 * An instance of a datasource to fetch the actual data
	 */
	private Datasource datasource;

	/**
	 * List of Objecttypes that are binary objects
	 */
	private List binaryObjectTypes = new Vector();

	/**
	 * (ml_ids) set this fields={ml_id} to include all objects within these ml_ids
	 * should be always ordered!
	 * @see java.util.Arrays
	 */
	private static int mlIdForFullmode[] = new int[] { 9,10,11 };

	/**
	 * (mimetype) set this fields={mimetype} to include all objects within these mimetypes
	 * should be always ordered!
	 * @see java.util.Arrays
	 */
	private static String mimeTypesForFullmode[] = new String[] { "text/css", "text/javascript", "text/js", "text/xml" };

	/**
	 * An instance of a logger for the namespace of this class
	 */
	private NodeLogger logger = NodeLogger.getNodeLogger(this.getClass());

	/**
	 * name of the GET/POST parameter containing the maximum width for binaries that are images
	 */
	String maxWidthName = "maxwidth";

	/**
	 * name of the GET/POST parameter containing the maximum height for binaries that are images
	 */
	String maxHeightName = "maxheight";

	/**
	 * name of the GET/POST parameter containing the image type to resize binaries that are images
	 */
	String imageTypeName = "imagetype";

	/**
	 * default image type for the resized image
	 */
	String defaultImageType = "auto";

	/**
	 * GET/POST parameter defining the crop mode
	 */
	private final static String IMAGE_MANIPULATION_MODE  = "mode";

	/**
	 * GET/POST parameter defining the crop margin from top
	 */
	private final static String IMAGE_CROP_TOP = "top";
	/**
	 * GET/POST parameter defining the crop margin from left
	 */
	private final static String IMAGE_CROP_LEFT = "left";
	/**
	 * GET/POST parameter defining the crop width
	 */
	private final static String IMAGE_CROP_WIDTH = "cropwidth";
	/**
	 * GET/POST parameter defining the crop height
	 */
	private final static String IMAGE_CROP_HEIGHT = "cropheight";

	/**
	 * mode that means crop than resize
	 */
	private final static String IMAGE_CROP_MODEKEY = "cropandresize";

	/**
	 * the maximum allowed width in case the maxwidthname parameter is set
	 */
	private int maxAllowedWidth = 16384;
	/**
	 * the maximum allowed height in case the maxheightname parameter is set
	 */
	private int maxAllowedHeight = 16384;

	/**
	 * key for the template engine switch
	 */
	public final static String TEMPLATE_ENGINE_SWITCH = "templateEngine";

	private PortalCache imageCache;

	/**
	 * key for the action configuration used to determine the performafile
	 */
	public final static String RULE_ACTIONS_PARAMETER = "ruleactions";

	/**
	 * key for the activation of the language management
	 */
	public final static String LANGUAGE_MANAGEMENT = "languagemanagement";
	
	/**
	 * key for configuring the fallback language
	 */
	public final static String LANGUAGE_MANAGEMENT_FALLBACK = "languagefallback";
	/**
	 * key for the activation of static path links
	 */
	public final static String PATH_LINKS = "pathlinks";
	
	/**
	 * key for the configuration to use node_id in static path links
	 */
	public final static String PATH_LINKS_NODE_ID = "nodeidinpathlinks";
	

	/**
	 * Whether or not content changes shall be checked regularly
	 */
	private boolean contentChangeChecking = false;
	/**
	 * Interval for regular content change checks
	 */
	private int contentChangeCheckingInterval = 60;
	/**
	 * Timestamp of the last content change check
	 */
	private int lastContentChangeCheck = 0;
	
	/**
	 * Contains the update timestamp of the last "known" version of the
	 * content object to this module.
	 */
	private int lastContentMDate = 0;
	/**
	 * Last content language
	 */
	private String lastContentLanguage = null;
	
	/**
	 * If true, then URLs to all binary objects will end with a "?"
	 */
	private boolean enforceQuestionMark = false;
	
	/**
	 * If set to true, the filename of the binary object will be added to the url.
	 * Otherwise, only the resource id is added to the url.
	 */
	private boolean appendFileNameToResourceURLs = false;

	/**
	 * Regex pattern to extract the image type from a mimetype
	 */
	protected final static Pattern IMAGE_TYPE_PATTERN = Pattern.compile("image/(.+)");

	/**
	 * Constructs a new Instance of this Module
	 */
	public ElbedorContentModule(String moduleId) throws PortletException {
		super(moduleId);
		this.moduleId = moduleId;

		PLists = new HashMap();
		try {
			imageCache = PortalCache.getCache("elbedor-portal-contentmodule-image");
		} catch (Exception e) {
			throw new PortletException("unable to create PortalCache", e);
		}
	}

	/**
	 * Method to trigger an event on content change
	 * @param contentId content id
	 * @param event event
	 */
	protected void triggerOnContentChange(String contentId, String event) {
		if (logger.isDebugEnabled()) {
			logger.debug("-["+moduleId+"."+event);
		}
		DefaultActionEvent e = new DefaultActionEvent(event);

		e.setParameter("contentid", contentId);
		triggerEvent(getPortletRequest(), e);
	}

	/**
	 * @deprecated use the datasource when needed ( for transactions etc )
	 * this method is only here to provide the further usage of methods, which are 
	 * linked to the DBHandle.
	 * @return the DBHandle of the datasource
	 */
	private DBHandle getDBHandle_DEPRECATED() {
		DBHandle dbhandle = null;
		ElbedorPortletContext context = getElbedorPortletContext();
		Datasource ds = context.getDatasource();
		return ((CNDatasource) ds).getHandle().getDBHandle();
	}

	/**
	 * Called whenever a new instance of this module is loaded.
	 * Call through to super class method.
	 */
	protected void onLoad() {
		super.onLoad();
		ElbedorPortletContext ctx = getElbedorPortletContext();
		datasource = ctx.getDatasource();
		binaryObjectTypes.clear();
		// default binary object types
		binaryObjectTypes.add(new Integer(ElbedorContentPortlet.OBJ_TYPE_FILE));

		maxWidthName = ObjectTransformer.getString(ctx.getStringModuleParameter("maxwidthname"), maxWidthName);
		maxHeightName = ObjectTransformer.getString(ctx.getStringModuleParameter("maxheightname"), maxHeightName);
		imageTypeName = ObjectTransformer.getString(ctx.getStringModuleParameter("imagetypename"), imageTypeName);
		defaultImageType = ObjectTransformer.getString(ctx.getStringModuleParameter("defaultimagetype"), defaultImageType);
		
		appendFileNameToResourceURLs = ctx.getBooleanModuleParameter("appendFileNameToResourceURLs");
		
		this.enforceQuestionMark = ObjectTransformer.getBoolean(ctx.getStringModuleParameter("enforceQuestionMark"), enforceQuestionMark);

		int confMaxAllowedWidth = ctx.getIntegerModuleParameter("maxallowedwidth");

		maxAllowedWidth = (confMaxAllowedWidth > 0) ? confMaxAllowedWidth : maxAllowedWidth;

		int confMaxAllowedHeight = ctx.getIntegerModuleParameter("maxallowedheight");

		maxAllowedHeight = (confMaxAllowedHeight > 0) ? confMaxAllowedHeight : maxAllowedHeight;

		// get a list of objecttypes that are considered binary objects
		String binaryObjectParameter = ctx.getStringModuleParameter("binaryobjecttypes");

		if (binaryObjectParameter != null) {
			String[] typeList = binaryObjectParameter.split(",");

			for (int i = 0; i < typeList.length; i++) {
				try {
					binaryObjectTypes.add(Integer.decode(typeList[i].trim()));
				} catch (NumberFormatException e) {
					// log our complaint
					logger.warn("ElbedorContentModule " + getModuleId() + ": binary object type " + typeList[i] + " is no legal objecttype");
				}
			}
		}

		Collections.sort(binaryObjectTypes);
		
		// get the rule actions to determine the matching performafile
		Node ruleActionsNode = ctx.getNodeModuleParameter(RULE_ACTIONS_PARAMETER);
		if (ruleActionsNode != null) {
			try {
				Actions ruleActionsTemp = ViewPortlet.parseActions(ruleActionsNode);
				if (ruleActionsTemp instanceof ActionSequenceInvoker)
					this.ruleActions = (ActionSequenceInvoker) ruleActionsTemp;
			} catch (JAXBException e) {
				logger.error("Error while interpreting ruleActions", e);
			}
		}
	}

	/**
	 * Called when a specific property of this module shall be resolved.
	 * Call through to super class method. In case this resolves a property,
	 * return that property. Otherwise, try to resolve the property in
	 * our own contentobject.
	 * @param key key of the property to resolve
	 * @return the value of the property or null if it could not be resolved
	 */
	public Object getProperty(String key) {
		Object returnObject = super.getProperty(key);

		if ("forbidden".equals(key)) {
			return forbidden ? Boolean.TRUE : Boolean.FALSE;
		} else if ("renderedcontent".equals(key)) {
			try {
				logger.warn("Property {renderedcontent} was access - rendered output should only be available during render phase. Also: If this content object uses velocity, it will not be rendered.");
				return this.getContentString();
			} catch (Exception e) {
				logger.error("printPage failed moduleId '" + moduleId + "' contentId '" + contentId + "'", e);
				return null;
			}
		}

		if (returnObject == null) {
			try {
				ElbedorContentObject contentobject = ElbedorContentFactory.createContentObject(this.contentId, this.datasource);

				if (contentobject == null) {
					throw new Exception("contentobject for contentid {" + this.contentId + "} is null - unable to getProperty {" + key + "}");
				}

				returnObject = contentobject.get(key);
			} catch (Exception e) {
				logger.error("moduleid '" + this.getModuleId() + "' getProperty '" + key + "' of id '" + this.contentId + "'", e);
			}
		}

		return returnObject;
	}

	/**
	 * Render the content of this portlet to be used in other modules´ templates.
	 * @return a string that contains the pure content of this portlet
	 * @throws Exception for errors
	 */
	private String getContentString() throws Exception {
		if (this.contentString == null) {
			if (this.forbidden) {
				this.contentString = this.noperm;
			} else {
				this.contentString = printPage(this.contentObject);
			}
		}
		return this.contentString;
	}

	/**
	 * Check whether the new content to be loaded is different to the already
	 * loaded content.
	 * @param newContentId ID of the content that will be loaded
	 * @return true when the content is changed (also if the old content ID was null), false otherwise
	 */
	protected boolean checkContentChange(String newContentId) {
		if (newContentId != null) {
			if (this.contentId == null) {
				return true;
			} else {
				return !newContentId.equals(this.contentId);
			}
		} else {
			return this.contentId != null;
		}
	}

	/**
	 * Processes the action for this request
	 * 
	 * @param actionRequest
	 *            the current actionRequest
	 * @param actionResponse
	 *            the current actionResponse
	 * @throws PortletException
	 * @throws IOException
	 */
	public void processAction(ActionRequest actionRequest, ActionResponse actionResponse) throws PortletException, IOException {

		String action = actionRequest.getParameter("action");
		String param;

		if (ACTION_TEST.equalsIgnoreCase(action)) {
			if (actionRequest.getParameter("reset") != null) {
				status = STATUS_VIEW;
				PLists.clear();

				DefaultActionEvent e = new DefaultActionEvent("onResetContent");

				triggerEvent(getPortletRequest(), e);
			} else if (PortletMode.EDIT.equals(actionRequest.getPortletMode()) && actionRequest.isPortletModeAllowed(PortletMode.EDIT)) {
				// page text is tested only from the edit mode's form (setEditPage), where the portlet allows that mode
				status = STATUS_TEST;
				testContent = actionRequest.getParameter("editPage");
				PLists.clear();

				DefaultActionEvent e = new DefaultActionEvent("onTestContent");

				triggerEvent(getPortletRequest(), e);
			}
		}
		if (action == null) {
			action = new String();
		}

		String newContentID;

		if ((param = actionRequest.getParameter("contentid")) != null) {
			newContentID = param;
			if (checkContentChange(newContentID)) {
				triggerOnContentChange(newContentID, "onSelect");
				getElbedorPortletContext().setModuleParameter(ACTION_CUSTOM_PARAMETER, "");
				PLists.clear();
				status = STATUS_VIEW;
			} else if (newContentID != null && newContentID.length() > 0) {
				triggerOnContentChange(newContentID, "onSelect");
			}
		} else {
			String fileName = actionRequest.getParameter("filename");
			String pubDir = actionRequest.getParameter("pub_dir");
			int nodeId = ObjectTransformer.getInt(actionRequest.getParameter("node_id"), -1);

			if (!StringUtils.isEmpty(fileName) && pubDir != null) {
				ElbedorContentObject newObject = getContentObject(pubDir, fileName, nodeId);

				if (newObject != null) {
					newContentID = newObject.getContentId();
					if (checkContentChange(newContentID)) {
						triggerOnContentChange(newContentID, "onSelect");
						getElbedorPortletContext().setModuleParameter(ACTION_CUSTOM_PARAMETER, "");
						PLists.clear();
						status = STATUS_VIEW;
					} else if (newContentID != null && newContentID.length() > 0) {
						triggerOnContentChange(newContentID, "onSelect");
					}
				} else {

					DefaultActionEvent e = new DefaultActionEvent(EVENT_NOTFOUND);
					e.setParameter("pub_dir", pubDir);
					e.setParameter("filename", fileName);
					if (nodeId>0) {
						e.setParameter("node_id", new Integer(nodeId));
					}

					triggerEvent(getPortletRequest(), e);
				}
			}
		}
		if (action.equals(ACTION_PLIST)) {

			String plistid = actionRequest.getParameter("plistid").trim();
			PList pl = getPList(plistid);

			if (pl != null) {
				int page = ObjectTransformer.getInt(actionRequest.getParameter("plistpage"), 0);

				pl.setPage(page);

				DefaultActionEvent e = new DefaultActionEvent("onPaging");

				e.setParameter("page", Integer.toString(page));
				triggerEvent(actionRequest, e);
			} else if (plistid.length() > 0) {
				pListId = plistid;
				pListPage = ObjectTransformer.getInt(actionRequest.getParameter("plistpage"), 0);
			}
		}
		if ((param = actionRequest.getParameter(ACTION_CUSTOM_PARAMETER)) != null) {
			getElbedorPortletContext().setModuleParameter(ACTION_CUSTOM_PARAMETER, param);
			DefaultActionEvent e = new DefaultActionEvent("onCustomAction");

			e.setParameter("value", param);
			triggerEvent(getPortletRequest(), e);
		}
	}

	private void addBinaryHeaders() {

	}

	

	/**
	 * Get the ElbedorContentObject from the request
	 * 
	 * @param request portlet request
	 * @return the requested object or null if it could not be found
	 * @throws CMSUnavailableException
	 * @throws NodeIllegalArgumentException
	 * @throws InsufficientPrivilegesException when the object may not be viewed
	 */
	protected ElbedorContentObject getObjectFromRequest(PortletRequest request) throws CMSUnavailableException, NodeIllegalArgumentException, InsufficientPrivilegesException {
		String pubDir = request.getParameter("pub_dir");
		String fileName = request.getParameter("filename");
		int nodeId = ObjectTransformer.getInt(request.getParameter("node_id"), -1);

		ElbedorContentObject obj = null;
		if (!StringUtils.isEmpty(fileName) && pubDir != null) {
			obj = getContentObject(pubDir, fileName, nodeId);
		}

		String contentID = null;

		if (obj == null && request instanceof ResourceRequest) {
			contentID = ((ResourceRequest) request).getResourceID();
			if (contentID == null) {
				return null;
			}
			obj = getContentObject(contentID);
		}

		if (obj == null) {
			NodeLogger.getLogger(this.getClass()).error("ElbedorContenModule.getObjectFromRequest - could not load ElbedorContentObject with contenid[" + contentID
					+ "]");
		} else {
			if (!hasPermissions(obj)) {
				throw new InsufficientPrivilegesException();
			}
		}
		return obj;
	}
	
	/**
	 * processes a resource request and returns the approporiate content stream
	 * 
	 * @param request
	 *            ResourceRequest
	 * @param response
	 *            ResourceResponse
	 */
	public void serveResource(ResourceRequest request, ResourceResponse response) throws PortletException, IOException {
		try {
			ElbedorContentObject obj;
			try {
				obj = getObjectFromRequest(request);
			} catch (InsufficientPrivilegesException e) {
				handleInsufficentPermissionsForServeResource(response);
				return;
			}
			if (obj == null) {
				logger.warn("No content id found to return for serveResource.");
				return;
			}
			writeResourceIntoResponse(request, response, obj);
		} catch (CMSUnavailableException e) {
			logger.error("Error while serving resource", e);
		} catch (NodeIllegalArgumentException e) {
			logger.error("Error while serving resource", e);
		}
	}


	protected void handleInsufficentPermissionsForServeResource(ResourceResponse response) throws IOException {
		String mimeType = "text/html; charset=UTF-8";

		response.setContentType(mimeType);
		TemplateHelper thelper = new TemplateHelper("insert");

		String data = processPObject(noperm, getElbedorPortletContext());

		data = thelper.fillTemplate(data, getElbedorPortletContext(), true);
		response.getWriter().println(data);
	}


	protected void writeResourceIntoResponse(ResourceRequest request, ResourceResponse response, ElbedorContentObject obj) throws CMSUnavailableException, NodeIllegalArgumentException, IOException {
		String mimeType = null;
		String fileName = null;
		boolean isBinary = hasBinaryContent(obj);

		String contentName = (isBinary ? "binarycontent" : "content");

		ElbedorContentAttribute content = obj.getAttribute(contentName);

		mimeType = getContentMimeType(obj);
		fileName = ElbedorContentHelper.getString(obj, "name");

		long lastmodified = ElbedorContentHelper.getLong(obj, "updatetimestamp");

		// set caching values. we only cache, when we have an update-date
		if (lastmodified > 0) {
			response.addProperty("Cache-Control", "public");
			response.addProperty("Cache-Control", "max-age=5184000");
			Date lastModifiedDate = new Date((lastmodified - 86400) * 1000);
			String formattedDate = null;

			synchronized (lastUpdateFormat) {
				formattedDate = lastUpdateFormat.format(lastModifiedDate);
			}
			response.addProperty("Last-Modified", formattedDate + " GMT");
			String ifModifiedSince = request.getProperty("If-Modified-Since");

			if (ifModifiedSince != null) {
				try {
					Date ifModifiedDate = null;

					synchronized (lastUpdateFormat) {
						ifModifiedDate = lastUpdateFormat.parse(ifModifiedSince);
					}
					boolean wasModified = ifModifiedDate.before(lastModifiedDate);

					if (!wasModified) {
						response.setProperty("portlet.http-status-code", "304");
						logger.debug("Binary content was not modified, sending 304 header.");
						return;
					}
				} catch (ParseException e) {
					logger.warn("Unable to parse {If-Modified-Since} http header.", e);
				}
			}
		}
		if (mimeType != null) {
			response.setContentType(mimeType);
		} else if (!isBinary) {
			response.setContentType("text/html");
		}
		if (fileName != null) {
			response.setProperty("Content-Disposition", "inline; filename=" + fileName);
		}
		if (isBinary) {
			byte[] binary = content.getNextBinaryValue();

			// special binary objects might define resizing
			// parameters ...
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

			if (maxWidth != null || maxHeight != null) {
				int maxw = 0;
				int maxh = 0;

				if (maxWidth != null) {
					maxw = Integer.parseInt(maxWidth);
				}
				if (maxHeight != null) {
					maxh = Integer.parseInt(maxHeight);
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Requested resizing of image {" + obj.getContentId() + "} to {" + maxw + " x " + maxh + "}");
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
					try {
                    	if (!ElbedorImageStore.doValidation(getElbedorPortletContext().getStringModuleParameter("secret"), maxw, maxh, (doprecrop ? IMAGE_CROP_MODEKEY : "prop"), (doprecrop ? "prop" : null), left, top, cropwidth, cropheight, request.getParameter("validation"))) {
                            response.setProperty("portlet.http-status-code", "403");
                            return;
                    	}
                    } catch (NodeException e) {
                        logger.error("Error while doing validation", e);
                        throw new IOException("Error while doing validation");
                    }

					String cacheKey = null;
					if (doprecrop) {
						// contentID.contentObjectUpdatedate.max...
						cacheKey = obj.getContentId() + "." + obj.getUpdateTimestamp() + "." + maxWidth + "." + maxHeight + ".cropandresize."+"t"+top+"l"+left+".w"+cropwidth+"h"+cropheight;
					} else {
						// contentID.contentObjectUpdatedate.max...
						cacheKey = obj.getContentId() + "." + obj.getUpdateTimestamp() + "." + maxWidth + "." + maxHeight;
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

			if (binary != null) {
				response.getPortletOutputStream().write(binary);
			}
			fileName = ElbedorContentHelper.getString(obj, "name");
		} else {
			String value = content.getNextValue();

			if (value != null) {
				value = processPLinks(value, isXMLOrHTMLMimeType(mimeType, true));
				response.setCharacterEncoding("UTF-8");
				response.getWriter().print(value);
			}
		}
	}


	/**
	 * Renders the object with the requested contentid in full mode, resizing images if requested.
	 * 
	 * @param request
	 *            RenderRequest
	 * @param response
	 *            RenderResponse
	 */
	protected void doFull(RenderRequest request, RenderResponse response) throws PortletException, IOException {
		try {
			String contentID = request.getParameter("contentid");
			long contentLength = 0;

			if (contentID == null) {
				return;
			}
			ElbedorContentObject obj = getContentObject(contentID);
			String mimeType = null;
			String fileName = null;

			if (obj != null) {
				// check if we have permissions to view the object
				if (hasPermissions(obj)) {
					boolean isBinary = hasBinaryContent(obj);

					String contentName = (isBinary ? "binarycontent" : "content");

					ElbedorContentAttribute content = obj.getAttribute(contentName);

					mimeType = getContentMimeType(obj);
					fileName = ElbedorContentHelper.getString(obj, "name");
					if (isBinary) {
						byte[] binary = content.getNextBinaryValue();

						// special binary objects might define resizing
						// parameters ...
						String maxWidth = null;
						String maxHeight = null;
						String imageType = null;
						if (logger.isDebugEnabled())
							logger.debug("Reading resize parameters {" + maxWidthName + ", " + maxHeightName + "}");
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

						if (maxWidth != null || maxHeight != null) {
							int maxw = 0;
							int maxh = 0;

							if (maxWidth != null) {
								maxw = Integer.parseInt(maxWidth);
							}
							if (maxHeight != null) {
								maxh = Integer.parseInt(maxHeight);
							}
							if (logger.isDebugEnabled())
								logger.debug("Requested resizing of image {" + obj.getContentId() + "} to {" + maxw + " x " + maxh + "}");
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
								try {
									if (!ElbedorImageStore.doValidation(getElbedorPortletContext().getStringModuleParameter("secret"), maxw, maxh, (doprecrop ? IMAGE_CROP_MODEKEY : "prop"), (doprecrop ? "prop" : null), left, top, cropwidth, cropheight, request.getParameter("validation"))) {
										response.setProperty("portlet.http-status-code", "403");
										return;
									}
								} catch (NodeException e) {
									logger.error("Error while doing validation", e);
									throw new IOException("Error while doing validation");
								}

								String cacheKey = null;
								if (doprecrop) {
									// contentID.contentObjectUpdatedate.max...
									cacheKey = obj.getContentId() + "." + obj.getUpdateTimestamp() + "." + maxWidth + "." + maxHeight + ".cropandresize."+"t"+top+"l"+left+".w"+cropwidth+"h"+cropheight;
								} else {
									// contentID.contentObjectUpdatedate.max...
									cacheKey = obj.getContentId() + "." + obj.getUpdateTimestamp() + "." + maxWidth + "." + maxHeight;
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

						if (binary != null) {
							response.getPortletOutputStream().write(binary);
							contentLength = binary.length;
						} else {
							contentLength = 0;
						}
						fileName = ElbedorContentHelper.getString(obj, "name");
					} else {
						// load the attribute and print it

						String value = content.getNextValue();

						if (value != null) {
							value = processPLinks(value, isXMLOrHTMLMimeType(mimeType, true));
							response.getWriter().print(value);
							contentLength = value.length();
						}
					}

					/**
					 * set caching headers
					 */
					ElbedorRenderResponse gResponse = (ElbedorRenderResponse) response;
					long lastmodified = ElbedorContentHelper.getLong(obj, "updatetimestamp");

					// set caching values. we only cache, when we have an update-date
					if (lastmodified > 0) {
						gResponse.addHeader("Cache-Control", "public");
						gResponse.addHeader("Cache-Control", "max-age=5184000");
						Date lastModifiedDate = new Date((lastmodified - 86400) * 1000);
						String formattedDate = null;

						synchronized (lastUpdateFormat) {
							formattedDate = lastUpdateFormat.format(lastModifiedDate);
						}

						gResponse.addHeader("Last-Modified", formattedDate + " GMT");
						String ifModifiedSince = ((ElbedorPortletRequest) ((ElbedorRenderRequest) request).getRequest()).getHeader("If-Modified-Since");

						if (ifModifiedSince != null) {
							try {
								Date ifModifiedDate = null;

								synchronized (lastUpdateFormat) {
									ifModifiedDate = lastUpdateFormat.parse(ifModifiedSince);
								}
								boolean wasModified = ifModifiedDate.before(lastModifiedDate);

								if (!wasModified) {
									gResponse.setProperty("com.elbedor.portalnode.response.304", "true");
									logger.debug("Binary content was not modified, sending 304 header.");
								}
							} catch (ParseException e) {
								logger.warn("Unable to parse {If-Modified-Since} http header.", e);
							}
						}
					}
					if (mimeType != null) {
						response.setContentType(mimeType);
					}
					if (fileName != null) {
						gResponse.addHeader("Content-Disposition", "inline; filename=" + fileName);
					}
				} else {
					mimeType = "text/html; charset=UTF-8";

					response.setContentType(mimeType);
					TemplateHelper thelper = new TemplateHelper("insert");

					String data = processPObject(noperm, getElbedorPortletContext());

					data = thelper.fillTemplate(data, this.getElbedorPortletContext(), true);
					response.getWriter().println(data);
				}
			} else {
				NodeLogger.getLogger(this.getClass()).error("ElbedorContenModule.doFull - could not load ElbedorContentObject with contenid[" + contentID + "]");
			}
		} catch (CMSUnavailableException e) {
			e.printStackTrace();
		} catch (NodeIllegalArgumentException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Get a module parameter from the Portlet Context
	 * 
	 * @param key
	 *            the key of the parameter
	 * @return requested parameter, or null, if it does not exist
	 */
	protected String getModuleParameter(String key) {
		ModuleParameter p = ((ElbedorPortletContext) getPortletContext()).getModuleParameter(key);

		if (p == null) {
			return null;
		}
		return ((StringParameter) p).getString();
	}


	/**
	 * Create an img tag for a url
	 * 
	 * @param url
	 *            url
	 * @return img tag
	 */
	protected String createImgTag(String url) {
		String data = "<center><b>image:</b><br><br><img src=\"" + url.toString() + "\" border=\"0\"></center>";

		return data;
	}

	/**
	 * process paction call in the pages
	 * 
	 * @param data
	 *            the complete page data (html)
	 * @return the new data (html)
	 */
	private String processPaction(String data) {

		if (data == null) {
			return data;
		}

		StringBuffer contentBuffer = new StringBuffer(data.length());
		int currentPos = 0;
		int posLastRun = 0;
		int pos = 0;
		int posend = 0;

		int posSpace = 0;
		boolean pActionFound = false;
		String currentPAction = "";
		String action = "";
		String newAction = "";

		ElbedorPortletURL actionUrl = new ElbedorPortletURL(2, getModuleId(), null, null);

		actionUrl.setActionUrlAppendTimestamp(false);

		actionUrl.setParameter("action", ACTION_CUSTOM);
		actionUrl.setParameter("contentid", contentId);

		while ((pos = data.indexOf("<paction", pos)) > 0) {
			posend = data.indexOf(">", pos + 1) + ">".length();
			if (posend > 0) {
				currentPAction = data.substring(pos, posend);
				posSpace = currentPAction.indexOf(" ");
				contentBuffer.append(data.substring(currentPos, pos));
				if (posSpace > 0) {
					action = currentPAction.substring(posSpace + 1, currentPAction.length() - 1);
					actionUrl.setParameter("customaction", action);
					newAction = actionUrl.toString();
					contentBuffer.append(newAction);
				}
			} else {
				break;
			}
			pos = posend;
			currentPos = posend;
		}
		if (data.length() > currentPos) {
			contentBuffer.append(data.substring(currentPos, data.length()));
		}
		return contentBuffer.toString();
	}

	/**
	 * Render the given content object (or the test content in test status) and
	 * process pactions, pobjects, plists, XNL and plinks in it.
	 * 
	 * @param content content object to render
	 * @return a String representing the mainpage.
	 * @throws CMSUnavailableException
	 * @throws NodeIllegalArgumentException
	 */
	private String printPage(ElbedorContentObject content) throws NodeIllegalArgumentException, CMSUnavailableException, PortletModeException {

		if (content == null) {
			return "";
		}

		String data = "";
		ElbedorContentAttribute attrib = content.getAttribute("content");

		if (attrib != null) {
			switch (status) {
			case STATUS_VIEW:
				data = attrib.getNextValue();
				break;
			case STATUS_TEST:
				data = testContent;
				break;
			default:
				break;
			}

			if (data != null) {
				data = processPaction(data);
				TemplateHelper thelper = new TemplateHelper("insertportal");

				data = thelper.fillTemplate(data, this.getElbedorPortletContext());
				data = processPObject(data, getElbedorPortletContext());
				data = processPlist(data);
				data = parseXNL(data);

				if (!StringUtils.isEqual(ObjectTransformer.getString(getElbedorPortletContext().getPortalParameter("portal.plinkprocessor.forceall"), "false"), "true")) {
					data = processPLinks(data, isXMLOrHTMLMimeType(getContentMimeType(content), true));
				}
			} else {
				logger.warn("ElbedorContentModule.print contentid[" + contentId + "] Error ElbedorContentAttribute.getNextValue() returns null");
			}
		} else {
			logger.warn("ElbedorContentModule.print contentid[" + contentId + "]Error content.getAttribute(content) returns null");
		}
		pListPage = 0;
		pListId = "";

		if (data == null) {
			return "";
		}
		return data;
	}

	/**
	 * Set the edit-Mode page
	 * 
	 * @param data
	 *            the page data
	 */
	public void setEditPage(String data) {
		ElbedorPortletContext context = getElbedorPortletContext();
		TemplateHelper templateHelper = new TemplateHelper("insert");
		PortletURL action = context.createActionURL();

		action.setParameter("action", ACTION_TEST);

		Map map = new HashMap();

		map.put("editPage", data);
		map.put("action", action.toString());

		contentEditString = templateHelper.fillTemplate(context.getStringModuleParameter("editPage"), map, false);
	}

	/**
	 * Parse and render XNL within a text
	 * @param data text to process
	 * @return text with rendered XNL
	 */
	private String parseXNL(String data) {
		String ret = "";

		if (data != null) {
			XnlParser xnlParser = XnlParser.getInstance("pxnl");

			xnlParser.setShowErrors(true);
			xnlParser.setWriteDependencies(false);
			xnlParser.setEvaluate(true);

			ret = xnlParser.parse(data);
		}
		return ret;
	}

	/**
	 * Performs the plist-processing
	 * 
	 * @param data
	 *            the complete page data
	 * @return the new page data with the Data of the plist
	 */
	private String processPlist(String data) {
		StringBuffer plistBuff = new StringBuffer(data.length() * 2);
		int datalength = data.length();
		int pos = 0;
		int posEnd = 0;
		int posLastRun = 0;
		boolean plistFound = false;
		int currentPos = 0;
		String plistStart = "<plist";
		String plistEnde = "</plist>";
		String plist = "";
		StringBuffer plistHTML = new StringBuffer(10000);

		ElbedorPortletContext context = this.getElbedorPortletContext();

		while ((pos = data.indexOf(plistStart, pos)) >= 0) {
			plistFound = true;
			plist = "";
			posEnd = data.indexOf(plistEnde, pos + 1);
			if (posEnd >= 0) {
				posEnd += plistEnde.length();
				plist = data.substring(pos, posEnd);

				// create HTML Buffer
				plistHTML.delete(0, plistHTML.length());

				TemplateHelper thelper = new TemplateHelper("insertaction");
				HashMap props = new HashMap();

				plist = thelper.fillTemplate(plist, props);
				PList pList = new PList(plist);
				PList tmp = getPList(pList.getId());

				if ((tmp != null) && tmp.getPlistCode().equals(pList.getPlistCode())) {
					pList = tmp;
				} else if ((pListId != null) && pListId.equals(pList.getId())) {
					pList.setPage(pListPage);
				}

				PortletURL actionUrl = context.createActionURL();

				actionUrl.setParameter("action", ACTION_PLIST);
				actionUrl.setParameter("contentid", contentId);
				actionUrl.setParameter("customaction", getElbedorPortletContext().getStringModuleParameter("customaction"));
				pList.setActionUrl(actionUrl);

				RuleTree ruleTree;

				if (rule != null) {
					ruleTree = rule.getRuleTree();
				} else {
					ruleTree = context.createPortalRuleTree();
				}
				savePList(pList);
				pList.translate(getElbedorPortletContext(), getElbedorPortletContext().getDatasource(), ruleTree);
				plistHTML = pList.getHtmlOutput();
				plistHTML = new StringBuffer(thelper.fillTemplate(plistHTML.toString(), props));
			} else {
				logger.error("ElbedorContentModule.printPage ModuleID '" + getModuleId() + "' contentID '" + contentId + "' invalid plist tag found");
				break;
			}
			posLastRun = pos;
			pos = posEnd;
			plistBuff.append(data.substring(currentPos, posLastRun));
			// append the plist Data
			XnlParser xnlParser = XnlParser.getInstance("pxnl");

			xnlParser.setShowErrors(true);
			xnlParser.setWriteDependencies(false);
			xnlParser.setEvaluate(true);
			plistBuff.append(xnlParser.parse(plistHTML.toString()));
			currentPos = posEnd;
		}
		if (plistFound) {
			if (datalength > currentPos) {
				plistBuff.append(data.substring(currentPos, datalength));
			}
			data = plistBuff.toString();
		}
		return data;
	}

	/**
	 * process pobject tags
	 * 
	 * @param source
	 *            text to process
	 * @param context
	 *            ElbedorPortletContext
	 * @return String
	 */
	private static String processPObject(String source, ElbedorPortletContext context) {

		if ((source == null) || (source.length() == 0)) {
			return source;
		}

		StringBuffer buffer = new StringBuffer(source.length() * 2);
		int sourceLength = source.length();
		int pos = 0;
		int posEnd = 0;
		int posLastRun = 0;
		boolean pObjectFound = false;
		int currentPos = 0;
		String pObjectStart = "<pobject";
		String pObjectEnd = "</pobject>";
		String pObject = "";

		while ((pos = source.indexOf(pObjectStart, pos)) >= 0) {
			pObjectFound = true;
			pObject = "";
			posEnd = source.indexOf(pObjectEnd, pos + 1);
			if (posEnd >= 0) {
				posEnd += pObjectEnd.length();

				int startPObjectData = source.indexOf('>', pos);

				if (startPObjectData < posEnd) {
					pObject = source.substring(startPObjectData + 1, posEnd - pObjectEnd.length()).trim();
					// now we have the pobject key

					try {
						Object resolvedObject = context.resolvePortalProperty(pObject);

						if (resolvedObject != null) {
							pObject = resolvedObject.toString();
						} else {
							pObject = "";
						}
					} catch (UnknownPropertyException e) {
						pObject = "";
					}
				}
			} else {
				break;
			}
			posLastRun = pos;
			pos = posEnd;
			buffer.append(source.substring(currentPos, posLastRun));

			// append the pobjectdata
			buffer.append(pObject);
			currentPos = posEnd;
		}
		if (pObjectFound) {
			if (sourceLength > currentPos) {
				buffer.append(source.substring(currentPos, sourceLength));
			}
			return buffer.toString();
		} else {
			return source;
		}
	}

	/**
	 * Save the PList in the module cache, so you do not have to load it over and over again from the db
	 * 
	 * @param pl
	 *            the current pList
	 */
	protected void savePList(PList pl) {
		if (pl != null) {
			String id = pl.getId();

			if (id == null) {
				return;
			}
			PLists.put(id, pl);
		}
	}

	/**
	 * Get the PList from the module cache and returns it
	 * 
	 * @param id
	 *            the id of the plist
	 * @return the plist with the given id or null
	 */
	protected PList getPList(String id) {
		if (id == null) {
			return null;
		}
		if (PLists == null) {
			return null;
		}
		PList pl = (PList) PLists.get(id);

		if (pl != null) {
			return pl;
		} else {
			return null;
		}
	}


	/**
	 * Process doView(...) method. <br>
	 * in the <H1>renderResponse</H1> should be a HTML-String of the requested page.
	 * 
	 * @param renderRequest
	 *            RenderRequest
	 * @param renderResponse
	 *            RenderResponse
	 */
	protected void doView(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException, IOException {

		if (contentId == null) {
			logger.error("I don't have a start-content-id :(, in case you wonder why you don't see anything... [" + getModuleId() + "]");
			return;
		}

		String contentString = null;
		
		try {
			contentString = this.getContentString();
		} catch (Exception e) {
			logger.error("printPage failed moduleId '+" + moduleId + "' contentId '" + contentId, e);
		}

		if (contentString != null) {
			
			boolean templateEngine = this.getElbedorPortletContext().getBooleanModuleParameter(TEMPLATE_ENGINE_SWITCH);
	
			if(templateEngine) {
				TemplateProcessor templateProcessor = this.getTemplateProcessor(renderRequest, renderResponse);
				
				try {
					long starttime = System.currentTimeMillis();
					renderResponse.getWriter().println(templateProcessor.getOutputForSource(contentString, this));
					
					if(logger.isInfoEnabled()) {
						logger.info("time spent while rendering template: " + (System.currentTimeMillis() - starttime) + " ms");
					}
				} catch(Exception ex) {
					logger.error("An error occurred while rendering the content of portlet {"+this.getModuleId()+"}", ex);
				} finally {
					if(templateProcessor != null) {
						this.returnTemplateProcessor(templateProcessor);
					}
				}
			} else {
				renderResponse.getWriter().println(contentString);
			}
		}
	}

	/**
	 * Renders the edit mode of this portlet
	 * @param renderRequest render request
	 * @param renderResponse render response
	 * @throws PortletException
	 * @throws IOException
	 */
	protected void doEdit(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException, IOException {
		try {
			switch (status) {
			case STATUS_VIEW:
				ElbedorContentAttribute elbedorContentAttribute = contentObject.getAttribute("content");

				setEditPage(elbedorContentAttribute.getNextValue());
				break;
			case STATUS_TEST:
				setEditPage(testContent);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			logger.error("An error occurred while editing the content", e);
		}

		if (contentEditString == null) {
			logger.error("Cannot show edit mode, parameter {editPage} probably not set");
		} else {
			renderResponse.getWriter().println(contentEditString.toString());
		}
	}

	/**
	 * Perform operations preparing the rendering.
	 * In any case, the contentString is reset to null
	 */
	protected void onPrepareRender() {
		boolean contentChangeTriggered = false;
		
		if (this.contentChangeChecking) {
			int now = (int)(System.currentTimeMillis() / 1000);
			
			if (now - lastContentChangeCheck >= contentChangeCheckingInterval) {
				if (refreshObjectIfChanged()) {
					contentChangeTriggered = true;
					triggerOnContentChange(this.contentId, "onChange");
				}
			}
		}
		
		if (!contentChangeTriggered && isLanguageManagement() && !StringUtils.isEqual(lastContentLanguage, getContentLanguage())) {
			contentChangeTriggered = true;
			try {
				contentObject = getContentObject(contentId);
			} catch (Exception e) {
				logger.error("Error while fetching language managed object for contentId {" + contentId + "}, language {" + lastContentLanguage + "}: ", e);
			}
			triggerOnContentChange(contentId, "onChange");
		}
		this.contentString = null;
	}

	/**
	 * Test whether this module has access rights to the specified content
	 * object.
	 * @param obj content object to check
	 * @return true when the module has permissions, false if not
	 */
	private boolean hasPermissions(ElbedorContentObject obj) {
		boolean permission = true;
		Rule rule = this.getElbedorPortletContext().getRuleModuleParameter("rule");

		if (rule != null) {
			permission &= rule.match(obj);
		}
		
		if (this.ruleActions != null) {
			PortalPluggableActionContext context = new GenericPluggableActionContext(this, null, null, this.getElbedorPortletContext().getEventBroker(), this.getPortletRequest());

			context.addAdditionalActionData("object", obj);
			if (this.ruleActions.invokeSequence(context, null, null)) {
				try {
					permission &= ObjectTransformer.getBoolean(PropertyResolver.resolve(context.getActionResolver(), "permission.permission"), true);
				} catch (UnknownPropertyException e) {
					logger.warn("Could not determine the permission from configured ruleActions of portlet {" + this.getModuleId() + "}. One action must have id {permission} and must set a response variable {result} to either TRUE or FALSE");
					permission &= false;
				}
			} else {
				logger.error("Performing the configured ruleActions of portlet {" + this.getModuleId() + "} did not succeed");
				permission &= false;
			}
		}

		return permission;
	}

	/**
	 * Reload the Module
	 */
	protected void onChanged() {
		ElbedorPortletContext context = getElbedorPortletContext();
		String newContentID;

		// get the module rule
		rule = context.getRuleModuleParameter("rule");

		// Save no permissions text
		noperm = context.getStringModuleParameter("template_noperm");

		// 1. Get Page/File from contentid parameter
		newContentID = context.getStringModuleParameter("contentid");
		if (StringUtils.isEmpty(newContentID)) {
			// 2. Get Page/File from pub_dir + filename parameter
			String fileName = context.getStringModuleParameter("filename");
			String pubDir = ObjectTransformer.getString(context.getStringModuleParameter("pub_dir"), "/");
			int nodeId = ObjectTransformer.getInt(context.getStringModuleParameter("node_id"), -1);

			if (!StringUtils.isEmpty(fileName)) {
				if (logger.isDebugEnabled()) {
					logger.debug("Searching page/file by pub_dir/filename: " + pubDir + fileName);
				}

				ElbedorContentObject newObject = getContentObject(pubDir, fileName, nodeId);

				if (newObject != null) {
					if (logger.isDebugEnabled()) {
						logger.debug("Found object with contentid " + newObject.getContentId());
					}

					newContentID = newObject.getContentId();
				} else {
					DefaultActionEvent e = new DefaultActionEvent(EVENT_NOTFOUND);
					e.setParameter("pub_dir", pubDir);
					e.setParameter("filename", fileName);
					if (nodeId>0) {
						e.setParameter("node_id", new Integer(nodeId));
					}

					triggerEvent(getPortletRequest(), e);
					if (logger.isDebugEnabled()) {
						logger.debug("No object found with pub_dir/filename: " + pubDir + fileName);
					}
				}
			}
		}
		if (newContentID == null) {
			try {
				throw new IllegalStateException();
			} catch (Exception ex) {
				logger.warn("contentid is null, moduleId '" + getModuleId() + "'", ex);
				return;
			}
		}
		visible = context.getBooleanModuleParameter("visible");
		String newActionCustomParameter = context.getStringModuleParameter(ACTION_CUSTOM_PARAMETER);

		this.contentChangeChecking = context.getBooleanModuleParameter("contentChangeChecking");
		if (this.contentChangeChecking) {
			this.contentChangeCheckingInterval = context.getIntegerModuleParameter("contentChangeCheckingInterval");
			if (this.contentChangeCheckingInterval == 0) {
				// use default value
				this.contentChangeCheckingInterval = 60;
			}
		}
		
		// check for the custom action parameter
		if (newActionCustomParameter != null) {
			if (!newActionCustomParameter.equals(actionCustomParameter)) {
				actionCustomParameter = newActionCustomParameter;
			}
		}

		if (checkContentChange(newContentID)) {
			contentId = newContentID;
			status = STATUS_VIEW;
			getElbedorPortletContext().setModuleParameter(ACTION_CUSTOM_PARAMETER, "");
			PLists.clear();
			getElbedorPortletContext().createRenderURL();

			try {
				contentObject = getContentObject(contentId);

				if (contentObject != null) {
					if (!contentObject.getContentId().equals(contentId)) {
						if (logger.isDebugEnabled()) {
							logger.debug("Contentid was modified from {" + contentId + "} to {" + contentObject.getContentId() + "} by the languagemanagement");
						}
						contentId = contentObject.getContentId();
					}
					if (!hasPermissions(contentObject)) {
						forbidden = true;
						this.contentString = processPObject(noperm, getElbedorPortletContext());
					} else {
						forbidden = false;

						if (contentObject.getObjectType() != ElbedorContentPortlet.OBJ_TYPE_PAGE) {
							logger.warn("unknown contenttype for contentid '" + contentId + "'");
						}
						if (this.contentChangeChecking) {
							this.lastContentMDate = contentObject.getUpdateTimestamp();
							this.lastContentChangeCheck = (int)(System.currentTimeMillis() / 1000);
						}
					}
				} else {
					logger.error("ElbedorContentModule '" + moduleId + "' could not load contentObject for contentid '" + contentId + "'");
					DefaultActionEvent e = new DefaultActionEvent(EVENT_NOTFOUND);
					e.setParameter("contentid", contentId);

					triggerEvent(getPortletRequest(), e);
				}
			} catch (CMSUnavailableException e) {
				logger.error("ElbedorContentModule '" + moduleId + "' contentid '" + contentId + "'", e);
			} catch (NodeIllegalArgumentException e) {
				logger.error("ElbedorContentModule '" + moduleId + "' contentid '" + contentId + "'", e);
			}
		}
		
	}

	/**
	 * Check if the given object must be displayed on a separated page.
	 * @param obj object to check
	 * @return true when the object should be displayed separately, false if not
	 */
	private boolean mustShowFull(ElbedorContentObject obj) {
		try {
			if (obj == null) {
				return false;
			}

			if (hasBinaryContent(obj)) {
				return true;
			}

			ElbedorContentAttribute mimetype = obj.getAttribute("mimetype");

			if (mimetype != null) {
				String mimetypeValue = ObjectTransformer.getString(mimetype.getNextValue(), null);

				if (mimetypeValue != null) {
					return Arrays.binarySearch(mimeTypesForFullmode, mimetypeValue, null)>-1;
				}
			}

			ElbedorContentAttribute attr = obj.getAttribute("ml_id");

			if (attr == null) {
				return false;
			}

			int ml_id = ObjectTransformer.getInt(attr.getNextValue(), -1);

			return Arrays.binarySearch(mlIdForFullmode, ml_id) >= 0;
		} catch (CMSUnavailableException e) {
			NodeLogger.getLogger(this.getClass()).error("error while checking content object " + obj.getContentId(), e);
			return false;
		} catch (NodeIllegalArgumentException e) {
			NodeLogger.getLogger(this.getClass()).warn("cannot check content object " + obj.getContentId() + " for full mode", e);
			return false;
		}
	}

	/**
	 * Replace all occurrences of plinks in the given string with the corresponding contentIDs
	 *
	 * @param data string to be processed
	 * @return string with replaced plinks
	 */
	public String processPLinks(String data) {
		return processPLinks(data, false);
	}

	
	/**
	 * Replace all occurencces of plinks in the given string with the corresponding contentIDs and do optionally XML escaping on the replaced links
	 * @param data string to be processed
	 * @param escapeXML true if the replaced links shall be xml escaped
	 * @return string with replaced plinks
	 */
	public String processPLinks(String data, boolean escapeXML) {
		StringBuffer contentBuffer = new StringBuffer(data.length());
		int currentPos = 0;
		int posLastRun = 0;
		int pos = 0;
		int posend = 0;
		boolean pLinkFound = false;
		String currentPLink = "";
		String newLink = "";
		String linkID = "";
		int posID = 0;
		int posIDEnd = 0;
		int posType = 0;
		int posTypeEnd = 0;

		// go through all occurences of plink
		while ((pos = data.indexOf("<plink", pos)) >= 0) {
			pLinkFound = true;

			// read out single values for the current plink
			currentPLink = "";
			newLink = "#";
			linkID = "";
			posend = 0;
			posID = 0;
			posIDEnd = 0;

			// find plink-tag ending
			posend = (data.indexOf(">", pos + 1) + ">".length());
			if (posend > 0) {
				currentPLink = data.substring(pos, posend);

				// check if the deprecated plink.type is still used
				if (currentPLink.indexOf("type") >= 0) {
					logger.error("PLink-Handler: illegal plink found: '" + currentPLink + "'");

				} 

				// process the plink, find the contentID
				else {
					posID = currentPLink.indexOf("id=");
					if (posID >= 0) {
						posID += "id=\"".length();
						posIDEnd = currentPLink.indexOf('"', posID + 1);
						if (posIDEnd >= 0) {
							linkID = currentPLink.substring(posID, posIDEnd);

							try {
								ElbedorContentObject obj = ElbedorContentFactory.createContentObject(linkID, datasource);

								if (obj == null) {
									newLink = "#";
									logger.warn("object with contentid " + linkID + " does not exist");
								} else {

									boolean isFile = hasBinaryContent(obj);

									if (isFile || mustShowFull(obj)) {
										ResourceURL resourceUrl = new ElbedorPortletURL(4, getModuleId(), null, null);
										
										if(!isPathLink() || !createPathLink((BaseURL)resourceUrl, obj, isFile)) {
											resourceUrl.setResourceID(linkID);
										}
										
										newLink = resourceUrl.toString();
										if (enforceQuestionMark && newLink.indexOf('?') == -1) {
											// when there is no parameter, append a "?" to the resource url, so it ends with "?"
											newLink = newLink + "?";
										}
										if (appendFileNameToResourceURLs && isFile) {
											if (newLink.indexOf('?') == -1) {
												// when there is no parameter, append a "?" to the resource url, so it ends with "?"
												newLink = newLink + "?";
											} else {
												newLink = newLink + "&";
											}
											// add the file name to the resource url as additional empty parameter
											newLink = newLink + ElbedorContentHelper.getString(obj, "name");
										}
										String staticUrlsPrefix = getModuleParameter("prefixstaticurls");

										if (!StringUtils.isEmpty(staticUrlsPrefix)) {
											newLink = staticUrlsPrefix + newLink;
										}
									}

									else {
										ElbedorPortletURL actionUrl = new ElbedorPortletURL(2, getModuleId(), null, null);

										actionUrl.setActionUrlAppendTimestamp(false);

										if(!isPathLink() || !createPathLink(actionUrl, obj, isFile)) {
											actionUrl.setParameter("contentid", linkID);
										}
										newLink = actionUrl.toString();
									}
								}
							} catch (CMSUnavailableException e) {
								e.printStackTrace();
							} catch (NodeIllegalArgumentException e) {
								e.printStackTrace();
							}
						} else {
							logger.error("PLink-Handler: Corrupt Plink Found '" + currentPLink + "'");
							newLink = "#";
						}
					} else {
						logger.error("PLink-Handler: Corrupt Plink Found '" + currentPLink + "'");
						newLink = "#";
					}
				}

				// add data until the plink to the output
				contentBuffer.append(data.substring(currentPos, pos));
				if (escapeXML) {
					newLink = StringUtils.escapeXML(newLink);
				}
				contentBuffer.append(newLink);
				pos = posend;
				currentPos = posend;
			} else {
				logger.error("PLink-Handler: incorrect plink,plink tag won't be cosed, > character is missing! ");
				pos++;
				currentPos = pos;
			}
			posLastRun = pos;
		}
		if (pLinkFound) {
			if (data.length() > currentPos) {
				contentBuffer.append(data.substring(currentPos, data.length()));
			}
			data = contentBuffer.toString();
		}
		return data;
	}

	/**
	 * Create a link for the object using URL parameters
	 * @param actionUrl url to be written
	 * @param obj object to address
	 * @param isFile true if the object is a file object
	 * @return true if the path link parameters were set, false otherwise
	 */
	private boolean createPathLink(BaseURL actionUrl, ElbedorContentObject obj, boolean isFile) {
	
		if(obj == null) {
			return false;
		}
		
		String pubDir;
		try {
			pubDir = ObjectTransformer.getString(PropertyResolver.resolve(obj, "folder_id.pub_dir"), null);
		} catch (UnknownPropertyException e) {
			logger.warn("Error while trying to create path link.",e);
			return false;
		}
		
		pubDir = this.sanitizePubDir(pubDir);
		
		if(pubDir == null) { 
			return false;
		}
		
		String filename = ObjectTransformer.getString(obj.getProperty(isFile ? "name" : "filename"), null);
		
		if(StringUtils.isEmpty(filename)) {
			return false;
		}
		
		actionUrl.setParameter("filename", filename);
		actionUrl.setParameter("pub_dir", pubDir);
		if(isPathLinkWithNodeId()) {
			actionUrl.setParameter("node_id", ObjectTransformer.getString(obj.getProperty("node_id"), null));
		} else {
			actionUrl.setParameter("node_id", (String)null);
		}
		
		
		return true;
	}
	
	/**
	* Strip begin (starting with) and end (ending with) "/" 
	* @param pubDir pub_dir to sanitize
	* @return the pub_dir without leading and trailing "/", or null if it does not start and end with "/"
	*/
	private String sanitizePubDir(String pubDir) {
		if(pubDir == null) {
			return null;
		}
		
		if("/".equals(pubDir)) {
			return "";
		}
		
		if(pubDir.startsWith("/") && pubDir.endsWith("/")) {
			return pubDir.substring(1, pubDir.length()-1);
		}
		
		return null;
	}
	
	/**
	 * Processes the PLink avaialable at $portalnode.getPLink(contentid). This
	 * uses the plink processing for velocity templates in the portalnode system.
	 * @param linkId to the plink 
	 * @return the resolved plink
	 */
	public String processVelocityPLinks(String linkId) {
		String newLink = "";

		// check whether we link to a binary ...
		boolean isFile = linkId.startsWith(ElbedorContentPortlet.STR_OBJ_TYPE_FILE);

		ElbedorPortletURL actionUrl = null;

		try {
			ElbedorContentObject obj = ElbedorContentFactory.createContentObject(linkId, this.datasource);

			if (isFile || mustShowFull(obj)) {
				ResourceURL resourceUrl = new ElbedorPortletURL(4, getModuleId(), null, null);
				
				if(!isPathLink() || !createPathLink((BaseURL)resourceUrl, obj, isFile)) {
					resourceUrl.setResourceID(linkId);
				}
				
				newLink = resourceUrl.toString();
				if (enforceQuestionMark && newLink.indexOf('?') == -1) {
					// when there is no parameter, append a "?" to the resource url, so it ends with "?"
					newLink = newLink + "?";
				}
				if (appendFileNameToResourceURLs && isFile) {
					if (newLink.indexOf('?') == -1) {
						// when there is no parameter, append a "?" to the resource url, so it ends with "?"
						newLink = newLink + "?";
					} else {
						newLink = newLink + "&";
					}
					// add the file name to the resource url as additional empty parameter
					newLink = newLink + ElbedorContentHelper.getString(obj, "name");
				}
			}

			else {
				actionUrl = new ElbedorPortletURL(2, getModuleId(), null, null);
				actionUrl.setActionUrlAppendTimestamp(false);
				if(!isPathLink() || !createPathLink(actionUrl, obj, isFile)) {
					actionUrl.setParameter("contentid", linkId);
				}
				newLink = actionUrl.toString();
			}
		} catch (CMSUnavailableException e) {
			e.printStackTrace();
		} catch (NodeIllegalArgumentException e) {
			e.printStackTrace();
		}

		return newLink;
	}

	/**
	 * Check if the given object is a binary object
	 * @param obj object to check
	 * @return true if the object is a binary object, false if not
	 */
	private boolean hasBinaryContent(ElbedorContentObject obj) {
		if (obj != null && binaryObjectTypes != null) {
			Integer objectType = new Integer(obj.getObjectType());

			return Collections.binarySearch(binaryObjectTypes, objectType) >= 0;
		} else {
			return false;
		}
	}

	/**
	 * Resize or crop and resize the given binary object
	 * @param motherObj object containing the binary
	 * @param maxwidth maximum width
	 * @param maxheight maximum height
	 * @param docrop true when this function should crop the image first
	 * @param top top margin of crop
	 * @param left left margin of crop
	 * @param cropwidth width of crop
	 * @param cropheight height of crop
	 * @param imageType image type (overwritten by the type determined from the mimetype)
	 * @return byte array containing the resized binary
	 */
	private byte[] resizeImage(ElbedorContentObject motherObj, int maxwidth, int maxheight, boolean docrop, float top, float left, float cropwidth, float cropheight, String imageType) {
		String mimeType = null;
		String fileName = null;
		byte[] binary = null;

		ElbedorPortletContext context = this.getElbedorPortletContext();
		WriteableDatasource ds = (WriteableDatasource) context.getDatasource();

		ds.setAttributeNames(new String[] { "name", "mimetype", "maxwidth", "maxheight", "createtimestamp", "binarycontent" });

		try {
			ElbedorContentAttribute content = motherObj.getAttribute("binarycontent");

			binary = content.getNextBinaryValue();
			if (binary == null) {
				logger.error("Unable to find binarycontent for object {" + motherObj.getContentId() + "} to resize image.");
				return null;
			}
			ElbedorContentAttribute attribMimeType = motherObj.getAttribute("mimetype");

			if (attribMimeType != null) {
				mimeType = attribMimeType.getNextValue();
			}

			// determine imagetype
			imageType = "png";
			if (!ObjectTransformer.isEmpty(mimeType)) {
				// extract the subtype
				Matcher m = IMAGE_TYPE_PATTERN.matcher(mimeType);

				if (m.matches()) {
					imageType = m.group(1);
				} else {
					logger.warn("Mimetype " + mimeType + " did not match expected pattern 'image/(.+)'. Image type could not be determined. Generating .png Image by default");
				}
			} else {
				logger.warn("Image type could not be determined. Generating .png Image by default");
			}

			// treat pjpeg as jpeg
			if ("pjpeg".equals(imageType)) {
				imageType = "jpeg";
			}
			fileName = ElbedorContentHelper.getString(motherObj, "name");
			if (docrop) {
				// first crop than, resize
				binary = ElbedorImageResizer.crop(binary, left, top, cropwidth, cropheight, imageType);
			}
			binary = ElbedorImageResizer.resize(binary, Math.max(maxwidth, 0), Math.max(maxheight, 0), imageType);

			return binary;
		} catch (CMSUnavailableException e) {
			logger.warn("Could not save resized image due a CMS Error.", e);
			return null;
		} catch (NodeIllegalArgumentException e) {
			logger.warn("Could not save resized image. Illegal Argument.", e);
			return null;
		}
	}

	/**
	 * Delete the object with the given contentid
	 * @param contentid contentid of the object to be deleted
	 */
	protected void deleteObject(String contentid) {
		ElbedorPortletContext context = this.getElbedorPortletContext();
		WriteableDatasource dataSource = (WriteableDatasource) context.getDatasource();

		if (contentid == null) {
			return;
		}
		try {
			ElbedorContentObject obj = ElbedorContentFactory.createContentObject(contentid, this.datasource);

			dataSource.delete(Collections.singletonList(obj));
		} catch (CMSUnavailableException e) {
			e.printStackTrace();
		} catch (NodeIllegalArgumentException e) {
			e.printStackTrace();
		} catch (DatasourceException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reload the object from the datasource and check
	 * whether the updatedate was changed
	 * @return true if the object has been changed, false if not
	 */
	protected boolean refreshObjectIfChanged() {
		this.lastContentChangeCheck = (int)(System.currentTimeMillis() / 1000);
		
		try {
			if (this.contentObject == null) {
				return false;
			}
			ElbedorContentObject newObject = ElbedorContentFactory.createContentObject(this.contentObject.getContentId(), this.datasource);

			if (newObject.getUpdateTimestamp() == this.lastContentMDate) {
				return false;
			} else {
				this.contentObject = newObject;
				this.lastContentMDate = this.contentObject.getUpdateTimestamp();
				return true;
			}
		} catch (Exception ex) {
			// ignore the exception, return false
		}
		return false;
	}

	/**
	 * Check whether language management is set for this portlet
	 * @return true for enabled language management, false if not
	 */
	protected boolean isLanguageManagement() {
		return ObjectTransformer.getBoolean(getElbedorPortletContext().getStringModuleParameter(LANGUAGE_MANAGEMENT), false);
	}

	/**
	 * Returns the currently met language for the module, given by the module parameter {language}
	 * @return the current language
	 */
	protected String getContentLanguage() {
		return ObjectTransformer.getString(this.getElbedorPortletContext().getStringModuleParameter("language"), null);
	}

	/**
	 * Get the object corresponding to the given pub_dir and filename. If languagemanagement is active, the contentid_ supplied by
	 * the language management for the current language will be returned.
	 * @param pubDir pub_dir of the object
	 * @param fileName filename of the object
	 * @param nodeId node id of the object
	 * @return content object with pub_dir and filename
	 */
	protected ElbedorContentObject getContentObject(String pubDir, String fileName, int nodeId) {
		return getContentObject((ElbedorContentObject) GetContentIDFunction.getContentObject(datasource, pubDir, fileName, nodeId));
	}

	/**
	 * Get the correct languagemanaged object for the given object
	 * @param object object
	 * @return the given object or the object of the language when language management is activated and a language is given
	 */
	protected ElbedorContentObject getContentObject(ElbedorContentObject object) {
		if (object == null) {
			return null;
		}
		ElbedorPortletContext context = this.getElbedorPortletContext();
		
		this.lastContentLanguage = this.getContentLanguage();
		if (this.isLanguageManagement() && !StringUtils.isEmpty(this.lastContentLanguage)) {
			String fallbackLanguagesString = context.getStringModuleParameter(LANGUAGE_MANAGEMENT_FALLBACK);
			String [] fallbackLanguages = StringUtils.isEmpty(fallbackLanguagesString) ? new String[0] : fallbackLanguagesString.split("\\s");
			Object languageObject = object.get("contentid_" + this.lastContentLanguage);
			int fallbackIndex = 0;
			
			while (!(languageObject instanceof ElbedorContentObject) && fallbackIndex < fallbackLanguages.length) {
				languageObject = object.get("contentid_" + fallbackLanguages[fallbackIndex++]);
			}
			
			if (languageObject instanceof ElbedorContentObject) {
				return (ElbedorContentObject) languageObject;
			} else {
				return object;
			}
		} else {
			return object;
		}
	}

	/**
	 * Get the correct languagemanaged object for the given contentid
	 * @param contentid contentid
	 * @return content object with given contentid, or its languagemanged object in case of enabled languagemanagement
	 * @throws CMSUnavailableException
	 * @throws NodeIllegalArgumentException
	 */
	protected ElbedorContentObject getContentObject(String contentid) throws CMSUnavailableException, NodeIllegalArgumentException {
		return getContentObject(ElbedorContentFactory.createContentObject(contentid, this.datasource));
	}

	/**
	 * Check whether to use static/permanent path links or dynamic links for generated links
	 * @return true if permanent links are to be used, false otherwise
	 */
	protected boolean isPathLink() {
		return ObjectTransformer.getBoolean(getElbedorPortletContext().getStringModuleParameter(PATH_LINKS), false);
	}

	/**
	 * Check whether to add node_id information to static/permanent path links (only matters if static path links are activated)
	 * @return true if node_id ist to be be appended, false otherwise
	 */
	protected boolean isPathLinkWithNodeId() {
		return ObjectTransformer.getBoolean(getElbedorPortletContext().getStringModuleParameter(PATH_LINKS_NODE_ID), true);
	}
	
	/**
	 * Check whether the mime type of an object is XML or HTML
	 * @param mimeType mimetype to check
	 * @param defaultForEmpty default returnvalue if mimetype is empty
	 * @return true if the mimetype is for example "text/html" or "text/xml"
	 */
	protected static boolean isXMLOrHTMLMimeType(String mimeType, boolean defaultForEmpty) {
		if (StringUtils.isEmpty(mimeType)) {
			return defaultForEmpty;
		} else {
			return mimeType.startsWith("text/html") || mimeType.startsWith("text/xml");
		}
	}

	/**
	 * Returns an object's mime type.
	 * In case the mimetype cannot be identified differently, we have to check
	 * whether the object must be shown as css.
	 * @param object object to check
	 * @return mimeType
	 */
	protected static String getContentMimeType(Resolvable object) {
		final String cssMimeType = "text/css; charset=UTF-8";
		String mimeType = ObjectTransformer.getString(object.get("mimetype"), null);
		if (mimeType != null) {
			// css is always delivered with UTF-8 charset
			if ("text/css".equals(mimeType)) {
				return cssMimeType;
			} else {
				return mimeType;
			}
		} else {
			int ml_id = ObjectTransformer.getInt(object.get("ml_id"), -1);

			switch (ml_id) {
				case 9 :
					mimeType = cssMimeType;
					break;
			}
		}
		return mimeType;
	}
}
