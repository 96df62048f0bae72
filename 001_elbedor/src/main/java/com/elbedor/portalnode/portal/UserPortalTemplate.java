package com.elbedor.portalnode.portal;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.portalnode.event.EventBroker;
import com.elbedor.api.portalnode.event.EventHandler;
import com.elbedor.api.portalnode.event.NoEventsAllowedException;
import com.elbedor.api.portalnode.plugin.ElbedorPlugin;
import com.elbedor.api.portalnode.portlet.ElbedorPortlet;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.module.ModuleLoader;
import com.elbedor.portalnode.portal.event.DefaultActionEvent;
import com.elbedor.portalnode.portal.event.Reaction;
import com.elbedor.portalnode.portalpages.entities.PortletEntitiesProvider;
import com.elbedor.portalnode.portlet.PortletApplication;
import com.elbedor.portalnode.portlet.PortletConfiguration;
import com.elbedor.portalnode.portlet.PortletRequestContext;
import com.elbedor.portalnode.templateengine.PortalTemplateProcessor;
import com.elbedor.portalnode.templateparser.PBox;
import com.elbedor.portalnode.templateparser.PNode;
import com.elbedor.portalnode.templateparser.Renderable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.WindowState;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.xml.sax.SAXException;

/**
 * The master template of one user (portal): its pnodes, modules and pboxes. Rendering renders
 * every visible pbox's module and merges the outputs into the layout.
 * As portal action handler (action "r", parameters <code>pbox</code> and <code>action</code>) it
 * triggers the event "on&lt;Action&gt;" on "portal.pboxes.&lt;moduleid&gt;", to which the pbox's
 * default reactions listen.
 */
public class UserPortalTemplate implements PortalActionHandler {

	private static NodeLogger logger = NodeLogger.getNodeLogger(UserPortalTemplate.class);

	private PortalTemplate template;

	private Portal portal;

	private Map<String, PNode> pnodes = new LinkedHashMap<String, PNode>();

	private Map<String, ElbedorPortlet> modules = new LinkedHashMap<String, ElbedorPortlet>();

	private Map<String, PBox> pboxes = new LinkedHashMap<String, PBox>();

	/**
	 * Create the template of a user
	 * @param template master template
	 * @param portal portal of the user
	 */
	public UserPortalTemplate(PortalTemplate template, Portal portal) {
		this.template = template;
		this.portal = portal;
		for (String code : template.getPNodeCodes()) {
			try {
				PNode pnode = new PNode(code, portal);
				pnodes.put(pnode.getId(), pnode);
			} catch (SAXException e) {
				logger.error("Error while parsing pnode " + code, e);
			}
		}
		for (Map<String, String> attributes : template.getPBoxDefinitions()) {
			PBox pbox = new PBox(attributes.get("id"), attributes.get("module"), attributes.get("windowstate"), portal);
			pboxes.put(pbox.getId(), pbox);
		}
	}

	/**
	 * Create the modules of the pnodes and assign them to the pboxes
	 * @param moduleLoader module loader
	 */
	public void initTemplate(ModuleLoader moduleLoader) {
		for (PNode pnode : pnodes.values()) {
			ElbedorPortlet module = createModule(pnode, moduleLoader);
			if (module != null) {
				modules.put(pnode.getId(), module);
			}
		}
		for (Map<String, String> attributes : template.getPBoxDefinitions()) {
			PBox pbox = pboxes.get(attributes.get("id"));
			pbox.setPortalTemplate(this);
			ElbedorPortlet module = modules.get(attributes.get("module"));
			if (module != null) {
				pbox.setModule(module);
			}
			try {
				if (attributes.get("portletmode") != null) {
					pbox.setProperty(PBox.PBOX_PORTLETMODE, attributes.get("portletmode"));
				}
				if (attributes.get("visible") != null) {
					pbox.setProperty(PBox.PBOX_ISVISIBLE, attributes.get("visible"));
				}
			} catch (Exception e) {
				logger.error("Error while setting properties of pbox " + pbox.getId(), e);
			}
		}
	}

