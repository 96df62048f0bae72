package com.elbedor.contentnode.servlet;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.ContentNodeHelper;
import com.elbedor.contentnode.factory.url.StaticUrlFactory;
import com.elbedor.lib.etc.NodeConfig;
import com.elbedor.lib.etc.NodeConfigManager;
import com.elbedor.lib.etc.NodePreferences;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.lib.render.RenderResult;
import com.elbedor.lib.render.RenderType;
import com.elbedor.lib.render.RenderUrlFactory;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Base implementiaton of ContentProcessor
 * 
 */
public abstract class AbstractContentProcessor implements ContentProcessor {

	/**
	 * Defines the way content is rendered
	 */
	private RenderType renderType;

	/**
	 * Object type of the content-piece to be rendered
	 */
	private int objType;

	/**
	 * Object Id of the content-piece to be rendered
	 */
	private Object objId;

	/**
	 * Defines how the contentId parameter is to be interpreted
	 * (0: nothing, 1: render by id, 9999: render with given template)
	 */
	private int action;

	/**
	 * HTML template used if contentId is to be interpreted as conent-Object-Id
	 */
	private String template;

	/**
	 * Defines what kind of response is to be returned from the specified URI
	 */
	private String responseType;

	/**
	 * Configuration Key
	 */
	private String configkey;

	/**
	 * Dependency id
	 */
	protected int dependencyId;

	/**
	 * simulation flag
	 */
	protected boolean simulate;

	/**
	 * Flag whether rendering the ContentTags or their TagIds.
	 */
	protected boolean renderTagIds = false;

	/**
	 * NodeLogger instance to be used by the implementation
	 */
	protected NodeLogger logger = NodeLogger.getNodeLogger(getClass());

	/**
	 * Sole Constructor which all subclasses have to call setting the
	 * Configuration-Identifier
	 * 
	 * @param configkey Config-key identifying the configuration used
	 */
	protected AbstractContentProcessor(String configkey) {
		// Action 0 means render returns an empty string until an id or parameters are set.
		this.configkey = configkey;
		this.renderType = new RenderType();
		this.renderType.setDefaultRenderer("content");
		this.objType = 0;
		this.objId = null;
		this.action = 0;
		this.template = "";
		this.responseType = "plain";
	}

	public NodeConfig getConfiguration() {
		return NodeConfigManager.getConfiguration(configkey);
	}

	public void processParams(Map params) {
		// A missing or multi-valued parameter comes back as "", which matches neither branch and
		// leaves the current state unchanged.
		String action = getParameter(params, "action");

		// Keeps the current response type when the parameter is absent or multi-valued.
		responseType = getParameter(params, "responsetype", responseType);

		if ("render".equals(action) || "parse".equals(action)) {
			this.action = "parse".equals(action) ? 9999 : 1;
			try {
				// A missing objType or objId arrives as "" and throws NumberFormatException, which
				// resets action to 0. Fields assigned before the failing step keep their new
				// values.
				objType = Integer.parseInt(getParameter(params, "objType"));
				objId = new Integer(getParameter(params, "objId"));
				int editMode = RenderType.parseEditMode(getParameter(params, "editMode"));
				Boolean debugPublish = Boolean.valueOf(getParameter(params, "debugPublish"));
				// An absent flag becomes "", which parses to false.
				boolean evaluate = Boolean.valueOf(getParameter(params, "evaluate"));
				boolean handleDeps = Boolean.valueOf(getParameter(params, "handleDependencies"));
				int linkWay = RenderType.parseLinkWay(getParameter(params, "linkWay"));
				String sessionID = getParameter(params, "cnSessionId");

				ContentNodeHelper.setHttpUserAgent(getParameter(params, "httpUserAgent"));
				ContentNodeHelper.setLanguageId(ObjectTransformer.getInt(getParameter(params, "language"), -1));

				// -1 marks an absent folder; see the check below.
				Integer folderId = ObjectTransformer.getInteger(getParameter(params, "folderId"), new Integer(-1));

				simulate = ObjectTransformer.getBoolean(getParameter(params, "simulate"), false);

				dependencyId = ObjectTransformer.getInt(getParameter(params, "dependencyId"), -1);

				// renderTagIds flag
				renderTagIds = ObjectTransformer.getBoolean(getParameter(params, "renderTagIds"), false);

				int fileLinkWay;
				String fileLinkPrefix;

				String fLinkWay = getParameter(params, "fileLinkWay");

				// "dyn" selects link way 16 with a caller-given prefix. An empty value gives -1,
				// and anything else goes through parseLinkWay without a prefix.
				if ("dyn".equals(fLinkWay)) {
					fileLinkPrefix = getParameter(params, "fileLinkPrefix");
					fileLinkWay = StaticUrlFactory.LINKWAY_PREFIX;
				} else {
					fileLinkPrefix = "";
					fileLinkWay = "".equals(fLinkWay) ? -1 : RenderType.parseLinkWay(fLinkWay);
				}

				// setRenderType clears the RenderType, so debugPublish and folderId must be set
				// after this call or they would be wiped.
				setRenderType(evaluate, handleDeps, editMode, linkWay, fileLinkWay, fileLinkPrefix, sessionID);
				renderType.setParameter("debugPublish", debugPublish);
				if (folderId.intValue() != -1) {
					renderType.setParameter("folderId", folderId);
				}

				// Only parse requests use a template; render requests keep the previous one.
				if (this.action == 9999) {
					template = getParameter(params, "template");
				}
			} catch (NumberFormatException e) {
				this.action = 0;
				getLogger().warn("Could not parse action parameters", e);
			}
		}
	}

	public void setMode(int mode) {
		action = mode;
	}

