package com.elbedor.portalnode.templateparser;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.resolving.Changeable;
import com.elbedor.api.portalnode.event.EventBroker;
import com.elbedor.api.portalnode.event.NoEventsAllowedException;
import com.elbedor.api.portalnode.portlet.ElbedorPortlet;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.lib.log.RuntimeProfiler;
import com.elbedor.portalnode.module.BooleanParameter;
import com.elbedor.portalnode.portal.ElbedorRenderRequest;
import com.elbedor.portalnode.portal.ElbedorRenderResponse;
import com.elbedor.portalnode.portal.ElbedorWindowState;
import com.elbedor.portalnode.portal.Portal;
import com.elbedor.portalnode.portal.UserPortalTemplate;
import com.elbedor.portalnode.portal.event.DefaultActionEvent;
import com.elbedor.portalnode.portal.event.PortalEventBroker;
import com.elbedor.portalnode.portal.event.Reaction;
import com.elbedor.portalnode.portlet.PortletRequestContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.WindowState;

/**
 * A box on a portal page that shows one module. Its state is reachable as named properties through
 * Changeable.
 */
public class PBox implements Renderable, Changeable {

	private static NodeLogger logger = NodeLogger.getNodeLogger(PBox.class);

	/**
	 * Key to enable the debug for PBox actions.
	 */
	public static final String DEBUG_ACTIONS = "portal.pbox.actions";

	public static final String PBOX_WINDOWSTATE = "windowstate";

	public static final String DEFAULT_REACTION_EVENTSTRING = "portal.pboxes.";

	public static final String DEFAULT_REACTION_CONNECT_PNODE_PBOX = ".on";

	public static final String PBOX_PORTLETMODE = "portletmode";

	public static final String PBOX_MODULE_ID = "moduleid";

	public static final String PBOX_ID = "id";

	public static final String PBOX_PNODE = "pnode";

	public static final String PBOX_MODULE = "module";

	public static final String PBOX_PORTALTEMPLATE = "portaltemplate";

	public static final String PBOX_ISVISIBLE = "isvisible";

	private String id;

	private String moduleID;

	private PNode pnode;

	private ElbedorPortlet module;

	private WindowState windowState = WindowState.NORMAL;

	private PortletMode portletMode = PortletMode.VIEW;

	private UserPortalTemplate portalTemplate;

	public HashMap reactionsMap;

	private BooleanParameter visibleBooleanParam;

	/**
	 * getProperty reads only this map, so every setter must mirror its field here to be visible
	 * through it.
	 */
	private HashMap properties;

	private Portal portal;

	/**
	 * Constructor for the PBox.
	 * 
	 * @param id
	 *            id of the pbox
	 * @param moduleID
	 *            id of the module shown in the pbox
	 * @param windowStatePar
	 *            name of the initial window state, may be empty
	 * @param portal
	 *            the portal
	 */
	public PBox(String id, String moduleID, String windowStatePar, Portal portal) {
		this.portal = portal;
		this.properties = new HashMap();
		this.id = id;
		properties.put(PBOX_ID, id);
		this.moduleID = moduleID;
		properties.put(PBOX_MODULE_ID, moduleID);
		// an empty window state means NORMAL, "hidden" maps to the hidden window state
		if (StringUtils.isEmpty(windowStatePar)) {
			this.windowState = WindowState.NORMAL;
		} else if ("hidden".equalsIgnoreCase(windowStatePar)) {
			this.windowState = ElbedorWindowState.HIDDEN;
		} else {
			this.windowState = new WindowState(windowStatePar);
		}
		// Only id, module id and window state are in the map at first. Module, pnode and template
		// are added by their setters.
		properties.put(PBOX_WINDOWSTATE, windowState);
		this.reactionsMap = new HashMap();
		// default visibility is true.
		this.visibleBooleanParam = new BooleanParameter(true);
	}

