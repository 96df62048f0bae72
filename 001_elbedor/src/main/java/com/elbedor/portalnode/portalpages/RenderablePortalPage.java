/*
 * Wraps a portal page for template resolution. The positions key builds a map from each position
 * id to a resolver holding that id, the position and a list of PortletRenderer objects; every
 * other key is passed to the page. A PortletRenderer renders its portlet only when it is printed
 * or asked for content, through the portal's template, with its position published in
 * PortletRequestContext for the length of that call. Building the map renders nothing, so a
 * portlet the template never prints is never rendered.
 */
package com.elbedor.portalnode.portalpages;

import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.portlet.ElbedorPortlet;
import com.elbedor.lib.base.ListResolver;
import com.elbedor.lib.base.MapResolver;
import com.elbedor.portalnode.portal.Portal;
import com.elbedor.portalnode.portal.UserPortalTemplate;
import com.elbedor.portalnode.portlet.PortletRequestContext;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A portal page as seen by templates ($page, $portal.page): like the page, but
 * <code>positions.&lt;id&gt;.portlets</code> lists {@link PortletRenderer}s that render their
 * portlet when printed.
 */
public class RenderablePortalPage implements Resolvable {

	private Portal portal;

	private PortalPage page;

	private HttpServletRequest request;

	/**
	 * Response handed to the template when rendering; when it is null, the portal's own response
	 * is used instead.
	 */
	private HttpServletResponse response;

	/**
	 * A portlet in a position, rendered when printed
	 */
	public class PortletRenderer implements Resolvable {

		/**
		 * the portlet in its position
		 */
		public PortletInPosition portlet;

		private PortletPosition position;

		/**
		 * @param portlet portlet in position
		 * @param position position
		 */
		public PortletRenderer(PortletInPosition portlet, PortletPosition position) {
			this.portlet = portlet;
			this.position = position;
		}

		/**
		 * @return the rendered output of the portlet
		 */
		public String toString() {
			// The module is looked up by portlet id on each print; a missing module or template
			// yields empty output rather than an error.
			ElbedorPortlet module = portal.getPortlet(portlet.getId());
			UserPortalTemplate template = portal.getPortalTemplate();
			if (module == null || template == null) {
				return "";
			}
			Map positionMap = new HashMap();
			positionMap.put("id", position.getId());
			positionMap.put("position", position);
			positionMap.put("portlet", portlet);
			// The previous position is saved and restored in finally, so a render nested inside
			// another render leaves the outer position in place, even when rendering throws.
			Map before = PortletRequestContext.getPosition();
			try {
				PortletRequestContext.setPosition(positionMap);
				return template.renderModule(module, position.getId(), portlet.getWindowState(), portlet.getPortletMode(), response != null ? response
						: portal.getResponse());
			} finally {
				PortletRequestContext.setPosition(before);
			}
		}

		public Object getProperty(String key) {
			if ("id".equals(key)) {
				return portlet.getId();
			}
			// content renders the portlet, the same as printing the renderer.
			if ("content".equals(key)) {
				return toString();
			}
			// Every other key falls through to the portlet in position.
			return portlet.getProperty(key);
		}

		public Object get(String key) {
			return getProperty(key);
		}

		public boolean canResolve() {
			return true;
		}
	}

	/**
	 * Create an instance
	 * @param portal portal
	 * @param page page
	 * @param request request (may be null)
	 * @param response response (may be null)
	 */
	public RenderablePortalPage(Portal portal, PortalPage page, HttpServletRequest request, HttpServletResponse response) {
		this.portal = portal;
		this.page = page;
		this.request = request;
		this.response = response;
	}

	/**
	 * @return the page
	 */
	public PortalPage getPortalPage() {
		return page;
	}

	public Object getProperty(String key) {
		if ("positions".equals(key)) {
			// LinkedHashMap keeps the positions in document order; if two positions share an id,
			// the later one replaces the earlier value. The map and its renderers are built anew
			// on each lookup.
			Map positions = new LinkedHashMap();
			if (page.isSetPositions()) {
				JAXBpositionType[] positionArray = page.getPositions().getPosition();
				for (int i = 0; i < positionArray.length; i++) {
					final PortletPosition position = (PortletPosition) positionArray[i];
					Map positionMap = new HashMap();
					positionMap.put("id", position.getId());
					List renderers = new Vector();
					if (position.isSetPortlets()) {
						JAXBportletType[] portlets = position.getPortlets().getPortlet();
						for (int p = 0; p < portlets.length; p++) {
							renderers.add(new PortletRenderer((PortletInPosition) portlets[p], position));
						}
					}
					positionMap.put("portlets", new ListResolver(renderers));
					positionMap.put("position", position);
					positions.put(position.getId(), new MapResolver(positionMap));
				}
			}
			return new MapResolver(positions);
		}
		// Every other key is answered by the page's own get.
		return page.get(key);
	}

	public Object get(String key) {
		return getProperty(key);
	}

	public boolean canResolve() {
		return true;
	}

	/**
	 * Prints as the page id, so printing the page in a template yields its id.
	 */
	public String toString() {
		return page.getId();
	}
}
