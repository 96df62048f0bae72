package com.elbedor.portalnode.genericmodules.content;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.portalnode.portlet.AbstractElbedorPortlet;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.contentnode.parser.ContentRenderer;
import com.elbedor.contentnode.servlet.ContentNodeProcessor;
import com.elbedor.contentnode.servlet.ContentProcessor;
import com.elbedor.contentnode.servlet.ResponseBuilder;
import com.elbedor.contentnode.servlet.SimpleResponseBuilder;
import com.elbedor.lib.etc.NodeConfig;
import com.elbedor.lib.etc.NodeConfigManager;
import com.elbedor.lib.etc.NodePreferences;
import com.elbedor.lib.etc.PropertyPreferences;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.lib.render.RenderResult;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletConfig;
import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

/**
 * This modules produces the output of a elbedor content node inside a portlet.
 */
public class ElbedorContentModule2 extends AbstractElbedorPortlet {
	/**
	 * ResponseBuilder for production of standalone output
	 */
	private ResponseBuilder responseBuilder;

	/**
	 * Logger
	 */
	private NodeLogger logger = NodeLogger.getNodeLogger(ElbedorContentModule2.class);

	/**
	 * Constructor
	 * @param moduleid id of the module
	 * @throws PortletException
	 */
	public ElbedorContentModule2(String moduleid) throws PortletException {
		super(moduleid);
		responseBuilder = new SimpleResponseBuilder();
	}

	/**
	 * Name of the attribute of the content processor (instance exists once per user)
	 */
	private final static String ATTR_CONTENTPROCESSOR = "ContentProcessor";

	/**
	 * Name of the parameter holding the id of the content to render
	 */
	private final static String PARAM_CONTENTID = "contentid";

	/**
	 * Name of the modules parameter specifying the configuration.
	 */
	private final static String PARAM_CONFIGKEY = "configuration";

	/**
	 * configuration key name
	 */
	private String configkey;

	/* (non-Javadoc)
	 * @see com.elbedor.api.portalnode.portlet.AbstractElbedorPortlet#init(javax.portlet.PortletConfig)
	 */
	@Override
	public void init(PortletConfig config) throws PortletException {
		super.init(config);

		ElbedorPortletContext context = (ElbedorPortletContext) config.getPortletContext();

		// check if a elbedor configuration was set
		this.configkey = System.getProperty("com.elbedor.portalnode.contentmodule.configuration");

		// A system property, when set, wins over the module parameter "configuration".
		if (this.configkey == null) {
			this.configkey = context.getStringModuleParameter(PARAM_CONFIGKEY);
		}

		// The configuration is loaded once per key. If it is already initialized, this module's
		// parameters are not merged into it.
		if (!NodeConfigManager.isInitialized(configkey)) {
			try {
				// load a configuration
				NodeConfig nodeConfig = NodeConfigManager.loadConfigurationFromURL(configkey);
				NodePreferences nodePreferences = nodeConfig.getDefaultPreferences();

				// fill the overriding preferences
				Map localPreferences = new HashMap();
				// fill the map
				Iterator i = context.getModuleParameterMap().entrySet().iterator();

				// Every module parameter becomes a local preference that takes priority over the
				// loaded node preferences.
				while (i.hasNext()) {
					Map.Entry entry = (Map.Entry) i.next();

					localPreferences.put(entry.getKey(), entry.getValue());
				}
				// create a new preferences object overwriting nodes preferences
				NodePreferences allPreferences = new PropertyPreferences(localPreferences, nodePreferences);

				// overwrite configuration with merged preferences
				nodeConfig.overwriteDefaultPreferences(allPreferences);
			} catch (Exception e) {
				throw new PortletException("Error while loading Elbedor Content.Node configuration from {" + this.configkey + "}", e);
			}
		}
		// The renderer is registered even when the configuration was already loaded earlier.
		ContentRenderer.registerRenderer(configkey);
	}

	/* (non-Javadoc)
	 * @see javax.portlet.Portlet#processAction(javax.portlet.ActionRequest, javax.portlet.ActionResponse)
	 */
	public void processAction(ActionRequest request, ActionResponse response) throws PortletException, IOException {
		ContentProcessor processor = getContentProcessor(request);

		// get the id of the content to render
		String cnId = request.getParameter(PARAM_CONTENTID);

		// A contentid takes precedence. Other parameters reach the processor only when no
		// contentid is sent.
		if (cnId != null) {
			processor.setContentId(cnId);
		} else {
			// propagate all other parameters to the rendering engine
			processor.processParams(request.getParameterMap());
		}
	}

	/* (non-Javadoc)
	 * @see com.elbedor.api.portalnode.portlet.AbstractElbedorPortlet#doView(javax.portlet.RenderRequest, javax.portlet.RenderResponse)
	 */
	protected void doView(RenderRequest request, RenderResponse response) throws PortletException, IOException {
		ContentProcessor processor = getContentProcessor(request);

		RenderResult result = new RenderResult();

		// get the id of the content to render
		String cnId = request.getParameter(PARAM_CONTENTID);

		// The id is stored on the session processor, so later renders keep showing this content.
		if (cnId != null) {
			processor.setContentId(cnId);
		}

		try {
			String source = processor.render(result);

			response.getWriter().print(source);
		} catch (NodeException e) {
			// On a rendering failure nothing is written to the response. The error is only logged.
			logger.fatal("Error while rendering result for {" + cnId + "}", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.elbedor.api.portalnode.portlet.AbstractElbedorPortlet#doFull(javax.portlet.RenderRequest, javax.portlet.RenderResponse)
	 */
	protected void doFull(RenderRequest request, RenderResponse response) throws PortletException, IOException {
		ContentProcessor processor = getContentProcessor(request);

		RenderResult result = new RenderResult();

		// get the id of the content to render
		String cnId = request.getParameter(PARAM_CONTENTID);

		if (cnId != null) {
			processor.setContentId(cnId);
		}

		try {
			String source = processor.render(result);

			// Unlike doView, the full view passes return code, parameters and messages to the
			// response builder instead of printing the raw source.
			responseBuilder.render(response.getWriter(), source, result.getReturnCode(), result.getParameters(), result.getMessages());
		} catch (NodeException e) {
			logger.fatal("Error while rendering result for {" + cnId + "}", e);
		}
	}

	/**
	 * Get the content processor for the given request (for the current user). If the processor does not exist, it is created and stored in the session.
	 * @param request request to get the processor from
	 * @return content processor
	 */
	protected ContentProcessor getContentProcessor(PortletRequest request) {
		// check if a session already holds the processor
		ContentProcessor processor = (ContentProcessor) request.getPortletSession().getAttribute(ATTR_CONTENTPROCESSOR);

		// One processor lives per portlet session. The module's contentid is only its starting
		// value, and request parameters can change it later.
		if (processor == null) {
			// create new processor
			processor = new ContentNodeProcessor(configkey);

			// check if there's a contentid set as modules parameter
			processor.setContentId(getElbedorPortletContext().getStringModuleParameter(PARAM_CONTENTID));

			// put into session
			request.getPortletSession().setAttribute(ATTR_CONTENTPROCESSOR, processor);
		}

		// always the anonymous user
		int userId = 0;
		NodePreferences userPrefs = null;

		// userId is fixed to 0 above, so only the default preferences are ever used.
		if (userId > 0) {
			userPrefs = NodeConfigManager.getConfiguration(configkey).getUserPreferences(userId);
		} else {
			userPrefs = NodeConfigManager.getConfiguration(configkey).getDefaultPreferences();
		}

		// set session info for processor
		processor.setSessionInfo(userId, userPrefs);
		return processor;
	}
}
