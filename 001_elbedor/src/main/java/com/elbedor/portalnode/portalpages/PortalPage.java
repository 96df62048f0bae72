package com.elbedor.portalnode.portalpages;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.exception.ParserException;
import com.elbedor.api.lib.expressionparser.Expression;
import com.elbedor.api.lib.expressionparser.ExpressionEvaluator;
import com.elbedor.api.lib.expressionparser.ExpressionParser;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.resolving.Changeable;
import com.elbedor.api.lib.resolving.PropertyResolver;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.portlet.ElbedorPortlet;
import com.elbedor.api.portalnode.templateengine.TemplateProcessor;
import com.elbedor.lib.base.MapResolver;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.portal.ElbedorPortletURL;
import com.elbedor.portalnode.portal.Portal;
import com.elbedor.portalnode.portalpages.impl.JAXBpageTypeImpl;
import com.elbedor.portalnode.portalpages.impl.JAXBpositionsTypeImpl;
import com.elbedor.portalnode.portalpages.impl.JAXBpropertiesTypeImpl;
import com.elbedor.portalnode.portalpages.impl.JAXBpropertyTypeImpl;
import com.elbedor.portalnode.templateengine.PortalTemplateProcessor;
import com.elbedor.portalnode.templateengine.TemplateManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This object is a single portal page, that is built like a normal portlet but
 * has additional methods and properties to switch to this page
 */
public class PortalPage extends JAXBpageTypeImpl implements Resolvable, Changeable {

	/**
	 * Logger
	 */
	private static NodeLogger logger = NodeLogger.getNodeLogger(PortalPage.class);

	/**
	 * Instance of the property changer (pointer to this page)
	 */
	protected Changeable propertyChanger = new PropertyChanger();

	/**
	 * Parsed expression (when set)
	 */
	protected Expression expression;

	/**
	 * Default constructor for external use
	 */
	public PortalPage() {
	}

	/**
	 * Create new portal page instance as copy of the given page
	 * @param page page to copy
	 */
	@SuppressWarnings("unchecked")
	public PortalPage(PortalPage page) {
		this();

		// copy & set the id
		setId(page.getId());

		// copy the positions
		setPositions(new JAXBpositionsTypeImpl());
		// The copy always gets its own positions object, even when the source has none, so setting
		// positions on the copy never changes the source page.
		if (page.isSetPositions()) {
			JAXBpositionType[] position = page.getPositions().getPosition();
			JAXBpositionType[] newPosition = new JAXBpositionType[position.length];

			for (int i = 0; i < position.length; i++) {
				// Each position is copied with this page as its new owner. The cast requires every
				// source position to be a PortletPosition.
				newPosition[i] = new PortletPosition((PortletPosition) position[i], this);
			}
			getPositions().setPosition(newPosition);
		}

		// copy the properties
		setProperties(new JAXBpropertiesTypeImpl());
		if (page.isSetProperties()) {
			JAXBpropertyType[] property = page.getProperties().getProperty();
			JAXBpropertyType[] newProperty = new JAXBpropertyType[property.length];

			for (int i = 0; i < property.length; i++) {
				// Properties are rebuilt from id and value, so the property setter on the copy
				// leaves the source page's property array unchanged.
				newProperty[i] = new JAXBpropertyTypeImpl();
				newProperty[i].setId(property[i].getId());
				newProperty[i].setValue(property[i].getValue());
			}

			getProperties().setProperty(newProperty);
		}

		// copy the rule
		if (page.isSetRule()) {
			// Only the rule string is taken over. The cached parsed expression is not copied and
			// is parsed again on first use.
			setRule(page.getRule());
		}
	}

	/**
	 * "Merge" this page object with the given page as configured in the static configuration
	 * @param page page as configured in the static configuration
	 * @param doPortletExistanceTest flag to check, whether all portlets should be checked on existance
	 */
	@SuppressWarnings("unchecked")
	public void mergeWith(PortalPage page, boolean doPortletExistanceTest) {
		// first do a merge on the positions
		if (page.isSetPositions()) {
			// Only positions are merged, while properties and rule stay as stored. The given page
			// decides which positions exist and their order. Stored positions are kept by id,
			// missing ones are copied from it, and stored ones it lacks are dropped. Example:
			// stored A,C and given A,B give A (stored) and B (copy).
			JAXBpositionType[] positions = page.getPositions().getPosition();
			List mergedPositions = new Vector();

			for (int i = 0; i < positions.length; i++) {
				PortletPosition storedPosition = getPosition(positions[i].getId());

				if (storedPosition != null) {
					mergedPositions.add(storedPosition);
				} else {
					mergedPositions.add(new PortletPosition((PortletPosition) positions[i], this));
				}
			}

			if (!isSetPositions()) {
				setPositions(new JAXBpositionsTypeImpl());
			}
			getPositions().setPosition((JAXBpositionType[]) mergedPositions.toArray(new JAXBpositionType[mergedPositions.size()]));
		} else {
			// If the given page has no positions, this page ends up with none either.
			setPositions(null);
		}
	}

