package com.elbedor.portalnode.portalpages;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.resolving.Changeable;
import com.elbedor.api.portalnode.event.EventBroker;
import com.elbedor.api.portalnode.event.NoEventsAllowedException;
import com.elbedor.api.portalnode.portlet.ElbedorPortlet;
import com.elbedor.lib.base.ListResolver;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.portal.Portal;
import com.elbedor.portalnode.portal.event.DefaultActionEvent;
import com.elbedor.portalnode.portalpages.impl.JAXBportletsTypeImpl;
import com.elbedor.portalnode.portalpages.impl.JAXBpositionTypeImpl;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class implements a position on a PortalPage, in which portlets are placed.
 */
public class PortletPosition extends JAXBpositionTypeImpl implements Changeable {

	/**
	 * PortalPage, which holds the position
	 */
	protected PortalPage page;

	/**
	 * logger
	 */
	private static NodeLogger logger = NodeLogger.getNodeLogger(PortletPosition.class);

	/**
	 * Create an instance of this class
	 */
	public PortletPosition() {}

	/**
	 * Copy constructor
	 * @param position position to copy
	 * @param page portalpage this portlet position is place on
	 */
	public PortletPosition(PortletPosition position, PortalPage page) {
		// The page is set first because the portlet copies below take it, and this new position,
		// as their owner.
		this.page = page;
		setId(position.getId());
		if (position.isSetPortlets()) {
			setPortlets(new JAXBportletsTypeImpl());
			JAXBportletType portlets[] = position.getPortlets().getPortlet();
			JAXBportletType newPortlets[] = new JAXBportletType[portlets.length];
			for (int i = 0; i < portlets.length; i++) {
				// Every stored portlet is assumed to be a PortletInPosition; any other type fails
				// the cast.
				newPortlets[i] = new PortletInPosition((PortletInPosition) portlets[i], this, page);
			}
			getPortlets().setPortlet(newPortlets);
		}
		// Allowed and default states are copied only after the portlets. The copied portlets
		// therefore take over their states while this position has no restrictions yet.
		if (position.isSetAllowedwindowstates())
			setAllowedwindowstates(position.getAllowedwindowstates());
		if (position.isSetDefaultwindowstate())
			setDefaultwindowstate(position.getDefaultwindowstate());
	}

	/**
	 * Get the portlet with the given id from the position.
	 * @param id portlet id
	 * @return PortletInPosition instance or null, if no portlet with the given id is stored on this position.
	 */
	public PortletInPosition getPortlet(String id) {
		// Linear search by id; the first match wins.
		if (!isSetPortlets()) {
			return null;
		}

		JAXBportletType portlets[] = getPortlets().getPortlet();

		for (int i = 0; i < portlets.length; i++) {
			if (portlets[i].getId().equals(id)) {
				return (PortletInPosition) portlets[i];
			}
		}		
		return null;
	}

