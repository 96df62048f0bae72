package com.elbedor.portalnode.portalpages;

import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.event.EventBroker;
import com.elbedor.api.portalnode.event.NoEventsAllowedException;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.jaxb.JAXBHelper;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.portal.ParameterDispatcher;
import com.elbedor.portalnode.portal.Portal;
import com.elbedor.portalnode.portal.PortalActionHandler;
import com.elbedor.portalnode.portal.event.DefaultActionEvent;

import java.io.StringWriter;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.bind.JAXBException;

/**
 * This class represents the user setting for the pagesetter, particularly the configured pages. The settings are not stored
 * as a extended ElbedorUserSetting object, but as a string value of XML. This XML string consists of a serialized JAXB object
 * of the type {@link PortalPagesSetting}.
 */
public class PortalPagesUserSetting extends PortalPagesConfiguration implements PortalActionHandler {

	/**
	 * Name of the action (handler) for the pagesetter actions
	 */
	public final static String PAGESETTER_ACTION = "portalpage";

	/**
	 * Name of the page parameter for the pagesetter action
	 */
	public final static String PAGESETTER_PAGE = "page";

	/**
	 * Logger
	 */
	protected NodeLogger logger = NodeLogger.getNodeLogger(getClass());

	/**
	 * The static configuration of the pagesetting.
	 */
	protected PortalPagesConfiguration configuration;

	/**
	 * Default constructor for external use
	 */
	public PortalPagesUserSetting() {}

	/**
	 * Create new instance from static configuration
	 * @param configuration static configuration
	 */
	public PortalPagesUserSetting(PortalPagesConfiguration configuration) {
		// Configuration used by handlePortalAction for page lookups. Only this constructor sets
		// it.
		this.configuration = configuration;
	}

	/**
	 * "Merge" this object with the settings of the stored configuration, contained in the ElbedorUserSetting object.
	 * The result of the merge is part of the current object (in memory)
	 * @param storedSettings portal pages setting object that was parsed from the PP tags
	 * @param configuration static configuration
	 * @param doPortletExistanceTest flag to decide, whether the existance of the portlets should be checked
	 */
	public void mergeWith(PortalPagesConfiguration storedSettings, PortalPagesConfiguration configuration, boolean doPortletExistanceTest) {
		// keep only the stored pages that still exist in the static configuration
		if (storedSettings.isSetPages()) {
			// Stored settings decide which pages are kept and in what order. A page stays only
			// while the static configuration still has its id, and configured pages missing from
			// storage are not added here. Example: stored [home, old] with configured [home, news]
			// gives [home], merged.
			JAXBpageType[] pages = storedSettings.getPages().getPage();
			List newPages = new Vector();

			for (int i = 0; i < pages.length; i++) {
				// get "corresponding" page from static configuration
				PortalPage configuredPage = configuration.getPortalPage(pages[i].getId());
                
				if (configuredPage != null) {
					// The stored page is copied first, so the merge changes the copy and not
					// storedSettings.
					PortalPage page = new PortalPage((PortalPage) pages[i]);

					// merge has to be reflected in the configured page, not in the original page of the portal page setting object !
					page.mergeWith(configuredPage, doPortletExistanceTest);
					newPages.add(page);
				}
			}
			// if we still don't have any pages, create an empty pages object
			if (!isSetPages()) {
				setPages(new PortalPages());
			}
			// This replaces the pages held here entirely. When storedSettings has no pages, the
			// pages held here stay untouched.
			getPages().setPage((JAXBpageType[]) newPages.toArray(new JAXBpageType[newPages.size()]));
		}
	}

	/**
	 * Copy the desired page from static configuration into users portal pages
	 * @param id id of the page to reset
	 * @param configuration static configuration
	 */
	public void resetPortalPage(String id, PortalPagesConfiguration configuration) {
		if (id == null) {
			logger.error("Trying to reset a portal page with a null id ? ignoring.");
			return;
		}

		// get the page array (the page, that should be resetted will be stored here
		JAXBpageType[] pages = getPages().getPage();
		PortalPage foundPage = null;

		// check all page ids, if this one should be resetted, copy it from the static configuration
		for (int i = 0; i < pages.length; i++) {
			if (pages != null && id.equals(pages[i].getId())) {
				// The slot receives a fresh copy, so later user changes never alter the configured
				// page.
				foundPage = new PortalPage(configuration.getPortalPage(id));
				pages[i] = foundPage;
			}
		}

		// when the page was resetted, write back the array of pages
		if (foundPage != null) {
			// The array is written back and onReset is sent to "portal.pages" only when a page
			// matched the id.
			getPages().setPage(pages);

			// when the page was resetted, trigger the onReset event
			EventBroker broker = Portal.getCurrentPortal().getEventBroker();
			DefaultActionEvent event = new DefaultActionEvent("onReset");

			event.setParameter("portalpage", foundPage);
			try {
				broker.distributeEvent(event, "portal.pages");
			} catch (NoEventsAllowedException e) {
				logger.error("Error while distributing onChange event", e);
			}
		}
	}