	/**
	 * Create the module of a pnode and register it for the portal events
	 */
	private ElbedorPortlet createModule(PNode pnode, ModuleLoader moduleLoader) {
		String type = pnode.getType();
		PortletApplication application = moduleLoader.getPortletApplication(type);
		if (application == null) {
			logger.error("No portlet application found for module type {" + type + "} of pnode {" + pnode.getId() + "}");
			return null;
		}
		String shortType = PortletApplication.getShortName(type);
		String fullType = PortletApplication.getFullName(application.getShortName(), shortType);
		PortletConfiguration configuration = application.getPortletConfiguration(shortType);
		try {
			ElbedorPortletContext context = portal.createContext(pnode.getId(), fullType, configuration != null ? configuration.getPortletClass() : null);
			ElbedorPortlet module = application.getInstanceOf(shortType, pnode.getId(), context);
			if (module == null) {
				return null;
			}
			module.init(application.getPortletConfig(pnode.getId(), shortType, context));
			if (module instanceof EventHandler) {
				EventBroker broker = portal.getEventBroker();
				broker.addListener((EventHandler) module, Portal.POP_EVENT, Portal.EVENT_ON_SESSION_CREATE);
				broker.addListener((EventHandler) module, Portal.POP_EVENT, Portal.EVENT_ON_TEMPLATE_CHANGE);
				broker.addListener((EventHandler) module, Portal.POP_MODULES + "." + pnode.getId(), Portal.EVENT_ON_PARAMETER_CHANGE);
				broker.addListener((EventHandler) module, Portal.POP_EVENT, Portal.EVENT_ON_PREPARE_RENDER);
			}
			for (Map.Entry<String, String> reaction : pnode.getReactions().entrySet()) {
				new Reaction(reaction.getKey(), reaction.getValue(), portal, module).registerReaction(portal);
			}
			return module;
		} catch (Exception e) {
			logger.error("Error while creating module {" + pnode.getId() + "} of type {" + type + "}", e);
			return null;
		}
	}

	/**
	 * Render the template
	 * @param requestId id of the request
	 * @param response HTTP response
	 * @param portal portal
	 * @param output buffer for the output
	 * @throws PortletException
	 * @throws IOException
	 */
	public void render(Object requestId, HttpServletResponse response, Portal portal, StringBuffer output) throws PortletException, IOException {
		Map<String, String> contents = new HashMap<String, String>();
		for (PBox pbox : pboxes.values()) {
			contents.put(pbox.getId(), renderPBox(pbox, response));
		}
		PortalTemplateProcessor processor = (PortalTemplateProcessor) portal.getTemplateManager().getTemplateProcessor((ElbedorPortlet) null, null);
		try {
			processor.put(PortalTemplate.PBOX_CONTENT, contents);
			output.append(processor.getOutputForSource(template.getLayout(), portal));
		} catch (Exception e) {
			throw new PortletException("Error while rendering the layout template", e);
		} finally {
			portal.getTemplateManager().returnTemplateProcessor(processor);
		}
	}

	/**
	 * Render the module of a pbox
	 * @param pbox pbox
	 * @param response HTTP response
	 * @return output of the module
	 */
	protected String renderPBox(final PBox pbox, HttpServletResponse response) {
		ElbedorPortlet module = pbox.getModule();
		if (module == null || !pbox.isVisible() || ElbedorWindowState.HIDDEN.equals(pbox.getWindowState())) {
			return "";
		}
		return renderModule(module, pbox.getId(), response, new Renderable() {
			public void render(ElbedorRenderRequest request, ElbedorRenderResponse renderResponse) throws PortletException, IOException {
				pbox.render(request, renderResponse);
			}
		});
	}