	public boolean setProperty(String name, Object value) throws InsufficientPrivilegesException {
		// Replaces the whole portlet list. Entries may be PortletRenderers (unwrapped),
		// PortletInPositions (copied), ElbedorPortlets (their module id is used) or any other
		// object (its string form is used as id). Null entries are skipped.
		if ("portlets".equals(name)) {
			Collection newPortlets = ObjectTransformer.getCollection(value, Collections.EMPTY_LIST);

			if (!isSetPortlets()) {
				setPortlets(new JAXBportletsTypeImpl());
			}

			JAXBportletType portlets[] = new JAXBportletType[newPortlets.size()];
			JAXBportletType oldPortlets[] = getPortlets().getPortlet();

			int portletsIndex = 0;
			boolean portletsChanged = false;

			// A differing length already marks a change. Otherwise the lengths are equal, so the
			// index checks against oldPortlets below stay in range.
			if (portlets.length != oldPortlets.length) {
				portletsChanged = true;
			}
			
			for (Iterator iterator = newPortlets.iterator(); iterator.hasNext();) {
				Object o = iterator.next();

				if (o instanceof RenderablePortalPage.PortletRenderer) {
					o = ((RenderablePortalPage.PortletRenderer) o).portlet;
				}
				
				if (o instanceof PortletInPosition) {
					PortletInPosition pip = new PortletInPosition((PortletInPosition) o, this, page);
					
					// The same id at the same index counts as unchanged. Reordering [a,b] to [b,a]
					// counts as a change.
					if (!portletsChanged && !pip.getId().equals(oldPortlets[portletsIndex].getId())) {
						portletsChanged = true;
					}

					portlets[portletsIndex++] = pip;
				} else if (o instanceof ElbedorPortlet) {
					ElbedorPortlet p = (ElbedorPortlet) o;
					PortletInPosition pip = new PortletInPosition();

					pip.setId(p.getModuleId());

					// A portlet already on this position keeps its window state and mode; they are
					// copied over without events.
					PortletInPosition existingPortlet = getExistingPortletInPosition(oldPortlets, p.getModuleId());
					
					pip.initialize(this, page);
					if (existingPortlet != null) {
						pip.setWindowState(existingPortlet.getWindowState(), false);
						pip.setPortletMode(existingPortlet.getPortletMode(), false);
					}

					if (!portletsChanged && !pip.getId().equals(oldPortlets[portletsIndex].getId())) {
						portletsChanged = true;
					}

					portlets[portletsIndex++] = pip;
				} else if (o != null) {
					// some other object was passed, use its string representation as id
					String portletId = o.toString();

					// An id without a matching node is logged but still added.
					if (Portal.getCurrentPortal().getPNode(portletId) == null) {//portlet seems to be invalid
						String message = "Trying to add invalid portlet id {" + portletId + "} to portlet position {" + toString() + "}";

						logger.error(message, new IllegalArgumentException(message));
					}

					PortletInPosition pip = new PortletInPosition();

					pip.setId(portletId);

					PortletInPosition existingPortlet = getExistingPortletInPosition(oldPortlets, portletId);
					
					pip.initialize(this, page);
					if (existingPortlet != null) {
						pip.setWindowState(existingPortlet.getWindowState(), false);
						pip.setPortletMode(existingPortlet.getPortletMode(), false);
					}

					if (!portletsChanged && !pip.getId().equals(oldPortlets[portletsIndex].getId())) {
						portletsChanged = true;
					}

					portlets[portletsIndex++] = pip;
				}
			}

			// Skipped null entries leave the array shorter than the collection. It is trimmed, and
			// this always counts as a change.
			if (portletsIndex < portlets.length) {
				// some portlet instances were ignored
				JAXBportletType lessPortlets[] = new JAXBportletType[portletsIndex];
				System.arraycopy(portlets, 0, lessPortlets, 0, portletsIndex);
				portlets = lessPortlets;
				portletsChanged = true;
			}

			getPortlets().setPortlet(portlets);

			EventBroker broker = Portal.getCurrentPortal().getEventBroker();
			// contains() compares by id through PortletInPosition.equals, so only ids not present
			// before get a per-portlet onChange event with their new index. For example, old [a,b]
			// and new [b,c] give one event, for c at index 1.
			List oldPortletList = Arrays.asList(oldPortlets);

			for (int i = 0; i < portlets.length; i++) {
				JAXBportletType portlet = portlets[i];

				if (!oldPortletList.contains(portlet)) {
					DefaultActionEvent genericEvent = new DefaultActionEvent("onChange");

					genericEvent.setParameter("position", this);
					genericEvent.setParameter("portalpage", page);
					genericEvent.setParameter("index", new Integer(i));
					genericEvent.setParameter("portlet", portlet.getId());
					try {
						broker.distributeEvent(genericEvent, "portal.events.portlet");
					} catch (NoEventsAllowedException e) {
						logger.error("Error while distributing onChange event", e);
					}
				}
			}

			try {
				// The position-wide event goes to a topic naming the page and position, such as
				// "portal.pages.p1.positions.left", and carries the old list.
				if (portletsChanged) {
					DefaultActionEvent event = new DefaultActionEvent("onChange");

					event.setParameter("position", this);
					event.setParameter("portalpage", page);
					event.setParameter("oldPortlets", Arrays.asList(oldPortlets));
					broker.distributeEvent(event, "portal.pages." + page.getId() + ".positions." + getId());
				}
			} catch (NoEventsAllowedException e) {
				logger.error("Error while distributing onChange event", e);
			}

			return true;
		}

		return false;
	}

	/**
	 * Find the portlet in position with the given portletId in the given array
	 * of portlets.
	 * @param portlets array of portlets in position
	 * @param portletId id of the searched portlet instance in position
	 * @return the found portlet or null
	 */
	private PortletInPosition getExistingPortletInPosition(JAXBportletType[] portlets, String portletId) {
		// A null array means there were no previous portlets.
		if (portlets == null) {
			return null;
		}
		for (int i = 0; i < portlets.length; i++) {
			PortletInPosition portletInPosition = (PortletInPosition) portlets[i];
			
			if (portletId.equals(portletInPosition.getId())) {
				return portletInPosition;
			}
		}
		
		return null;
	}

	@Override
	public boolean canResolve() {
		return true;
	}