	/**
	 * Get the page with the given id as defined in the user settings. If no page with that id can be found,
	 * the appropriate page will be copied there from the static configuration.
	 * @param name PortalPage ID as to be given in the user setting, merged or from static config
	 * @param configuration static configuration
	 * @return appropriate page (may be null if not found)
	 */
	public PortalPage getPortalPage(String name, PortalPagesConfiguration configuration) {
		// get any page from the user settings
		PortalPage page = getPortalPage(name);

		// if not yet there, get page from static configuration and copy to user settings
		if (page == null) {
			// The copy inserted here is the object returned, so callers' changes go into the user
			// settings, which grow on first access.
			page = configuration.getPortalPage(name);
			if (page != null) {
				if (!isSetPages()) {
					setPages(new PortalPages());
				}
				// as the resulting page will be modified, we have to copy the page from the static configuration
				page = new PortalPage(page);
				((PortalPages) getPages()).insertPortalPage(page);
			}
		}
		return page;
	}

	/**
	 * Get the first configured page as defined in the user settings. If not found in the user settings,
	 * copy one to the user settings (if found at all)
	 * @return first page (may be null if none found)
	 */
	public PortalPage getFirstPortalPage(PortalPagesConfiguration configuration) {
		// get the first portalpage from the user settings
		PortalPage page = getFirstPortalPage();

		// if not yet there, get first page from static configuration and copy to user settings
		if (page == null) {
			// Copying happens only when the user settings have no first page at all.
			page = configuration.getFirstPortalPage();
			if (page != null) {
				if (!isSetPages()) {
					setPages(new PortalPages());
				}
				// as the resulting page will be modified, we have to copy the page from the static configuration
				page = new PortalPage(page);
				((PortalPages) getPages()).insertPortalPage(page);
			}
		}
		return page;
	}

	/**
	 * Get a map containing all visible pages by name. This map is immutable and allows only read access to the pages.
	 * The pages will be checked on verification of the expression/rule.
	 * @param configuration static configuration
	 * @param returnRenderable true to return objects that are renderable, false to return exactly the portal page instance
	 * @return map containing all visible pages by name
	 */
	public Map portalPagesMap(PortalPagesConfiguration configuration, boolean includeHidden, boolean returnRenderable) {
		// A new map is built on each call, and its keys are fixed when it is created.
		return new PortalPagesMap(configuration, includeHidden, returnRenderable);
	}

	/**
	 * Handler "r" turns a request into an event named "on" plus the action with its first letter
	 * upper-cased. For example, action "save" gives "onSave".
	 */
	public void handlePortalAction(String handlerId, Portal portal, ParameterDispatcher params) {
		// all portlet actions are sent to the portlet
		if ("r".equals(handlerId)) {
			try {
				// create the parameter map for the action event
				HashMap actionParameters = new HashMap();

				// get the referenced portal page and position
				PortalPage page = getPortalPage(params.getParameter("portalpage"), configuration);

				// getPortalPage may already have copied the page into the user settings before
				// this check.
				if (page == null) {
					logger.error("Could not handle action: portalpage {" + params.getParameter("portalpage") + "} not found");
					return;
				}

				PortletPosition position = page.getPosition(params.getParameter("position"));

				if (position != null) {
					actionParameters.put("portalpage", page);
					actionParameters.put("position", position);
					actionParameters.put("portlet", position.getPortlet(params.getParameter("portlet")));
					portal.getEventBroker().distributeEvent(new DefaultActionEvent("on" + StringUtils.upperCaseFirstLetter(params.getParameter("action")), actionParameters), "portal.events.actions");
				} else {
					logger.error("Could not handle action: position {" + params.getParameter("position") + "} not found in page {" + params.getParameter("portalpage") + "}");
				}
			} catch (NoEventsAllowedException e) {
				logger.error("Error while triggering event {portal.events.onAction} for action {" + params.getParameter("action") + "}", e);
			}
		} else if (PAGESETTER_ACTION.equals(handlerId)) {
			String pageId = params.getParameter(PAGESETTER_PAGE);

			// The page id is passed to the portal exactly as received, including when the
			// parameter is absent.
			portal.setPortalPage(pageId);
		}
	}