	/**
	 * Render a module in a position of a portal page
	 * @param module module
	 * @param positionId id of the position
	 * @param windowState window state
	 * @param portletMode portlet mode
	 * @param response HTTP response
	 * @return output of the module
	 */
	public String renderModule(final ElbedorPortlet module, String positionId, final WindowState windowState, final PortletMode portletMode,
			HttpServletResponse response) {
		if (ElbedorWindowState.HIDDEN.equals(windowState)) {
			return "";
		}
		return renderModule(module, positionId, response, new Renderable() {
			public void render(ElbedorRenderRequest request, ElbedorRenderResponse renderResponse) throws PortletException, IOException {
				request.setWindowState(windowState != null ? windowState : WindowState.NORMAL);
				request.setPortletMode(portletMode != null ? portletMode : PortletMode.VIEW);
				try {
					PortletRequestContext.set(portal, request, renderResponse, module);
					module.render(request, renderResponse);
				} finally {
					PortletRequestContext.reset();
				}
			}
		});
	}

	/**
	 * Render a module (using the cache for cachable modules)
	 */
	private String renderModule(ElbedorPortlet module, String pboxId, HttpServletResponse response, Renderable renderer) {
		HttpServletRequest request = portal.getRequest();
		String sessionId = request.getSession().getId();
		int expiration = module instanceof CachablePortlet ? ((CachablePortlet) module).getExpirationDate() : 0;
		if (expiration != 0) {
			String cached = PortletCache.get(sessionId, module);
			if (cached != null) {
				return cached;
			}
		}
		try {
			ElbedorRenderRequest renderRequest = createRenderRequest(module, request, portal.getRenderParameterMap(module.getModuleId()));
			ElbedorRenderResponse renderResponse = new ElbedorRenderResponse(module.getModuleId(), pboxId, portal.getAbsoluteUrl(), response,
					appendTimestamp(module));
			renderer.render(renderRequest, renderResponse);
			String output = renderResponse.getOutput();
			if (expiration != 0) {
				PortletCache.put(sessionId, module, output, expiration);
			}
			return output;
		} catch (Exception e) {
			logger.error("Error while rendering module {" + module.getModuleId() + "} in {" + pboxId + "}", e);
			return "";
		}
	}

	private boolean appendTimestamp(ElbedorPortlet module) {
		ElbedorPortletContext context = module.getElbedorPortletContext();
		return context == null || ObjectTransformer.getBoolean(context.getStringModuleParameter("elbedor.actionurls.appendtimestamp"), true);
	}

	private ElbedorRenderRequest createRenderRequest(ElbedorPortlet module, HttpServletRequest request, Map<String, String[]> parameters)
			throws Exception {
		PortletApplication application = portal.getPortletApplication(module);
		return new ElbedorRenderRequest(module.getModuleId(), module.getElbedorPortletContext(), request, new ElbedorPortletPreferences(request.getSession(),
				module.getModuleId(), application.getPortletConfiguration(module.getModuleType()), application.getPortletApplicationClassLoader(), true),
				parameters, portal.getPublicRenderParameters(module.getModuleId()), portal.getPortalContext(), application.getContextPath(), application, module
						.getModuleType());
	}

	/**
	 * Render one module (or a plugin of it) alone into the given stream
	 * @param moduleId id of the module
	 * @param pluginId id of the plugin (null to render the module)
	 * @param request HTTP request
	 * @param preparedRequest prepared request (binary window state) or null
	 * @param response HTTP response
	 * @param portal portal
	 * @param stream output stream
	 * @param windowState window state (null: the requested one)
	 * @param portletMode portlet mode
	 * @param wrapper portal wrapper
	 * @param portletRequest request of the module (may be null)
	 * @throws PortletException
	 * @throws IOException
	 */
	public void render(String moduleId, String pluginId, HttpServletRequest request, PreparedRequest preparedRequest, HttpServletResponse response,
			Portal portal, OutputStream stream, WindowState windowState, PortletMode portletMode, PortalWrapper wrapper, ElbedorPortletRequest portletRequest)
			throws PortletException, IOException {
		ElbedorPortlet module = getModule(moduleId);
		if (module == null) {
			throw new PortletException("module {" + moduleId + "} not found");
		}
		try {
			// the request of the module (binary window state) is the one its render request wraps
			ElbedorRenderRequest renderRequest = createRenderRequest(module, portletRequest != null ? portletRequest : request,
					preparedRequest != null ? preparedRequest.getRequestParameters() : portal.getRenderParameterMap(moduleId));
			renderRequest.setWindowState(windowState != null ? windowState : preparedRequest != null ? preparedRequest.getWindowState() : WindowState.NORMAL);
			renderRequest.setPortletMode(portletMode);
			ElbedorRenderResponse renderResponse = new ElbedorRenderResponse(moduleId, preparedRequest != null ? preparedRequest.getPboxId() : null, portal
					.getAbsoluteUrl(), response, stream, appendTimestamp(module));
			try {
				PortletRequestContext.set(portal, renderRequest, renderResponse, module);
				ElbedorPlugin plugin = pluginId != null ? module.getPlugin(pluginId) : null;
				if (plugin instanceof Portlet) {
					((Portlet) plugin).render(renderRequest, renderResponse);
				} else {
					module.render(renderRequest, renderResponse);
				}
				renderResponse.flushBuffer();
			} finally {
				PortletRequestContext.reset();
			}
		} catch (PortletException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new PortletException(e);
		}
	}