	@Override
	public Object get(String key) {
		if ("portlets".equals(key)) {
			// A fresh list is built on every call, so changes to it do not alter the stored
			// portlet array. It is empty when no portlets are set.
			List portletsList = new Vector();

			if (isSetPortlets()) {
				JAXBportletType portlets[] = getPortlets().getPortlet();

				for (int i = 0; i < portlets.length; i++) {
					portletsList.add(portlets[i]);
				}
			}
			return new ListResolver(portletsList);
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

	/**
	 * Merge the portlets inside the given position to the portlets inside this
	 * position. The portlets are added at the end.
	 * @param position portlet position
	 * @param doPortletExistanceTest whether test should be done, whether the given portlet instances exist inside the system and only existing portlet instances should be merged
	 */
	public void mergeWith(PortletPosition position, boolean doPortletExistanceTest) {
		// The portal is only looked up when the existence test is requested.
		Portal portal = doPortletExistanceTest ? Portal.getCurrentPortal() : null;
		List mergedPortletPositions = new Vector();

		if (isSetPortlets()) {
			JAXBportletType portlets[] = getPortlets().getPortlet();

			for (int i = 0; i < portlets.length; i++) {
				// When testing, this position's own portlets that are unknown to the portal are
				// dropped.
				if (!doPortletExistanceTest || portal.getPortlet(portlets[i].getId()) != null) {
					mergedPortletPositions.add(portlets[i]);
				}
			}
		} else {
			setPortlets(new JAXBportletsTypeImpl());
		}

		if (position.isSetPortlets()) {
			JAXBportletType portlets[] = position.getPortlets().getPortlet();

			for (int i = 0; i < portlets.length; i++) {
				// getPortlet checks the list as it was before this merge. An id dropped above by
				// the existence test therefore still keeps the other position's portlet with that
				// id out.
				PortletInPosition storedPortlet = getPortlet(portlets[i].getId());

				if (storedPortlet == null && (!doPortletExistanceTest || portal.getPortlet(portlets[i].getId()) != null)) {
					// Only ids new to this position are appended, as copies owned by this
					// position.
					mergedPortletPositions.add(new PortletInPosition((PortletInPosition) portlets[i], this, page));
				}
			}
		}

		getPortlets().setPortlet((JAXBportletType[]) mergedPortletPositions.toArray(new JAXBportletType[mergedPortletPositions.size()]));
	}

	/**
	 * Get the default window state. If no default window state is set, "normal"
	 * is used. If that is not an allowed window state for this position, the
	 * first allowed window state is returned.
	 * @return default window state
	 */
	@Override
	public String getDefaultwindowstate() {
		String defaultwindowstate = super.getDefaultwindowstate();
		boolean defaultSet = true;

		// Without a configured default, "normal" is tried. Example: with allowed [minimized,
		// maximized] and no default, "minimized" is returned without logging. With "normal"
		// configured as default, an error is logged and "minimized" is returned. If the allowed
		// list is empty, the disallowed value is returned.
		if (StringUtils.isEmpty(defaultwindowstate)) {
			defaultwindowstate = "normal";
			defaultSet = false;
		}

		if (!isWindowstateAllowed(defaultwindowstate)) {
			if (defaultSet) {
				logger.error("portlet in position {" + getId() + "} has default window state {" + defaultwindowstate + "} which is not allowed");
			}

			String allowedWindowStates[] = getAllowedwindowstates();

			if (allowedWindowStates != null && allowedWindowStates.length > 0) {
				defaultwindowstate = allowedWindowStates[0];
			}
		}

		return defaultwindowstate;
	}

	/**
	 * Check whether the given window state is allowed for this position
	 * @param windowState window state
	 * @return true if allowed, false if not
	 */
	public boolean isWindowstateAllowed(String windowState) {
		// Null or empty is never allowed, even when no restriction is set.
		if (StringUtils.isEmpty(windowState)) {
			return false;
		}

		// Without a configured list, any non-empty state is allowed.
		if (!isSetAllowedwindowstates()) {
			return true;
		}

		// The comparison is case-insensitive.
		windowState = windowState.toLowerCase();

		// check wether windowstate is allowed for this position
		String allowedwindowstates[] = getAllowedwindowstates();

		for (int i = 0; i < allowedwindowstates.length; i++) {
			if (StringUtils.isEqual(windowState, allowedwindowstates[i].toLowerCase())) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public JAXBportletsType getPortlets() {
		JAXBportletsType portlets = super.getPortlets();
		JAXBportletType[] portletList = portlets.getPortlet();

		// Each access points the portlets' position back to this instance. Entries created without
		// initialize(), or left over from another position, then resolve window states against
		// this one.
		for (int i = 0; i < portletList.length; i++) {
			if (portletList[i] instanceof PortletInPosition) {
				((PortletInPosition) portletList[i]).position = this;
			}
		}
		return portlets;
	}
}