	/**
	 * Serialize this object to a XML string. This includes the pages and the parameters section
	 * @return XML marshalled version of this object
	 * @throws JAXBException 
	 */
	public String marshall() throws JAXBException {
		StringWriter writer = new StringWriter();
		// Only pages and parameters are written, wrapped in a PagesSection.
		ObjectFactory objectFactory = new ObjectFactory();
		PagesSection section = objectFactory.createPagesSection();
		section.setPages(getPages());
		section.setParameters(getParameters());
		JAXBHelper.marshall("com.elbedor.portalnode.portalpages", section, writer);
		return writer.toString();
	}

	/**
	 * This class represents a map containing all visible pages by name. This map is immutable and allows only read access to the pages.
	 * The pages are checked on verification of the expression/rule.
	 */
	public class PortalPagesMap extends AbstractMap implements Resolvable {
		/**
		 * Configuration of the pages (static or user settings)
		 */
		private PortalPagesConfiguration configuration;

		/**
		 * Flag to decide, whether the map shall contain objects that are renderable.
		 */
		private boolean returnRenderable;

		/**
		 * Flag to decide whether to include hidden pages
		 */
		private boolean includeHidden;

		/**
		 * Set of entries (PortalPagesMapEntry objects)
		 */
		private Set entrySet;

		/**
		 * Create new instance for given configuration
		 * @param configuration configuration of the pages (static or user settings)
		 * @param returnRenderable true to return objects that are renderable, false to return exactly the portal page instance
		 */
		public PortalPagesMap(PortalPagesConfiguration configuration, boolean includeHidden, boolean returnRenderable) {
			this.configuration = configuration;
			this.returnRenderable = returnRenderable;
			this.includeHidden = includeHidden;

			// create the entry set
			entrySet = new LinkedHashSet();
			// Keys are fixed here in configuration order. Unless includeHidden is set, only pages
			// from getPageVerified are used.
			if (configuration.isSetPages()) {
                JAXBpageType[] pages = null;

                if (includeHidden) {
                    pages = configuration.getPages().getPage();
                } else {
                    pages = configuration.getPageVerified();
                }
				for (int i = 0; i < pages.length; i++) {
					entrySet.add(new PortalPagesMapEntry(pages[i].getId()));
				}
			}
			// The set is unmodifiable, so put from AbstractMap and removal through the entry
			// iterator both throw UnsupportedOperationException.
			entrySet = Collections.unmodifiableSet(entrySet);
		}

		/**
		 * Get the set of entries (PortalPagesMapEntry objects)
		 * @return portal page entries
		 */
		public Set entrySet() {
			return entrySet;
		}

		/**
		 * This map is accessible using template expressions
		 */
		public boolean canResolve() {
			return true;
		}

		/**
		 * Get the map value for the given key (get portal page object by its name)
		 */
		public Object get(String key) {
			// The cast is required: without it the call resolves to this overload and recurses
			// forever. AbstractMap.get scans entries, so lookups are linear in the number of
			// pages.
			return get((Object) key);
		}

		/**
		 * Get the map value for the given property/key (get portal page object by its name)
		 */
		public Object getProperty(String key) {
			// The cast picks AbstractMap.get(Object), not get(String).
			return get((Object) key);
		}

		/**
		 * An entry for this map.
		 */
		public class PortalPagesMapEntry implements Map.Entry {

			/**
			 * Portal Page ID
			 */
			protected String pageId;

			/**
			 * Portal Page object this entry contains (may be pointing to the actual object in the user pages or a copy from the static
			 * configuration)
			 */
			protected Object pageObject;

			/**
			 * Create an instance for the page with given id
			 * @param pageId page id
			 */
			public PortalPagesMapEntry(String pageId) {
				this.pageId = pageId;
			}

			/**
			 * Get the entry key (portal page name)
			 */
			public Object getKey() {
				return pageId;
			}

			/**
			 * Get the entry value (portal page object, maybe renderable)
			 */
			public Object getValue() {
				// The value is resolved on first access and cached in the entry, so later changes
				// to the user pages are not seen.
				if (pageObject == null) {
					// get the page object from the user pages
					PortalPage portalPage = getPortalPage(pageId, configuration);
					if (portalPage == null && includeHidden) {
						portalPage = configuration.getPortalPage(pageId, includeHidden);
					}

					if (returnRenderable) {
						// when instructed to return renderable objects, create and return one
						pageObject = new RenderablePortalPage(Portal.getCurrentPortal(), portalPage, null, null);
					} else {
						pageObject = portalPage;
					}
				}
				return pageObject;
			}

			/**
			 * Set the entry value is not allowed (throws UnsupportedOperationException)
			 */
			public Object setValue(Object value) {
				throw new UnsupportedOperationException();
			}
		}
	}
}