	/**
	 * Render the portal page into the query result
	 * @param request request object
	 * @param response response object
	 * @param templateManager template manager
	 * @param portal portal variant
	 * @param buffer buffer to write into
	 */
	public void render(HttpServletRequest request, HttpServletResponse response, TemplateManager templateManager, Portal portal, StringBuffer buffer) {
		// The processor is borrowed and handed back in the finally block, also when rendering
		// fails.
		PortalTemplateProcessor processor = (PortalTemplateProcessor) templateManager.getTemplateProcessor((ElbedorPortlet) null, null);

		// On any exception the error is only logged: nothing is appended and the content type is
		// not set.
		try {
			processor.put("page", new RenderablePortalPage(portal, this, request, response));
			buffer.append(processor.getOutput(new TemplateProcessor.SpecificationItem[] {processor.getSpecificationItem("type", "portalpage")},
					new TemplateProcessor.SpecificationItem[] {processor.getSpecificationItem("portalpage", getId())}, portal));

			response.setContentType("text/html");
		} catch (Exception ex) {
			NodeLogger.getLogger(getClass()).error("error while rendering portal page {" + getId() + "}", ex);
			return;
		} finally {
			if (processor != null) {
				templateManager.returnTemplateProcessor(processor);
			}
		}
	}

	/**
	 * Get the position with the given id
	 * @param id position id
	 * @return position or null if not found
	 */
	public PortletPosition getPosition(String id) {
		if (!isSetPositions()) {
			return null;
		}

		JAXBpositionType[] positions = getPositions().getPosition();

		for (int i = 0; i < positions.length; i++) {
			// The first position with an equal id wins, and a null id argument never matches.
			if (positions[i].getId().equals(id)) {
				return (PortletPosition) positions[i];
			}
		}
		return null;
	}

	/**
	 * Get the url to switch to this page
	 * @return url to switch to this page
	 */
	public String getSwitchUrl() {
		// The "portalpage" and "page" strings match the PAGESETTER_ACTION and PAGESETTER_PAGE
		// constants that PortalPagesUserSetting.handlePortalAction reads to switch the page.
		ElbedorPortletURL url = new ElbedorPortletURL(3, "portalpage", "", "");

		url.setParameter("page", getId());
		return url.toString();
	}

	/**
	 * Get the url to render this page separate (without any frameset)
	 * @return url to render this page separate
	 */
	public String getRenderUrl() {
		ElbedorPortletURL url = new ElbedorPortletURL(getId());

		return url.toString();
	}

	/**
	 * Portal pages can always be resolved
	 */
	public boolean canResolve() {
		return true;		
	}

	/**
	 * Get the information on this page (uses the {@link PropertyChanger} instance to provide information)
	 */
	public Object get(String key) {
		if ("id".equals(key)) {
			return getId();
		} else if ("positions".equals(key)) {
			// A new map is built on every call. If position ids repeat, the last position with
			// that id is kept.
			Map posMap = new HashMap();

			if (isSetPositions()) {
				JAXBpositionsType positions = getPositions();
				JAXBpositionType[] posArray = positions.getPosition();

				for (int i = 0; i < posArray.length; i++) {
					posMap.put(posArray[i].getId(), posArray[i]);
				}
			}
			return new MapResolver(posMap);
		} else if ("properties".equals(key)) {
			// This returns the changer, so templates can also write page properties through this
			// key.
			return propertyChanger;
		} else if ("verify".equals(key)) {
			// The rule is evaluated on every lookup, with an evaluator for the current portal.
			return new Boolean(verify());
		} else if ("switchUrl".equals(key)) {
			return getSwitchUrl();
		} else if ("renderUrl".equals(key)) {
			return getRenderUrl();
		} else {
			// Unknown keys resolve to null instead of failing.
			return null;
		}
	}

	/**
	 * Get the information on this page (uses the {@link PropertyChanger} instance to provide information)
	 */
	public Object getProperty(String key) {
		return get(key);
	}

	/**
	 * String version from the PortalPage object is the ID
	 * @return ID
	 */
	public String toString() {
		return getId();
	}

	/**
	 * Implementation of a Changeable to access the properties of a portal page
	 */
	public class PropertyChanger implements Changeable {

