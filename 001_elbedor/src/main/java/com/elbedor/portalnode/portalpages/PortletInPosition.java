package com.elbedor.portalnode.portalpages;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.resolving.Changeable;
import com.elbedor.api.portalnode.event.EventBroker;
import com.elbedor.api.portalnode.event.NoEventsAllowedException;
import com.elbedor.api.portalnode.portlet.ElbedorPortlet;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.portal.Portal;
import com.elbedor.portalnode.portal.event.DefaultActionEvent;
import com.elbedor.portalnode.portalpages.impl.JAXBportletTypeImpl;

import java.util.HashMap;

import javax.portlet.PortletMode;
import javax.portlet.WindowState;

/**
 * This class implements the instance of a Portlet in a given position on a
 * PortalPage. This instance maintains the resolvable "Windowstate" and
 * "Portletmode" properties and allows to modify them.
 */
public class PortletInPosition extends JAXBportletTypeImpl implements Changeable {

	/**
	 * Current portlet mode
	 */
	protected PortletMode portletMode;

	/**
	 * Current window state
	 */
	protected WindowState windowState;

	/**
	 * Position, in which the portlet is placed
	 */
	protected PortletPosition position;

	/**
	 * portal page
	 */
	protected PortalPage page;

	/**
	 * Create a new instance
	 */
	public PortletInPosition() {
		// Only the portlet mode gets a default here. The window state stays null until
		// getWindowState() resolves it against the position.
		portletMode = PortletMode.VIEW;
	}

	/**
	 * Copy constructor
	 * @param pip instance to copy
	 * @param position new position
	 * @param page portalpage
	 */
	public PortletInPosition(PortletInPosition pip, PortletPosition position, PortalPage page) {
		this();
		// Must run before the setters below, because setting the window state reads the position's
		// default and allowed states.
		initialize(position, page);
		setId(pip.getId());
		// Events are suppressed because copying an instance does not count as a change.
		setWindowState(pip.getWindowState(), false);
		setPortletMode(pip.getPortletMode(), false);
	}

	/**
	 * Initialize the instance
	 * @param position position the portlet is placed in
	 * @param page page this portlet is placed on
	 */
	public void initialize(PortletPosition position, PortalPage page) {
		this.position = position;
		this.page = page;
	}

	/**
	 * Get the portlet mode of this portlet.
	 * @return current portlet mode
	 */
	public PortletMode getPortletMode() {
		return portletMode;
	}

	/**
	 * Get the current window state of this portlet.
	 * @return current window state
	 */
	public WindowState getWindowState() {
		// Resolved lazily. With no stored value, the position's default is applied through
		// setWindowstate, which falls back to the first allowed state. If the position allows an
		// empty list of states, null is returned.
		if (windowState == null) {
			if (!isSetWindowstate()) {
				setWindowstate(position.getDefaultwindowstate());
			} else {
				// A stored value is wrapped as is, without checking it against the position's
				// allowed states.
				windowState = new WindowState(getWindowstate());
			}
		}
		return windowState;
	}

	/**
	 * Set the window state of the instance. Windowstates that are not allowed in
	 * the position the portlet is located in, are ignored. If no window state is
	 * set yet, the first allowed window state of the position is used instead.
	 * @param value new window state
	 */
	@Override
	public void setWindowstate(String value) {
		if (value == null) {
			return;
		}
		// Lowercased so the stored value matches the lowercase strings compared elsewhere. For
		// example, "Maximized" is stored as "maximized".
		value = value.toLowerCase();
		if (position.isWindowstateAllowed(value)) {
			super.setWindowstate(value);
			windowState = new WindowState(value);
		} else if (windowState == null) {
			String[] states = position.getAllowedwindowstates();
			if (states != null && states.length > 0) {
				super.setWindowstate(states[0]);
				windowState = new WindowState(states[0]);
			}
		}
	}

	/**
	 * Set the window state of the instance. An event is triggered.
	 * @param windowState new windows state
	 */
	public void setWindowState(WindowState windowState) {
		setWindowState(windowState, true);
	}

	/**
	 * Set the window state of the instance. If triggerEvent is true, an event is triggered,
	 * otherwise not.
	 * @param windowState new window state
	 * @param triggerEvent whether to trigger an event
	 */
	public void setWindowState(WindowState windowState, boolean triggerEvent) {
		if (windowState == null) {
			return;
		}

		String wsString = windowState.toString().toLowerCase();
		WindowState currentWindowState = getWindowState();
		// An unchanged state returns early, so neither event fires for a no-op change.
		if (StringUtils.isEqual(wsString, currentWindowState.toString())) {
			return;
		}

		// The before-event fires even if the new state then turns out to be disallowed and is not
		// applied. Only the after-event depends on the state being allowed.
		if (triggerEvent) {
			triggerBeforeWindowStateEvent(wsString);
		}
		if (position.isWindowstateAllowed(wsString)) {
			super.setWindowstate(wsString);
			// Keeps the caller's object, while the JAXB value gets the lowercased name.
			this.windowState = windowState;
			// distribute an event
			if (triggerEvent) {
				triggerWindowStateEvent();
			}
		}
	}

	/**
	 * Set the portlet mode of the instance. A portlet mode change event is triggered.
	 * @param value new portlet mode
	 */
	public void setPortletMode(String value) {
		setPortletMode(new PortletMode(value), true);
	}