	/**
	 * Create the default event connections from pbox to pnode for pbox actions specified by the pnode.
	 * 
	 * @param p
	 *            the portal for which the connections should be created
	 */
	private void createDefaultReactions(Portal p) {
		Iterator actionIterator = getDefaultActions();
		PortalEventBroker eventBroker = (PortalEventBroker) p.getEventBroker();

		while (actionIterator.hasNext()) {
			String actionKey = (String) actionIterator.next();
			StringBuffer eventString = new StringBuffer(DEFAULT_REACTION_EVENTSTRING);
			eventString.append(moduleID);
			eventString.append(DEFAULT_REACTION_CONNECT_PNODE_PBOX);
			// With moduleID "news" and action key "Edit", the event is
			// "portal.pboxes.news.onEdit".
			eventString.append(actionKey);
			String reactionEvent = eventString.toString();

			// check whether the event is already in use (somebody is already listening for this events
			if (!eventBroker.hasRegisteredListenerFor(reactionEvent)) {

				StringBuffer reactionContent = new StringBuffer(DEFAULT_REACTION_EVENTSTRING);
				reactionContent.append(moduleID);
				reactionContent.append(".");
				reactionContent.append(PBox.PBOX_PORTLETMODE);
				// Builds e.g. "portal.pboxes.news.portletmode = <entry>", so the default reaction
				// sets the portlet mode. It needs a pnode, or getPnode() gives null here.
				reactionContent.append(" = ");
				reactionContent.append(getPnode().getDefaultReactionsMapEntry(actionKey));
				Reaction evt = new Reaction(reactionEvent, reactionContent.toString(), p, module);

				// add the eventListener
				eventBroker.addListener(evt, reactionEvent);
			}
		}
	}

	public void render(ElbedorRenderRequest request, ElbedorRenderResponse response)
			throws PortletException, IOException {
		// configure the portletmode and windowstate that should be rendered.
		request.setWindowState(this.windowState);
		// A null mode renders as VIEW.
		request.setPortletMode((this.portletMode == null) ? PortletMode.VIEW : this.portletMode);

		String portletClass = Portal.getElbedorPortletClass(this.module);

		// create a portlet context
		// let the module render itself
		try {
			RuntimeProfiler.beginMark("Portlet.render", portletClass);
			RuntimeProfiler.beginMark("Portlet.render/instance", this.module.getModuleId());
			
			// The context is set per render and reset in finally, so a failing render cannot leak
			// it into the next one.
			PortletRequestContext.set(portal, request, response, this.module);
			this.module.render(request, response);
		} finally {
			PortletRequestContext.reset();
			// End marks mirror the begin marks in reverse order, even when render throws.
			RuntimeProfiler.endMark("Portlet.render/instance", this.module.getModuleId());
			RuntimeProfiler.endMark("Portlet.render", portletClass);
		}
	}

	/**
	 * Return the Iterator with all active reactionsEvents of the PBox
	 * 
	 * @return Iterator
	 */
	public Iterator getReactionEvents() {
		return this.reactionsMap.keySet().iterator();
	}

	/**
	 * Get the Reaction of some actionEvent by name
	 * 
	 * @param reactionEvent
	 * @return String value with the reaction
	 */
	public String getReaction(String reactionEvent) {
		// A missing reaction gives "" rather than null.
		String reaction = "";
		if (this.reactionsMap.containsKey(reactionEvent)) {
			reaction = (String) this.reactionsMap.get(reactionEvent);
		}
		return reaction;
	}