		/**
		 * Set a property of the page (uses instance of the outer object)
		 */
		@SuppressWarnings("unchecked")
		public boolean setProperty(String name, Object value) throws InsufficientPrivilegesException {
			// A null or empty name changes nothing and returns false.
			if (StringUtils.isEmpty(name)) {
				return false;
			}

			if (!isSetProperties()) {
				setProperties(new JAXBpropertiesTypeImpl());
			}

			// A mutable copy is needed because the Arrays.asList view cannot remove elements.
			List properties = new Vector(Arrays.asList(getProperties().getProperty()));
			Iterator iterator = properties.iterator();

			// first remove all old property values
			while (iterator.hasNext()) {
				JAXBpropertyType prop = (JAXBpropertyType) iterator.next();

				if (prop.getId().equals(name)) {
					iterator.remove();
				}
			}

			// then add the values
			Collection values = ObjectTransformer.getCollection(value, null);

			// Old values are removed before new ones are appended, so setting replaces rather than
			// adds. When getCollection yields null, the property is only removed. Example: [a=1,
			// b=2] set with a=[3,4] gives [b=2, a=3, a=4], with the replaced values moved to the
			// end.
			if (values != null) {
				iterator = values.iterator();
				while (iterator.hasNext()) {
					Object o = iterator.next();
					JAXBpropertyType newProp = new JAXBpropertyTypeImpl();

					newProp.setId(name);
					newProp.setValue(ObjectTransformer.getString(o, null));
					properties.add(newProp);
				}
			}

			getProperties().setProperty((JAXBpropertyType[]) properties.toArray(new JAXBpropertyType[properties.size()]));

			return true;
		}

		/**
		 * Property changer can resolve
		 * @return always true
		 */
		public boolean canResolve() {
			return true;
		}

		/**
		 * Get a property of the page (uses instance of the outer object)
		 */
		public Object get(String key) {
			if (!isSetProperties()) {
				return null;
			}

			List values = new Vector();
            JAXBpropertyType[] properties = getProperties().getProperty();

			for (int i = 0; i < properties.length; i++) {
				if (properties[i].getId().equals(key)) {
					values.add(properties[i].getValue());
				}
			}

			// No match gives null, one gives the plain value, and several give a List in stored
			// order, so callers must handle both shapes.
			if (values.size() == 0) {
				return null;
			} else if (values.size() == 1) {
				return values.get(0);
			} else {
				return values;
			}
		}

		/**
		 * Get a property of the page (uses instance of the outer object)
		 */
		public Object getProperty(String key) {
			return get(key);
		}
	}

	/**
	 * Check page expression using the current portal instance as evaluator base object
	 * @return true if the page can be viewed
	 */
	public boolean verify() {
		return verify(null);
	}

	/**
	 * Get an expression evaluator base on which properties in the portal scope can be accessed
	 * @return expression evaluator base
	 */
	public static ExpressionEvaluator getExpressionEvaluator() {
		ExpressionEvaluator evaluator = new ExpressionEvaluator();
        
		try {
			// Rules reach the current portal under the name "portal". If binding fails, the
			// evaluator is still returned without it.
			evaluator.setProperty("portal", new PropertyResolver(Portal.getCurrentPortal()));
		} catch (Exception e) {
			logger.error("Error while adding portal property resolver to evaluator.", e);
		}

		return evaluator;
	}

	/**
	 * Check page expression using the given object as evaluator base object
	 * @param evaluator optional expression evaluator to be used when the rule is a expression object
	 * @return true if the page can be viewed
	 */
	public boolean verify(ExpressionEvaluator evaluator) {
		// Without an evaluator, a new one bound to the current portal is created on each call.
		if (evaluator == null) {
			evaluator = getExpressionEvaluator();
		}

		Expression expression = getParsedExpression();

		// A page with no rule, or with a rule that fails to parse, counts as visible.
		if (expression == null) {
			return true;
		}

		try {
			return evaluator.match(expression);
		} catch (ExpressionParserException e) {
			logger.error("Error while evaluating expression for page {" + getId() + "}", e);
			// An evaluation error hides the page.
			return false;
		}
	}

	/**
	 * Parse the rule/expression (if possible) and return the parsed expression. If parsing fails, log with "fatal" and return null
	 * @return parsed expression or null if no expression present or on parse errors
	 */
	public Expression getParsedExpression() {
		// The first successful parse is cached per instance, and later calls ignore the rule
		// string.
		if (expression != null) {
			return expression;
		}

		String rule = getRule();
 
		if (rule == null) {
			return null;
		}

		try {
			expression = ExpressionParser.getInstance().parse(rule);
		} catch (ParserException e) {
			// A failed parse is not cached, so the rule is parsed and logged again on every call.
			logger.fatal("Error while parsing portal page rule {" + rule + "} for page {" + getId() + "}", e);
			return null;
		}
		return expression;
	}

	/**
	 * Reset the portal page
	 */
	public void reset() {
		logger.info("resetting .. portal page {" + getId() + "}");
		Portal.getCurrentPortal().resetPortalPage(getId());
	}