	/**
	 * Set the portlet mode of the instance. A portlet mode change event is triggered.
	 * @param mode new portlet mode
	 */
	public void setPortletMode(PortletMode mode) {
		setPortletMode(mode, true);
	}

	/**
	 * Set the portlet mode of the instance. If triggerEvent is true, an event is
	 * triggered, otherwise not.
	 * @param mode new portlet mode
	 * @param triggerEvent whether to trigger an event
	 */
	public void setPortletMode(PortletMode mode, boolean triggerEvent) {
		// No validation and no equality check. With triggerEvent, the event fires even when the
		// mode stays the same.
		portletMode = mode;
		if (triggerEvent) {
			triggerPortletModeEvent();
		}
	}

	/**
	 * Distribute an onWindowStateChange event
	 */
	protected void triggerWindowStateEvent() {
		Portal portal = Portal.getCurrentPortal();
		String eventName = "onWindowStateChange";
		HashMap params = new HashMap();

		params.put("portalpage", new RenderablePortalPage(portal, page, null, null));
		params.put("portlet", portal.getPortlet(getId()));
		params.put("windowstate", getWindowState().toString().toLowerCase());
		params.put("position", position);

		DefaultActionEvent event = new DefaultActionEvent(eventName, params); 

		try {
			EventBroker eventBroker = portal.getEventBroker();
		
			eventBroker.distributeEvent(event, "portal.events.portlet");
		} catch (NoEventsAllowedException ex) {
			// A failed distribution is only logged. The state change already made stays in place.
			NodeLogger.getLogger(getClass()).error("error while triggering event '" + eventName + "'", ex);
		}
	}

	/**
	 * Distribute an onBeforeWindowStateChange event
	 * @param windowState new window state
	 */
	protected void triggerBeforeWindowStateEvent(String windowState) {
		Portal portal = Portal.getCurrentPortal();
		String eventName = "onBeforeWindowStateChange";
		HashMap params = new HashMap();

		params.put("portalpage", new RenderablePortalPage(portal, page, null, null));
		params.put("portlet", portal.getPortlet(getId()));
		// This is still the old state, since this method runs before the new value is stored.
		params.put("oldwindowstate", getWindowState().toString().toLowerCase());
		params.put("newwindowstate", windowState);
		params.put("position", position);

		DefaultActionEvent event = new DefaultActionEvent(eventName, params); 

		try {
			EventBroker eventBroker = portal.getEventBroker();
		
			eventBroker.distributeEvent(event, "portal.events.portlet");
		} catch (NoEventsAllowedException ex) {
			NodeLogger.getLogger(getClass()).error("error while triggering event '" + eventName + "'", ex);
		}
	}

	/**
	 * Distribute an onPortletModeChange event
	 */
	protected void triggerPortletModeEvent() {
		Portal portal = Portal.getCurrentPortal();
		String eventName = "onPortletModeChange";
		HashMap params = new HashMap();

		params.put("portalpage", new RenderablePortalPage(portal, page, null, null));
		params.put("portlet", portal.getPortlet(getId()));
		params.put("portletmode", getPortletMode().toString().toLowerCase());
		params.put("position", position);

		DefaultActionEvent event = new DefaultActionEvent(eventName, params); 

		try {
			EventBroker eventBroker = portal.getEventBroker();
			eventBroker.distributeEvent(event, "portal.events.portlet");
		} catch (NoEventsAllowedException ex) {
			NodeLogger.getLogger(getClass()).error("error while triggering event '" + eventName + "'", ex);
		}
	}

	public boolean equals(Object obj) {
		// Equal to another PortletInPosition with the same id, to a ElbedorPortlet with that
		// module id, or to any object whose string form is the id. PortletPosition relies on this
		// to find existing portlets by id in lists.
		if (obj instanceof PortletInPosition)
			return getId().equals(((PortletInPosition) obj).getId());
		else if (obj instanceof ElbedorPortlet)
			return getId().equals(((ElbedorPortlet) obj).getModuleId());
		else
			return getId().equals(ObjectTransformer.getString(obj, null));
	}

	public int hashCode() {
		return getId().hashCode();
	}

	@Override
	public boolean setProperty(String name, Object value) throws InsufficientPrivilegesException {
		if ("windowstate".equals(name)) {
			// A null value keeps the current stored window state. This path goes through
			// setWindowstate and triggers no event, whereas the portlet mode branch below does.
			setWindowstate(ObjectTransformer.getString(value, getWindowstate()));
			return true;
		} else if ("portletmode".equals(name)) {
			setPortletMode(ObjectTransformer.getString(value, getPortletMode().toString().toLowerCase()));
			return true;
		}

		return false;
	}

	@Override
	public boolean canResolve() {
		return true;
	}

	@Override
	public Object get(String key) {
		if ("windowstate".equals(key)) {
			// Resolved values are exposed in lowercase.
			return getWindowState().toString().toLowerCase();
		} else if ("portletmode".equals(key)) {
			return getPortletMode().toString().toLowerCase();
		} else if ("id".equals(key)) {
			return getId();
		}
		return null;
	}

	@Override
	public Object getProperty(String key) {
		return get(key);
	}

	public String toString() {
		return getId();
	}
}