	public boolean setProperty(String key, Object value) throws InsufficientPrivilegesException {
		boolean ret = true;

		// Unknown keys return false. So does "module" with a value that is not a ElbedorPortlet.
		// Unlike setWindowState, nothing here triggers an event.
		if (key.equals(PBOX_MODULE_ID)) {
			setModuleId((String) value);
		} else if (key.equals(PBOX_WINDOWSTATE)) {
			if (value instanceof String) {
				if ("hidden".equalsIgnoreCase((String) value)) {
					this.windowState = ElbedorWindowState.HIDDEN;
				} else {
					this.windowState = new WindowState((String) value);
				}
			} else if (value instanceof WindowState) {
				this.windowState = (WindowState) value;
			}
			properties.put(key, this.windowState);
		} else if (key.equals(PBOX_ID)) {
			properties.put(key, (String) value);
			this.id = (String) value;
		} else if (key.equals(PBOX_PNODE)) {
			setPnode((PNode) value);
		} else if (key.equals(PBOX_MODULE) && value instanceof ElbedorPortlet) {
			setModule((ElbedorPortlet) value);
		} else if (key.equals(PBOX_PORTALTEMPLATE)) {
			this.portalTemplate = (UserPortalTemplate) value;
			properties.put(key, value);
		} else if (key.equals(PBOX_ISVISIBLE)) {
			// Values that cannot be read as a boolean count as visible, since true is passed as
			// the fallback.
			setVisible(new Boolean(ObjectTransformer.getBoolean(value, true)));
		} else if (key.equals(PBOX_PORTLETMODE)) {
			if (value instanceof String) {
				this.portletMode = new PortletMode((String) value);
			} else if (value instanceof PortletMode) {
				this.portletMode = (PortletMode) value;
			}
			properties.put(key, this.portletMode);
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Always returns null; use {@link #getPropertyNamesIterator()} for the property names.
	 */
	public HashMap getPropertyNames() {
		return null;
	}

	public Iterator getPropertyNamesIterator() {
		return this.properties.keySet().iterator();
	}

	/**
	 * return the value of an object-attribute of the bean
	 * 
	 * @param key
	 *            is the object-attribute to get
	 * @return Object is the value for a object-attribute in the bean, if no attribute for the key where found it
	 *         returns a null-Object
	 */
	public Object getProperty(String key) {
		// Unknown keys give null.
		Object object = null;
		if (properties.containsKey(key)) {
			object = properties.get(key);
		}
		return object;
	}

	public Object get(String key) {
		return getProperty(key);
	}

	public boolean canResolve() {
		return true;
	}

	public ElbedorPortlet getModule() {
		return this.module;
	}

	public void setModule(ElbedorPortlet portlet) {
		// if no module is given, no module is set
		if (portlet == null) {
			NodeLogger.getLogger(getClass()).warn("cannot set null-module to pbox '" + this.id + "', ignoring");
			return;
		}

		// Must be computed before this.module is overwritten below, or the module would always
		// compare as unchanged.
		boolean moduleChanged = (this.module == null) || !this.module.getModuleId().equals(portlet.getModuleId());

		// now we can set the module
		this.module = portlet;
		properties.put(PBOX_MODULE, portlet);
		// set the correct moduleId
		this.moduleID = this.module.getModuleId();
		properties.put(PBOX_MODULE_ID, moduleID);
		// set the correct pnode
		if ((this.portalTemplate != null) && (this.portalTemplate.getPNode(this.moduleID) != null)) {
			this.pnode = this.portalTemplate.getPNode(this.moduleID);
			properties.put(PBOX_PNODE, pnode);
		}

		// if the module was changed, we switch to VIEW mode
		if (moduleChanged) {
			this.portletMode = PortletMode.VIEW;
			properties.put(PBOX_PORTLETMODE, this.portletMode);
		}
		if (this.pnode != null) {
			createDefaultReactions(this.portal);
		}
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
		properties.put(PBOX_ID, id);
	}

	public PNode getPnode() {
		return this.pnode;
	}

	public boolean setPnode(PNode node) {
		// The node must not be null. Both module and pnode change only if the template has a
		// module with the pnode's id.
		if (reloadModule(node.getId())) {
			this.moduleID = node.getId();
			properties.put(PBOX_MODULE_ID, this.moduleID);
			this.pnode = node;
			properties.put(PBOX_PNODE, node);
			return true;
		}

		// nothing loaded
		return false;
	}

	public String getModuleId() {
		return this.moduleID;
	}

	public void setModuleId(String currentID) {
		// Requires a portal template (see setPortalTemplate), or reloadModule throws. An unknown
		// id leaves moduleID, pnode and mode unchanged.
		if (reloadModule(currentID)) {
			String oldModuleId = this.moduleID;
			// Compared ignoring case, so "News" to "news" counts as no change and sends no event.
			// The old id is kept for the event.
			boolean onChange = this.moduleID == null || !this.moduleID.equalsIgnoreCase(currentID);
			this.moduleID = currentID;
			properties.put(PBOX_MODULE_ID, currentID);
			if (this.portalTemplate.getPNode(currentID) != null) {
				this.pnode = this.portalTemplate.getPNode(currentID);
				properties.put(PBOX_PNODE, this.pnode);
			}
			if (onChange) {
				// if the module changed, we switch to VIEW mode
				this.portletMode = PortletMode.VIEW;
				properties.put(PBOX_PORTLETMODE, this.portletMode);

				// trigger onModuleIdChange event
				EventBroker broker = Portal.getCurrentPortal().getEventBroker();
				DefaultActionEvent event = new DefaultActionEvent("onModuleIdChange");

				event.setParameter("pbox", this);
				event.setParameter("oldModuleId", oldModuleId);
				try {
					// Sent to the pbox id, not the module id. A refused event is only logged, and
					// the module switch stays in effect.
					broker.distributeEvent(event, DEFAULT_REACTION_EVENTSTRING + getId());
				} catch (NoEventsAllowedException ex) {
					logger.error("Error while distributing onChange event", ex);
				}
			}
		}
	}

	/**
	 * Returns false and leaves module untouched when the template has no module for the id.
	 */
	private boolean reloadModule(String currentID) {
		boolean moduleIsLoaded = false;

		if (NodeLogger.getLogger(getClass()).isDebugEnabled()) {
			NodeLogger.getLogger(getClass()).debug("PBox reloadModule:" + currentID);
		}

		if (this.portalTemplate.getModule(currentID) != null) {
			this.module = this.portalTemplate.getModule(currentID);
			properties.put(PBOX_MODULE, module);
			moduleIsLoaded = true;
		} else {
			// nonexistent ModuleID was set -> error message
			NodeLogger.getLogger(getClass()).warn(
					"PBox setModuleID: non existing ModuleID [" + currentID + "] was set for current PBox [" + this.id + "].");
		}

		return moduleIsLoaded;
	}

	public UserPortalTemplate getPortalTemplate() {
		return this.portalTemplate;
	}

	public void setPortalTemplate(UserPortalTemplate portalTemplate) {
		this.portalTemplate = portalTemplate;
		properties.put(PBOX_PORTALTEMPLATE, portalTemplate);
	}

	public WindowState getWindowState() {
		return this.windowState;
	}

	/**
	 * Set the windowState for this PBox. If the give object is a string, then it tries to create a WindowState from
	 * this. If it is an WindowState Object, it sets the windowSTate to this object.
	 * 
	 * @param windowState
	 */
	public void setWindowState(Object windowState) {
		if (windowState instanceof String) {
			if ("hidden".equalsIgnoreCase((String) windowState)) {
				this.windowState = ElbedorWindowState.HIDDEN;
			} else {
				this.windowState = new WindowState((String) windowState);
			}
		} else if (windowState instanceof WindowState) {
			this.windowState = (WindowState) windowState;
		} else {
			// the given object is neither an String, nor an WindowState, so do not change the windowState attribute
			return;
		}
		properties.put(PBOX_WINDOWSTATE, this.windowState);

		// trigger event
		String windowStateName = this.windowState.toString();

		// Capitalizes the first letter so the event name reads like "windowstate.onMaximized" for
		// "maximized". The state name needs at least one character, or substring throws.
		windowStateName = windowStateName.substring(0, 1).toUpperCase() + windowStateName.substring(1);
		triggerEvent(PBox.PBOX_WINDOWSTATE + ".on" + windowStateName);
	}

	public boolean isVisible() {
		return this.visibleBooleanParam.booleanValue();
	}

	public void setVisible(Boolean isVisibile) {
		// The argument must not be null.
		this.visibleBooleanParam = new BooleanParameter(isVisibile.booleanValue());
		properties.put(PBOX_ISVISIBLE, Boolean.valueOf(this.visibleBooleanParam.booleanValue()));
	}

	public void setVisible(BooleanParameter isVisibile) {
		this.visibleBooleanParam = isVisibile;
		properties.put(PBOX_ISVISIBLE, Boolean.valueOf(this.visibleBooleanParam.booleanValue()));
	}

	public PortletMode getPortletMode() {
		return this.portletMode;
	}

	/**
	 * Set the portletmode for this PBox and trigger the matching portletmode event, if the mode is not null.
	 * 
	 * @param portletMode
	 */
	public void setPortletMode(PortletMode portletMode) {
		this.portletMode = portletMode;
		properties.put(PBOX_PORTLETMODE, portletMode);
		if (portletMode != null) {
			// trigger event
			String portletModeName = this.portletMode.toString();
			// Same naming rule as for window states: "edit" gives "portletmode.onEdit". A null
			// mode sends no event but is still stored, and render then uses VIEW.
			portletModeName = portletModeName.substring(0, 1).toUpperCase() + portletModeName.substring(1);
			triggerEvent(PBox.PBOX_PORTLETMODE + ".on" + portletModeName);
		}
	}

	/**
	 * Returns an iterator for the action names of the pnode.
	 * 
	 * @return an iterator for Stings of action names
	 */
	public Iterator getActions() {
		// Needs a pnode, or this throws.
		return getPnode().getActions();
	}

	/**
	 * Returns an iterator for the default action names.
	 * 
	 * @return an iterator for Stings of action names
	 */
	protected Iterator getDefaultActions() {
		return PNode.getDefaultActions();
	}

	/**
	 * Return the boolean parameter of an action of the pnode.
	 * 
	 * @param actionName
	 * @return the boolean parameter of the action
	 */
	public BooleanParameter getActionParameter(String actionName) {
		return getPnode().getActionParameter(actionName);
	}

	/**
	 * Triggers a PBox based event.
	 * 
	 * @param eventName
	 *            event name (e.g. "onAction")
	 */
	protected void triggerEvent(String eventName) {
		DefaultActionEvent event = new DefaultActionEvent(eventName);
		EventBroker eventBroker = portal.getEventBroker();

		try {
			eventBroker.distributeEvent(event, DEFAULT_REACTION_EVENTSTRING + this.id);
		} catch (NoEventsAllowedException ex) {
			NodeLogger.getLogger(getClass()).error("error while triggering event '" + eventName + "'", ex);
		}
	}
}