	/**
	 * @see PortalActionHandler#handlePortalAction(String, Portal, ParameterDispatcher)
	 */
	public void handlePortalAction(String handlerId, Portal p, ParameterDispatcher params) {
		PBox pbox = getPBox(params.getParameter("pbox"));
		String action = params.getParameter("action");
		if (pbox == null || StringUtils.isEmpty(action)) {
			logger.error("Cannot handle portal action {" + handlerId + "}: pbox {" + params.getParameter("pbox") + "} or action {" + action + "} invalid");
			return;
		}
		try {
			DefaultActionEvent event = new DefaultActionEvent("on" + StringUtils.upperCaseFirstLetter(action));
			event.setParameter("pbox", pbox);
			p.getEventBroker().distributeEvent(event, PBox.DEFAULT_REACTION_EVENTSTRING + pbox.getModuleId());
		} catch (NoEventsAllowedException e) {
			logger.error("Error while triggering action {" + action + "} on pbox {" + pbox.getId() + "}", e);
		}
	}

	/**
	 * @return map of the modules by id
	 */
	public Map<String, ElbedorPortlet> getModuleMap() {
		return modules;
	}

	/**
	 * @param id module id
	 * @return module or null
	 */
	public ElbedorPortlet getModule(String id) {
		return id != null ? modules.get(id) : null;
	}

	/**
	 * @param id pbox id
	 * @return pbox or null
	 */
	public PBox getPBox(String id) {
		return id != null ? pboxes.get(id) : null;
	}

	/**
	 * @param onlyWithModule true to return only the pboxes with a module
	 * @return the pboxes
	 */
	public PBox[] getPBoxes(boolean onlyWithModule) {
		List<PBox> result = new Vector<PBox>();
		for (PBox pbox : pboxes.values()) {
			if (!onlyWithModule || pbox.getModule() != null) {
				result.add(pbox);
			}
		}
		return result.toArray(new PBox[result.size()]);
	}

	/**
	 * @param id module id
	 * @return pnode or null
	 */
	public PNode getPNode(String id) {
		return id != null ? pnodes.get(id) : null;
	}

	/**
	 * Replace the pnode of a module with new code (parameters of the module change)
	 * @param moduleId module id
	 * @param code new pnode code
	 * @param moduleLoader module loader
	 * @param module the module
	 * @throws SAXException if the code cannot be parsed
	 */
	public void overWritePNode(String moduleId, String code, ModuleLoader moduleLoader, ElbedorPortlet module) throws SAXException {
		PNode pnode = new PNode(code, portal);
		pnodes.put(moduleId, pnode);
		for (PBox pbox : pboxes.values()) {
			if (moduleId.equals(pbox.getModuleId())) {
				pbox.setModule(module);
			}
		}
	}

	/**
	 * Check whether the new portlet entities differ from the ones of this template
	 * @param provider new portlet entities
	 * @return true when the pnodes changed
	 */
	public boolean portletEntitiesFileChanged(PortletEntitiesProvider provider) {
		return !provider.getPNodeCodes().equals(template.getPNodeCodes());
	}

}