	public int getMode() {
		return action;
	}

	/**
	 * Expects "type.id", e.g. "10007.42" gives objType 10007 and objId 42. Without a dot, or with
	 * a leading dot, action becomes 0.
	 */
	public void setContentId(String id) {
		int oType = 0;
		Integer oId = null;

		if (id != null) {
			int pos = id.indexOf('.');

			if (pos > 0) {
				try {
					oType = Integer.parseInt(id.substring(0, pos));
					oId = new Integer(id.substring(pos + 1));
				} catch (NumberFormatException e) {
					action = 0;
					getLogger().warn("Could not parse contentId [" + id + "].", e);
					// Returns early, so objType and objId keep their previous values.
					return;
				}
			}
		}
		// A type of 0 or below is rejected just like a missing one.
		if (oType > 0 && oId != null) {
			action = 1;

			objType = oType;
			objId = oId;
			// Fixed settings for id-based rendering, replacing whatever processParams set up.
			setRenderType(true, false, 2, 4, -1, "", "");
		} else {
			action = 0;
		}
	}

	public String getContentId() {
		// Gives "0.null" before any id has been set.
		return objType + "." + objId;
	}

	public void setSessionInfo(int userId, NodePreferences preferences) {
		renderType.setPreferences(preferences);
	}

	public void setResponseType(String type) {
		responseType = type;
	}

	public int getObjType() {
		return objType;
	}

	public Object getObjId() {
		return objId;
	}

	public RenderType getRenderType() {
		return renderType;
	}

	public String render(RenderResult result) throws NodeException {
		String source = "";

		// Action 0 yields "" silently. Any other unknown value is logged and also yields "".
		if (action == 1) {
			if (logger.isDebugEnabled()) {
				logger.debug("Rendering object " + objType + "." + objId);
			}
			source = renderObject(objType, objId, result);
		} else if (action == 9999) {
			if (logger.isDebugEnabled()) {
				logger.debug("Rendering object " + objType + "." + objId + " with given template");
			}
			source = renderObject(objType, objId, result, template);
		} else if (action != 0) {
			getLogger().error("Unknown action-type [" + action + "] to render.");
		}

		return source;
	}

	public void renderResponse(PrintWriter writer, RenderResult result) {
		try {
			String source = render(result);

			writer.print(source);
		} catch (NodeException e) {
			getLogger().error("Error while rendering response", e);
			throw new RuntimeException("Error while rendering response", e);
		}
	}

	protected Logger getLogger() {
		return NodeLogger.getLogger(getClass());
	}

	public void setRenderType(boolean evaluate, boolean handleDeps, int editMode, int linkWay, int fileLinkWay, String fileLinkPrefix, String cnSessionId) {
		// The factory is built before clear(), from the arguments only.
		RenderUrlFactory urlFactory = createUrlFactory(editMode, cnSessionId, linkWay, fileLinkWay, fileLinkPrefix);

		NodePreferences prefs = getConfiguration().getDefaultPreferences();

		// Drops every earlier setting and parameter on the shared RenderType.
		renderType.clear();
		renderType.setEvaluate(evaluate);
		renderType.setHandleDependencies(handleDeps);
		renderType.setHandleXNLDependencies(handleDeps);
		renderType.setEditMode(editMode);
		renderType.setRenderUrlFactory(urlFactory);
		renderType.setDefaultRenderer("content");
		renderType.addRenderer("content");
		renderType.addRenderer("tagnode");
		// The xnl renderer is added only when the configuration's default preferences enable that
		// feature.
		if (prefs.getFeature("xnl")) {
			renderType.addRenderer("xnl");
		}
	}

	/**
	 * Accepts only a String[] or a List with exactly one entry. Empty, multi-valued (e.g.
	 * {"a","b"}) or any other type, including a plain String, yields defaultValue.
	 */
	protected String getParameter(Map params, String name, String defaultValue) {
		Object v = params.get(name);

		if (v instanceof String[]) {
			String[] val = (String[]) v;

			if (val.length != 1) {
				return defaultValue;
			}
			return val[0];
		} else if (v instanceof List) {
			List val = (List) v;

			if (val.size() != 1) {
				return defaultValue;
			}
			// A single list entry goes through ObjectTransformer, so a non-string value is
			// converted and null falls back to defaultValue.
			return ObjectTransformer.getString(val.get(0), defaultValue);
		} else {
			return defaultValue;
		}
	}

	protected String getParameter(Map params, String name) {
		return getParameter(params, name, "");
	}

	/**
	 * Render the object specified by objType and objId using the given
	 * renderResult to record dependencies
	 * 
	 * @param objType
	 * @param objId
	 * @param result
	 * @return Rendered content
	 * @throws NodeException
	 */
	protected abstract String renderObject(int objType, Object objId, RenderResult result) throws NodeException;

	/**
	 * Renders an object specified by objType and objId with the given template
	 * using the given renderResult to record dependencies
	 * 
	 * @param objType
	 * @param objId
	 * @param result
	 * @param template
	 * @return Rendered content
	 * @throws NodeException
	 */
	protected abstract String renderObject(int objType, Object objId, RenderResult result, String template) throws NodeException;

	/**
	 * Creates the appropriate UrlFactory for use as part of the RenderType
	 * setting
	 * 
	 * @return The appropriate UrlFactory
	 */
	protected abstract RenderUrlFactory createUrlFactory(int editMode, String cnSessionId, int linkWay, int fileLinkWay, String fileLinkPrefix);

	/**
	 * Getter for the config key of this ContentProcessor.
	 * @return config key
	 */
	public String getConfigkey() {
		return configkey;
	}
}