	/**
	 * Possible operations are:
	 * reset
	 */
	public boolean setProperty(String name, Object value) throws InsufficientPrivilegesException {
		// Only "reset" has an effect, and the result is always false, also after a reset.
		if ("reset".equals(name)) {
			reset();
		}
		return false;
	}

	/**
	 * Get this portal pages positions map
	 * @return portal pages positions map
	 */
	public Map getPositionsMap() {
		Map positionsMap = new HashMap();

		if (isSetPositions()) {
			JAXBpositionsType positions = getPositions();
			JAXBpositionType[] positionArray = positions.getPosition();

			for (int i = 0; i < positionArray.length; i++) {
				// Values are lists of portlet ids in position order. A position without portlets
				// maps to an empty list.
				PortletPosition position = (PortletPosition) positionArray[i];
				List currentPortlets = new Vector();

				if (position.isSetPortlets()) {
					JAXBportletsType portlets = position.getPortlets();
					JAXBportletType[] portletArray = portlets.getPortlet();

					for (int j = 0; j < portletArray.length; j++) {
						PortletInPosition portletInPosition = (PortletInPosition) portletArray[j];

						currentPortlets.add(portletInPosition.getId());
					}
				}
				positionsMap.put(position.getId(), currentPortlets);
			}
		}
		return positionsMap;
	}

	/**
	 * Get the positions hint map, that saves the differencies between the given map and this pages positions.
	 * The portalpage post processors can use this difference, to only reload portlets, that actually changed
	 * @param oldPositionsMap old map of the portal page positions map (previously returned by {@link #getPositionsMap()})
	 * @return difference hint map
	 */
	public Map getPositionsDiff(Map oldPositionsMap, Collection reloadPortlets) {
		// Only positions present now get an entry, so positions found only in the old map are not
		// reported.
		Map diff = new HashMap();

		if (oldPositionsMap == null) {
			oldPositionsMap = Collections.EMPTY_MAP;
		}

		Map currentPositionsMap = getPositionsMap();
		Iterator iterator = currentPositionsMap.entrySet().iterator();

		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			List oldPortlets = (List) oldPositionsMap.get(entry.getKey());
			// A position missing from the old map counts as empty before, so all its portlets are
			// reported.
			if (oldPortlets == null) {
				oldPortlets = Collections.EMPTY_LIST;
			}
			List currentPortlets = (List) entry.getValue();
			List posDiff = new Vector();

			if (oldPortlets != null && currentPortlets != null) {
				int currentSize = currentPortlets.size();
				int oldSize = oldPortlets.size();

				// Slots are compared by index. New or changed slots are always reported. Unchanged
				// slots are reported only when reloadPortlets is null or contains the id.
				for (int i = 0; i < currentSize; i++) {
					if (i >= oldSize) {
						// found a new portlet in the current portlets at a position, that did not exist in the old portlets
						posDiff.add(new PortletInIndex(i, (String) currentPortlets.get(i)));
					} else if (!currentPortlets.get(i).equals(oldPortlets.get(i))) {
						// found a new portlet instead of the old one
						posDiff.add(new PortletInIndex(i, (String) currentPortlets.get(i)));
					} else if ((reloadPortlets != null) && (!reloadPortlets.contains(currentPortlets.get(i)))) {
						// ignore portlets that should not be reloaded
						continue;
					} else {
						// found equal portlets, add to hint
						posDiff.add(new PortletInIndex(i, (String) currentPortlets.get(i)));
					}
				}

				// Every removed trailing slot adds an empty id at index currentSize, not at its
				// own index. Example: old [a,b,c,d] and current [a] with reloadPortlets null give
				// (0,a), (1,""), (1,""), (1,"").
				for (int i = currentSize; i < oldSize; i++) {
					// found a portlet that was removed
					posDiff.add(new PortletInIndex(currentSize, ""));
				}
			}

			diff.put(entry.getKey(), posDiff);
		}

		return diff;
	}

	/**
	 * Internal storage class for a portlet index in the differencies between two portlet positions
	 */
	public static class PortletInIndex {

		/**
		 * Index of the portlet in the position (zero-based)
		 */
		protected int index;

		/**
		 * Portlet Id
		 */
		protected String portletId;

		/**
		 * Create an instance
		 * @param index index of the portlet in the position
		 * @param portletId portlet ID
		 */
		public PortletInIndex(int index, String portletId) {
			this.index = index;
			this.portletId = portletId;
		}

		/**
		 * Get the portlets index in the position
		 * @return portlets index in position
		 */
		public int getIndex() {
			return index;
		}

		/**
		 * Get the portlets ID
		 * @return portlets ID
		 */
		public String getPortletId() {
			return portletId;
		}
	}
}
