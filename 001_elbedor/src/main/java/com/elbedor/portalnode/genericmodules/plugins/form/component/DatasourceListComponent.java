/*
 * Shows the objects of a datasource as a form list that can be sorted, paged and selected, and
 * reports the selected objects as the component's result. Each render calls reloadItems, which
 * builds the column headers and a filter from the rule and the filter rule, and fetches either one
 * page or the whole result; fillItems and createProperties then turn each object into a row of
 * column values and action links. All per-user state is kept in PortletRequestContext properties
 * whose names come from initSessionPropertyNames: a DSListSettings copy cloned from
 * defaultSettings, the selected ids, the datasource, the filter label, the filter object and the
 * rule data. Clicks come back through onFormAction, which dispatches the link, advanced-search,
 * paging and sort commands. onLoadFinished applies the submitted checkbox selection and page size.
 * defaultSettings has to be set through setDefaultValue or initSettings, which also call
 * initComponent, before anything that reads it runs.
 */
package com.elbedor.portalnode.genericmodules.plugins.form.component;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.datasource.DatasourceException;
import com.elbedor.api.lib.datasource.DatasourceNotAvailableException;
import com.elbedor.api.lib.datasource.ResolvableDatasource;
import com.elbedor.api.lib.datasource.VersioningDatasource;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.exception.ParserException;
import com.elbedor.api.lib.exception.UnknownPropertyException;
import com.elbedor.api.lib.expressionparser.Expression;
import com.elbedor.api.lib.expressionparser.ExpressionEvaluator;
import com.elbedor.api.lib.expressionparser.ExpressionParser;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter;
import com.elbedor.api.lib.i18n.I18nString;
import com.elbedor.api.lib.resolving.PropertyResolver;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.event.ActionEvent;
import com.elbedor.lib.base.MapResolver;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.portalnode.genericmodules.object.actions.PluggableActionContextProvider;
import com.elbedor.portalnode.genericmodules.object.actions.PortalPluggableActionContext;
import com.elbedor.portalnode.genericmodules.object.generator.ActionSequenceInvoker;
import com.elbedor.portalnode.genericmodules.object.generator.LinkListGenerator;
import com.elbedor.portalnode.genericmodules.object.jaxb.Column;
import com.elbedor.portalnode.genericmodules.object.jaxb.Link;
import com.elbedor.portalnode.genericmodules.object.jaxb.LinkList;
import com.elbedor.portalnode.genericmodules.plugins.form.Form;
import com.elbedor.portalnode.genericmodules.plugins.form.FormActionListener;
import com.elbedor.portalnode.genericmodules.plugins.form.IllegalComponentIdException;
import com.elbedor.portalnode.genericmodules.plugins.form.RenderStyle;
import com.elbedor.portalnode.genericmodules.plugins.form.button.Button;
import com.elbedor.portalnode.genericmodules.plugins.form.button.DefaultButton;
import com.elbedor.portalnode.genericmodules.plugins.form.component.datasourcelist.DSListSettings;
import com.elbedor.portalnode.genericmodules.plugins.form.component.datasourcelist.PagesizeSelectComponent;
import com.elbedor.portalnode.genericmodules.plugins.form.component.datasourcelist.QuickSearchComponent;
import com.elbedor.portalnode.genericmodules.plugins.form.component.datasourcelist.SortOrder;
import com.elbedor.portalnode.genericmodules.plugins.form.component.datasourcelist.listener.SearchActionListener;
import com.elbedor.portalnode.genericmodules.plugins.form.prefixer.Prefixer;
import com.elbedor.portalnode.genericmodules.plugins.form.render.FormRenderData;
import com.elbedor.portalnode.genericmodules.plugins.form.settings.FormBoolSettings;
import com.elbedor.portalnode.portal.event.ActionListener;
import com.elbedor.portalnode.portal.event.DefaultActionEvent;
import com.elbedor.portalnode.portlet.PortletRequestContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.PortletURL;

/**
 * Combines the collection component base with a result value (the selected objects) and a form
 * action listener that handles the commands embedded in the list's action URLs.
 */
public class DatasourceListComponent extends CollectionComponent implements ResultComponentInterface, FormActionListener {
	
	/**
	 * Name under which getRenderData creates this component's render data.
	 */
	private final static String RENDERDATA_OBJECTNAME = "list";

	/**
	 * Link parameter keys written by createProperties and read back by handleLinkEvent: column id,
	 * row index, object id and current page.
	 */
	private final static String EVENT_COLUMN = "col";

	private final static String EVENT_COLUMNID = "cid";

	private final static String EVENT_OBJECTID = "oid";

	private final static String EVENT_PAGING_PAGE = "p";

	private final static String EVENT_VALUE = "value";

	/**
	 * Parameter that carries an explicit sort direction on sort links; its value is turned into a
	 * number by convertSortorder.
	 */
	public final static String EVENT_VALUE_SORTORDER = "sortorder";

	public final static String SORTORDER_ASC_STRING = "ASC";

	public final static String SORTORDER_DESC_STRING = "DESC";

	protected final static int BUFFER_SIZE = 4096;

	/**
	 * Event triggered when a row link is clicked; its data map holds the row object under
	 * "object", plus the active link under "linkobject" and/or the column's action container.
	 */
	public final static  String EVENT_LINKSELECT = "onLinkSelect";
	
	public final static  String EVENT_LINKSELECT_OBJECT = "object";
	
	public final static  String EVENT_LINKSELECT_ACTIONCONTAINER = "actioncontainer";
	
	/**
	 * Event triggered by the advanced search link; its map carries the configured link under
	 * "linkobject".
	 */
	public final static  String EVENT_ADVANCEDSEARCH = "onAdvancedSearch";
	
	public final static  String EVENT_ADVANCEDSEARCH_LINKOBJECT = "linkobject";
	
	public final static  String EVENT_LINKSELECT_LINKOBJECT = "linkobject";

	/**
	 * Action commands placed in URLs by prefix.getActionUrl and matched in onFormAction.
	 */
	private static final String ACTION_LINK = "s";
	
	private static final String ACTION_ADVANCEDSEARCH = "as";
	
	private static final String ACTION_PAGING = "pg";

	private static final String ACTION_SORT = "st";

	private static final int DEFAULT_SORTSIZE = 1;
	
	private QuickSearchComponent quickSearchComponent;
	
	private ButtonComponent toggleSelectionBtns;
	
	private SelectComponent pagingSelectComponent;
	
	private PagesizeSelectComponent pagesizeSelectComponent;
	
	/**
	 * Names of the customizable request-context properties, all set by initSessionPropertyNames
	 * before any of them is read.
	 */
	private String sessionSelectedItemsName;
	
	/**
	 * Template for the per-session settings: getSettings clones it when no settings are stored,
	 * and initComponent and several datasource lookups read it directly, so it must be set first.
	 */
	private DSListSettings defaultSettings;
	
	private String sessionSavedSettingsName;
	
	private String sessionFilterLabelName;
	
	/**
	 * Label from initFilterLabel; getFilterLabel uses it as the fallback when no label is stored.
	 */
	private I18nString filterLabel;

	private String sessionDatasourceName;
	
	private String sessionFilterObjectName;
	
	private PluggableActionContextProvider pluggableActionContextProvider;
	
	private String sessionStickySelectionName;
	
	/**
	 * Sticky selection given at init time; a value stored through setStickySelection takes
	 * precedence in isStickySelection.
	 */
	private FormBoolSettings stickySelection = FormBoolSettings.FALSE;

	/**
	 * The filter resolver in createFilter calls this for every name other than "this" and "data",
	 * so it needs to be set before such a filter resolves other names.
	 */
	private ExpressionEvaluator expressionEvaluator;
	
	private String sessionRuleDataName;
	
	public DatasourceListComponent() {
	}

	public DatasourceListComponent(String id) {
		super(id);
	}

	/**
	 * Initialize the names for the sessionproperties that this object uses.
	 */
	protected void initSessionPropertyNames() {
		// Base names come first, then each property name is derived from its key through
		// getSessionPropertyName.
		super.initSessionPropertyNames();
		sessionFilterLabelName = getSessionPropertyName("filterLabel");
		sessionSelectedItemsName = getSessionPropertyName("selectedItems");
		sessionDatasourceName = getSessionPropertyName("datasource");
		sessionStickySelectionName = getSessionPropertyName("stickySelection");

		String newSessionSavedSettingsName = getSessionPropertyName("savedSettings");
		// A changed name resets the stored settings, so getSettings clones defaultSettings afresh
		// instead of reading settings left under another name.
		boolean savedSettingsChanged = !StringUtils.isEqual(newSessionSavedSettingsName, sessionSavedSettingsName);
		sessionSavedSettingsName = newSessionSavedSettingsName;
		sessionFilterObjectName = getSessionPropertyName("filterObject");
		sessionRuleDataName = getSessionPropertyName("ruleData");
		// possibly clear sessionSavedSettings if name has changed
		if (savedSettingsChanged) {
			PortletRequestContext.setCustomizableProperty(sessionSavedSettingsName, null, null);
		}
	}
	
	/**
	 * Passes the class name on to the quick search component, which initComponent otherwise only
	 * sets once from the class name at that time.
	 */
	public void setClassName(String className) {
		super.setClassName(className);
		if (quickSearchComponent != null) {
			quickSearchComponent.setClassName(className);
		}
	}
	
	/**
	 * Builds at most one Sorting from the saved settings and returns null when the sort key is 0
	 * or no sort attribute is set. Example: sort key 2 with sortBy "name" gives a single Sorting
	 * on "name" with direction 2, which convertSortorder produces for "DESC".
	 */
	protected Datasource.Sorting[] getSorting() {
		DSListSettings savedSettings = getSettings();
		int sort = savedSettings.getSortOrderKey();
		String sortby = savedSettings.getSortBy();
		Datasource.Sorting[] sorting = null;
		if (sort != 0 && !StringUtils.isEmpty(sortby)) {
			sorting = new Datasource.Sorting[] {
				new Datasource.Sorting(
					sortby,
					sort
				)
			};
		}
		return sorting;
	}

	/**
	 * Returns the list of selected object ids (strings of the id attribute). When none is stored,
	 * an empty list is created and stored. fillItems, setSelection and the select buttons change
	 * the returned list in place without storing it again.
	 */
	protected List getSelectedItems() {
		List selectedItems = (List) PortletRequestContext.getCustomizableObject(sessionSelectedItemsName, null, List.class);
		if (selectedItems == null) {
			selectedItems = new ArrayList();
			PortletRequestContext.setCustomizableProperty(sessionSelectedItemsName, null, selectedItems);
		}
		return selectedItems;
	}
	
	/**
	 * Drops the stored settings, so the next getSettings call clones defaultSettings again and
	 * paging, sorting, filter rule and items start over.
	 */
	public void clear() {
		PortletRequestContext.setCustomizableProperty(sessionSavedSettingsName, null, null);
	}
	
	/**
	 * Case-insensitive: "asc" gives 1 and "Desc" gives 2; anything else, null included, gives -1,
	 * which handleSortEvent treats as "toggle the current order".
	 */
	public int convertSortorder(String sortorder) {
		if (SORTORDER_ASC_STRING.equalsIgnoreCase(sortorder)) {
			return 1;
		} else if (SORTORDER_DESC_STRING.equalsIgnoreCase(sortorder)) {
			return 2;
		}
		return -1;
	}
	
	protected void reloadItems(RenderStyle style, Prefixer prefix) {
		// Prefers the datasource stored for the session; otherwise it is looked up by the name in
		// defaultSettings, and only a ResolvableDatasource found this way is stored back.
		Datasource ds = null;
		if (getDatasource() == null) {
			ds = getDatasource(style, defaultSettings.getDatasource());
			if (ds instanceof ResolvableDatasource) {
				setDatasource(ds);
			}
		} else {
			ds = getDatasource();
		}
		// Without a datasource the method logs and returns, so the items and headers from the
		// previous load stay in the settings.
		if (ds == null) {
			if (defaultSettings.isSetDatasource()) {
				logger.error("Cannot load objects, datasource {"+defaultSettings.getDatasource()+"} not found.");
			} else {
				logger.error("Cannot load objects, default datasource of portlet not found.");
			}
			return;
		}

		// Only makes sure the columns map exists; reloadItems then puts every visible column under
		// its id so that handleLinkEvent can find the clicked column.
		clearSettingColumns();
		// Headers are rebuilt on each load into a fresh vector that is stored in the settings
		// before it is filled.
		Vector headers = clearHeaders();
		DSListSettings savedSettings = getSettings();
		List colList = savedSettings.getColumns().getColumn();
		Iterator colIt = colList.iterator();
		Vector attrscol = new Vector();
		SortOrder sortOrder = savedSettings.getSortOrderObject();
		
		while (colIt.hasNext()) {
			Column curCol = (Column) colIt.next();
			// Hidden columns get no header, no fetched attribute and no columns map entry;
			// createProperties skips the same columns, so row values line up with the headers.
			if (!isColumnVisible(curCol)) {
				continue;
			}
			DSListSettings.HeaderItem header = savedSettings.createHeader(curCol);
			header.setName(i18n(curCol.getLabel()));
			// Sortability combines the list-wide flag, the column label and the column's own flag,
			// when that is set.
			if (SortOrder.isSortable(savedSettings.isSortable(), curCol.getLabel(), curCol.isSetSortable(),
					curCol.isSortable())) {
				// The sort key is the column's property, or its id when no property is set, with
				// any foreign property appended after a dot. Example: property "author" with
				// foreign property "name" sorts by "author.name".
				String attributeId = curCol.isSetProperty() ? curCol.getProperty() : curCol.getId();
				String sortColumn = curCol.isSetForeignProperty() ? attributeId + "."
						+ curCol.getForeignProperty() : attributeId;
				// Three URLs per sortable column: the plain one carries no direction, so
				// handleSortEvent toggles; the other two force ASC or DESC through
				// EVENT_VALUE_SORTORDER.
				PortletURL sortlink = prefix.getActionUrl(ACTION_SORT, this, sortColumn);
				PortletURL sortlinkAsc = prefix.getActionUrl(ACTION_SORT, this, sortColumn);
				sortlinkAsc.setParameter(prefix.getParameterName(EVENT_VALUE_SORTORDER), SORTORDER_ASC_STRING);
				PortletURL sortlinkDesc = prefix.getActionUrl(ACTION_SORT, this, sortColumn);
				sortlinkDesc.setParameter(prefix.getParameterName(EVENT_VALUE_SORTORDER), SORTORDER_DESC_STRING);
				header.setSortlink(sortlink);
				header.setSortlinkAsc(sortlinkAsc);
				header.setSortlinkDesc(sortlinkDesc);
				header.setSortorder(sortOrder.getSortOrderString(sortColumn));
			}
			headers.add(header);
			// Only columns with an explicit property add to the attribute list; columns keyed by
			// id alone still get their value through getProperty in createProperties.
			if (curCol.isSetProperty()) {
				attrscol.add(curCol.getProperty());
			}
			savedSettings.columns.put(curCol.getId(), curCol);
		}
		String[] attributes = (String[]) attrscol.toArray(new String[attrscol.size()]);
		try {
			// Any failure, including a rule that does not parse in createFilter, is logged, and
			// the items from the previous load stay in the settings.
			reloadItemsWithRule(ds, createFilter(ds), attributes, prefix);
		} catch (Exception e) {
			logger.error("Error while loading items", e);
		}
	}

	private void reloadItemsWithRule(Datasource ds, DatasourceFilter filter, String[] attributes, Prefixer prefix) {
		if (ds == null) {
			logger.error("Error while reloading items in DatasourceListComponent: Datasource is null. Missing Datasource Definition ?");
			return;
		}
		// Versioning datasources get their version timestamp set to -1 before every load.
		if (ds instanceof VersioningDatasource) {
			((VersioningDatasource) ds).setVersionTimestamp(-1);
		}
		DSListSettings savedSettings = getSettings();

		try {
			Collection rs = null;
			// Paging is used only when it is configured with a size above 0; a size of 0, the
			// "All" entry of the page size select, fetches the whole result and takes the count
			// from its size.
			if (savedSettings.isSetPaging() && savedSettings.getPaging().getSize().intValue() > 0) {
				rs = fetchRecordSetWithPaging(ds, filter, attributes, prefix);
			} else {
				rs = ds.getResult(filter, attributes, 0, -1, getSorting());
				setSettingCount(rs.size());
			}

			// Both branches end here, so the rows are rebuilt the same way whether one page or the
			// whole result was fetched.
			fillItems(prefix, rs);
		} catch (DatasourceNotAvailableException e) {
			logger.error("error while loading items", e);
		} catch (DatasourceException e) {
			logger.error("error while loading items", e);
		}
	}

	private void fillItems(Prefixer prefix, Collection rs) {
		Iterator dsit = rs.iterator();
		// One map is reused for every link on every row and cleared before each use, since
		// getActionUrl is handed its current contents.
		HashMap linkinfo = new HashMap();
		Vector items = new Vector();
		List selectedItems = getSelectedItems();
		// Without sticky selection, stored ids of items that are not shown are dropped after the
		// list is rebuilt. The selection submitted with the form is applied by onLoadFinished
		// through setSelection. With sticky selection, ids of items on other pages are kept.
		List shownItemIds = new Vector();
		// Row index within the fetched page; it is put into links as "cid", and handleLinkEvent
		// uses it as an index into the stored items, so items must be kept in the fetch order.
		int rowCounter = 0;
		DSListSettings savedSettings = getSettings();

		while (dsit.hasNext()) {
			DSListSettings.ListItem item = savedSettings.createListItem();
			Resolvable resolveObject = (Resolvable) dsit.next();

			Vector props = createProperties(prefix, linkinfo, rowCounter, resolveObject);
			// Stored ids are strings, so the object's id attribute is compared as a string; a null
			// id never matches.
			if (selectedItems.contains(ObjectTransformer.getString(
					resolveObject.getProperty(savedSettings.getIdAttribute()), null))) {
				item.setSelected(true);
			}

			shownItemIds.add(ObjectTransformer.getString(
					resolveObject.getProperty(savedSettings.getIdAttribute()), null));
			item.setProps(props);
			item.setResolvable(resolveObject);
			items.add(item);
			rowCounter++;
		}
		if (!isStickySelection()) {
			// clear items that are selected but not shown so they
			// do not become "sticky"
			selectedItems.retainAll(shownItemIds);
		}

		// Replaces the rows used by render, getResultValue, handleLinkEvent and the select
		// buttons.
		savedSettings.setItems(items);
	}

	/**
	 * Produces one ItemProp per visible column of one row, in column order, holding the value and,
	 * unless the component is read-only, an action link.
	 */
	private Vector createProperties(Prefixer prefix, HashMap linkinfo, int rowCounter, Resolvable resolveObject) {
		Vector props = new Vector();
		DSListSettings savedSettings = getSettings();
		Iterator colit = savedSettings.getColumns().getColumn().iterator();

		while (colit.hasNext()) {
			Column col = (Column) colit.next();

			if (!isColumnVisible(col)) {
				continue;
			}

			DSListSettings.ItemProp prop = savedSettings.createItemProp(col);
			prop.setColumnid(col.getId());
			// A column with neither property nor id keeps the empty string as its value.
			Object value = "";
			String attributeName = null;
			if (col.isSetProperty()) {
				attributeName = col.getProperty();
			} else if (col.isSetId()) {
				attributeName = col.getId();
			}
			if (attributeName != null) {
				value = resolveObject.getProperty(attributeName);
			}
			// A foreign property is read from the related object or collection by wrapping the
			// value in a map under "value" and resolving a dotted path. Example: value is the
			// author object and the foreign property is "name", so the path "value.name" is
			// resolved; when it cannot be resolved the raw value is shown.
			if (col.isSetForeignProperty()
					&& (value instanceof Resolvable || value instanceof Collection)) {
				// need to resolve the foreign property from the base object
				Map valueMap = new HashMap();
				valueMap.put("value", value);
				PropertyResolver propResolver = new PropertyResolver(
						new MapResolver(valueMap));
				try {
					prop.setValue(propResolver.resolve("value."
							+ col.getForeignProperty()));
				} catch (UnknownPropertyException e) {
					logger.warn("Error while resolving foreign property {"
							+ col.getForeignProperty() + "} for object {"
							+ value + "}", e);
					prop.setValue(value);
				}
			} else {
				prop.setValue(value);
			}
			// Read-only lists get plain values with no links.
			if (!isReadonly()) {
				// Only one kind of link applies per column, checked in this order: a link list, a
				// single link, then an action container.
				if (col.isSetLinks()) {
					LinkList linkList = col.getLinks();
					if ((Object) linkList instanceof LinkListGenerator) {
						Link link = ((LinkListGenerator) (Object) linkList)
								.getActiveLink(resolveObject);
						// A link list yields a link only when getActiveLink returns one for this
						// row's object; otherwise the cell has no link.
						if (link != null) {
							// Link parameters: "cid" is the row index, "col" the column id, "oid"
							// the object id and "p" the current page. Example: row 3 of column
							// "title" on page 2 gives cid "3", col "title", p "2".
							linkinfo.clear();
							linkinfo.put(EVENT_COLUMNID, Integer
									.toString(rowCounter));
							linkinfo.put(EVENT_COLUMN, col.getId());
							linkinfo
									.put(EVENT_OBJECTID, getObjectId(resolveObject));
							// Sending the page along lets handleLinkEvent restore it before the
							// row index is used.
							if (savedSettings.isSetPaging() && savedSettings.getPaging().isSetCurrent()) {
								linkinfo.put(EVENT_PAGING_PAGE, savedSettings.getPaging().getCurrent().toString());
							}
							prop.setLink(prefix.getActionUrl(
									ACTION_LINK, DatasourceListComponent.this,
									linkinfo));
						}
					}
				} else if (col.isSetLink()) {
					linkinfo.clear();
					linkinfo.put(EVENT_COLUMNID, Integer
							.toString(rowCounter));
					linkinfo.put(EVENT_COLUMN, col.getId());
					linkinfo
							.put(EVENT_OBJECTID, getObjectId(resolveObject));
					if (savedSettings.isSetPaging() && savedSettings.getPaging().isSetCurrent()) {
						linkinfo.put(EVENT_PAGING_PAGE, savedSettings.getPaging().getCurrent().toString());
					}
					prop.setLink(prefix.getActionUrl(
							ACTION_LINK, DatasourceListComponent.this,
							linkinfo));
				} else if (col.isSetActionContainer() && pluggableActionContextProvider != null) {
					PortalPluggableActionContext actionContext = pluggableActionContextProvider.getContext();
					actionContext.addAdditionalActionData(EVENT_LINKSELECT_OBJECT, resolveObject);
					if (((ActionSequenceInvoker) col.getActionContainer()).isActionActive(actionContext)) {
						linkinfo.clear();
						linkinfo.put(EVENT_COLUMNID, Integer
								.toString(rowCounter));
						linkinfo.put(EVENT_COLUMN, col.getId());
						linkinfo
								.put(EVENT_OBJECTID, getObjectId(resolveObject));
						if (savedSettings.isSetPaging() && savedSettings.getPaging().isSetCurrent()) {
							linkinfo.put(EVENT_PAGING_PAGE, savedSettings.getPaging().getCurrent().toString());
						}
						prop.setLink(prefix.getActionUrl(
								ACTION_LINK, DatasourceListComponent.this,
								linkinfo));
					}
				}
			}
			props.add(prop);
		}
		return props;
	}
	
	private Collection fetchRecordSetWithPaging(Datasource ds, DatasourceFilter filter, String[] attributes, Prefixer prefix) throws DatasourceNotAvailableException, DatasourceException {
		DSListSettings savedSettings = getSettings();
		// The total count is taken first, because the page count and the clamping of the current
		// page depend on it.
		int numItems = ds.getCount(filter);
		setSettingCount(numItems);
		int numPages = 0;
		int pageSize = savedSettings.getPaging().getSize();
		
		// calculate number of pages
		if (numItems == 0) {
			numPages = 1;
		} else {
			if (numItems % pageSize == 0) {
				numPages = numItems / pageSize;
			} else {
				numPages = numItems / pageSize + 1;
			}
		}

		int currentPage = 1;        
		// An unset current page becomes 1; a stored one is clamped into 1..numPages. Example: page
		// 5 with 3 pages becomes 3.
		if (!savedSettings.getPaging().isSetCurrent()) {
			savedSettings.getPaging().setCurrent(new Integer(1));
		} else {
			currentPage = savedSettings.getPaging().getCurrent();
			
			// correct current page 
			if (currentPage < 1) {
				currentPage = 1;
			} else if (currentPage > numPages) {
				currentPage = numPages;
			}
			savedSettings.getPaging().setCurrent(new Integer(currentPage));
		}
		// Fetches from offset (currentPage - 1) * pageSize. Example: page 3 of size 20 starts at
		// 40 and returns the remaining 5 of 45 items.
		Collection rs = ds.getResult(filter, attributes, (currentPage - 1) * pageSize, pageSize, getSorting());
		List pages = new Vector();
		Map pagingLinkInfo = new HashMap();
		// calculate paging 
		for (int i = 1; i <= numPages; i++) {
			ComponentPaging.Page page = new ComponentPaging.Page();
			pagingLinkInfo.clear();
			pagingLinkInfo.put(EVENT_PAGING_PAGE, new Integer(i));
			page.setLink(prefix.getActionUrl(ACTION_PAGING, this, pagingLinkInfo));
			page.setNumber(new Integer(i));
			// Every page but the last has the full size; the last gets the rest. Example: 45 items
			// of size 20 give 20, 20 and 5; with no items the single page gets 0.
			page.setSize(new Integer(i < numPages ? pageSize : numItems - ((i - 1) * pageSize)));
			pages.add(page);
		}
		savedSettings.getPaging().setPages(pages);
		return rs;
	}

	/**
	 * The count is shown by render; it is the total count when paging and the result size
	 * otherwise.
	 */
	private void setSettingCount(int count) {
		getSettings().count = new Integer(count);
	}

	/**
	 * Joins the rule and the filter rule with " && ", each in parentheses, and falls back to
	 * "true" when both are empty. Example: rule A and filter rule B give "(A) && (B)"; only B
	 * gives "(B)".
	 */
	private DatasourceFilter createFilter(Datasource datasource) throws ExpressionParserException, ParserException {
		StringBuffer rule = new StringBuffer();
		boolean first = true;
		DSListSettings savedSettings = getSettings();
		if (isSetRule() && !StringUtils.isEmpty(savedSettings.getRule())) {
			rule.append("(").append(savedSettings.getRule()).append(")");
			first = false;
		}

		if (savedSettings.isSetFilterRule() && !StringUtils.isEmpty(savedSettings.getFilterRule())) {
			if (!first) {
				rule.append(" && ");
			}
			rule.append("(").append(savedSettings.getFilterRule()).append(")");
		}
		
		if (rule.length() == 0) {
			rule.append("true");
		}
		DatasourceFilter filter = datasource.createDatasourceFilter(ExpressionParser.getInstance().parse(
				rule.toString()));
		
		// set the look-behind resolvers (this object and data object)
		Resolvable thisObject = getFilterObject();
		Object dataObject = getDataObject();
		// Names in the expression resolve as follows: "this" is the session's filter object,
		// "data" is the data object from setDataObject, and any other name goes to the expression
		// evaluator.
		filter.setCustomResolver(new PropertyResolver(new Resolvable() {

			public boolean canResolve() {
				return true;
			}

			public Object get(String key) {
				if ("this".equals(key)) {
					return thisObject;
				} else if ("data".equals(key)) {
					return dataObject;
				} else {
					return expressionEvaluator.get(key);
				}
			}

			public Object getProperty(String key) {
				return get(key);
			}
			
		}));
		return filter;
	}

	/**
	 * True only when a rule is set and not empty; the same test is repeated in createFilter.
	 */
	private boolean isSetRule() {
		DSListSettings savedSettings = getSettings();
		return savedSettings.isSetRule() && !StringUtils.isEmpty(savedSettings.getRule());
	}

	/**
	 * Stores the new vector in the settings and returns it so that reloadItems fills the stored
	 * list.
	 */
	private Vector clearHeaders() {
		Vector newHeaders = new Vector();
		getSettings().setHeaders(newHeaders);
		return newHeaders;
	}

	/**
	 * Only makes sure the columns map exists; existing entries stay and are overwritten by column
	 * id in reloadItems.
	 */
	private void clearSettingColumns() {
		getColumnsMap();
	}

	private void updatePagingSelectionComponent(com.elbedor.portalnode.genericmodules.object.jaxb.ComponentPaging paging) {
		// The page size select is built only when custom sizes are configured; otherwise both
		// select components are dropped and render shows no selector.
		if (paging != null && paging.isSetCustomsizes() && paging.getCustomsizes().size() > 0) {
			pagingSelectComponent = new SelectComponent();
			pagingSelectComponent.initLabel(i18n("Page size"));
			pagingSelectComponent.initClassName("pagesize");
			try {
				Button applyButton = new DefaultButton(i18n("Apply"));
				ButtonComponent applyButtonComponent = new ButtonComponent(applyButton);
				applyButtonComponent.initClassName("pagesize");
				pagesizeSelectComponent = new PagesizeSelectComponent(pagingSelectComponent, applyButtonComponent);
				setComponent("pagesizeselect", pagesizeSelectComponent);
			} catch (IllegalComponentIdException e) {
				getLogger().warn("Illegal Compont Id.", e);
			}
			// default size is the first size of the paging 
			// or the actually set pagingsize
			int defaultSize;
			// Default page size: the configured size, otherwise the first custom size parsed as a
			// number.
			if (paging.isSetSize()) {
			  	defaultSize = paging.getSize(); 
			} else {
				defaultSize = Integer.parseInt((String) paging.getCustomsizes().get(0));
			}
			List customSizeList = paging.getCustomsizes();
			boolean found = false;
			Map entries = new LinkedHashMap(customSizeList.size());
			int custSize;
			Iterator itCustSize = customSizeList.iterator();
			String custSizeString;
			// Unparseable sizes are logged and skipped. Keys go through Integer.toString, so "010"
			// gets the key "10" while keeping "010" as its label.
			while (itCustSize.hasNext()) {
				custSizeString = (String) itCustSize.next();
				try {
					custSize = Integer.parseInt(custSizeString);
				} catch (NumberFormatException e) {
					getLogger().warn("Could not parse custom size '" + custSizeString + "'.", e);
					continue;
				}
				// if no default was set and/or no actual paging size was found, set current default
				if (defaultSize == -1) {
					defaultSize = custSize;
					found = true;
				} else if (defaultSize == custSize) {
					found = true;
				}
				Object label = custSizeString;
				// Size "0" is labelled "All" because a paging size of 0 makes reloadItemsWithRule
				// fetch everything.
				if ("0".equals(custSizeString)) {
					label = "All";
				}
				entries.put(Integer.toString(custSize), label);
			}
			// A default that is not among the custom sizes is appended; the LinkedHashMap keeps
			// insertion order, so it shows last. Example: sizes 10 and 25 with size 50 configured
			// give 10, 25, 50.
			if (!found && defaultSize != -1) {
				Object label = new Integer(defaultSize);
				if (defaultSize == 0) {
					label = "All";
				}
				entries.put(Integer.toString(defaultSize), label);
			}
			pagingSelectComponent.initValueMap(entries);
			// The chosen default is written into the session settings, creating their paging
			// object if needed.
			setPagingSize(defaultSize);
		} else {
			pagingSelectComponent = null;
			pagesizeSelectComponent = null;
		}
	}

	private void setPagingSize(int size) {
		DSListSettings savedSettings = getSettings();
		// Settings without paging get a new paging object, so a page size can be set even when
		// none was configured.
		if (savedSettings.getPaging() == null) {
			ComponentPaging paging = new ComponentPaging();
			savedSettings.setPaging(paging);
		}
		savedSettings.getPaging().setSize(new Integer(size));
	}

	/**
	 * @return Returns the settings.
	 */
	public DSListSettings getSettings() {
		// All list state, namely items, headers, columns, paging, sorting, count and filter rule,
		// lives in this per-session object, cloned from defaultSettings on first use. If cloning
		// fails the error is logged and null is returned.
		DSListSettings savedSettings = (DSListSettings) PortletRequestContext.getCustomizableObject(sessionSavedSettingsName, null,
				DSListSettings.class);
		if (savedSettings == null) {
			try {
				savedSettings = (DSListSettings) defaultSettings.clone();
				PortletRequestContext.setCustomizableProperty(sessionSavedSettingsName, null, savedSettings);
			} catch (CloneNotSupportedException e) {
				logger.error("Error while fetching settings", e);
			}
		}
		return savedSettings;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.component.ResultComponentInterface#getResultValue()
	 */
	public Object getResultValue() {
		// Collects the objects of the loaded items that are flagged selected, so objects on other
		// pages are not included even when their ids are kept by sticky selection.
		List selectedItems = new Vector();

		DSListSettings savedSettings = getSettings();

		Iterator i = savedSettings.getItems().iterator();

		while (i.hasNext()) {
			DSListSettings.ListItem item = (DSListSettings.ListItem) i.next();

			if (item.isSelected()) {
				selectedItems.add(item.getResolvable());
			}
		}
		return selectedItems;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.component.ResultComponentInterface#setDefaultValue(java.lang.Object)
	 */
	public void setDefaultValue(Object value) {
		// Values of any other type are ignored.
		if (value instanceof DSListSettings) {
			defaultSettings = (DSListSettings) value;
			initComponent();
		}
	}

	public void initSettings(DSListSettings settings) {
		defaultSettings = settings;
		initComponent();
	}
	
	/**
	 * Commands other than the four known ones are ignored.
	 */
	public void onFormAction(Form form, ActionEvent event, ActionRequest actionRequest, ActionResponse actionResponse) {
		String command = event.getActionCommand();
		if (ACTION_LINK.equals(command)) {
			handleLinkEvent(event);
		} else if (ACTION_ADVANCEDSEARCH.equals(command)) {
			handleAdvancedSearchEvent();
		} else if (ACTION_PAGING.equals(command)) {
			handlePagingEvent(event);
		} else if (ACTION_SORT.equals(command)) {
			handleSortEvent(event);
		}
	}
 
	@SuppressWarnings("unchecked")
	private void handleLinkEvent(ActionEvent event) {
		// Row index and column id come back as strings from the link built in createProperties.
		String ccount = (String) event.getParameter(EVENT_COLUMNID);
		String attr = (String) event.getParameter(EVENT_COLUMN);
		
		DSListSettings savedSettings = getSettings();
		
		Integer pageNum = ObjectTransformer.getInteger(event.getParameter(EVENT_PAGING_PAGE), null);

		// The page from the link is restored only when the settings have paging.
		if (pageNum != null && savedSettings.isSetPaging()) {
			savedSettings.getPaging().setCurrent(pageNum);
		}
		
		String objectId = ObjectTransformer.getString(event.getParameter(EVENT_OBJECTID), null);
		Resolvable obj = null;
		try {
			// A missing or non-numeric row index throws NumberFormatException, which is caught at
			// the end; the error is logged and no event is triggered.
			int rowCounter = Integer.parseInt(ccount);
			List items = savedSettings.getItems();
			if (null == items) {
				logger.warn("Could not handle link event since items where empty");
			}
			// A row index beyond the loaded items leaves obj null, so the object has to be fetched
			// by id below.
			if (items != null && rowCounter < items.size()) {
				obj = ((DSListSettings.ListItem) savedSettings.getItems().get(
						rowCounter)).getResolvable();
			}
			Datasource ds = getDatasource(null);
			// The object is fetched by id when an id was sent and either no row object was found
			// or its id differs, for example when the list changed between render and click.
			if (!StringUtils.isEmpty(objectId) && ds != null && (obj == null || (obj != null && !objectId.equals(getObjectId(obj))))) {
				// object id was transmitted and either there was no object or the object id did not match
				// try to get the correct object via datasource
				try {
					if (obj != null && logger.isDebugEnabled()) {
						logger.debug("Clicked object in row {" + rowCounter + "} was expected to have id {" + objectId + "} but had id {" + getObjectId(obj) + "}. Trying to fetch object {" + objectId + "} from the datasource");
					}
					// Matches the configured id attribute against the sent id through the "data"
					// resolvable. Example: id attribute "contentid" gives "object.contentid ==
					// data.objectid".
					Expression objectFetchFilter = ExpressionParser.getInstance().parse("object." + savedSettings.getIdAttribute() + " == data.objectid");
					DatasourceFilter filter = ds.createDatasourceFilter(objectFetchFilter);
					Map dataMap = new HashMap();
					dataMap.put("objectid", objectId);
					filter.addBaseResolvable("data", new MapResolver(dataMap));
					// At most 2 objects are fetched, enough to tell a unique match from a
					// duplicate; with two or with none, obj keeps what the row lookup gave.
					Collection objects = ds.getResult(filter, null, 0, 2, null);
					if (objects.size() > 1) {
						logger.error("Got more than one object with id {" + objectId + "}, idattribute {" + savedSettings.getIdAttribute() + "} should identify the objects but does not!");
					} else if (objects.size() == 0) {
						logger.warn("Could not fetch object with id {" + objectId + "} - maybe the object was deleted. Unable to perform click action.");
					} else {
						obj = (Resolvable) objects.iterator().next();
					}
				} catch (Exception e) {
					logger.error("Error while getting the clicked object", e);
				}
			}
			
			if (obj != null) {
				HashMap map = new HashMap();
				map.put(EVENT_LINKSELECT_OBJECT, obj);
				// The column is looked up by the id sent in "col" in the map filled by
				// reloadItems.
				Column col = (Column) getColumnsMap().get(attr);

				Link activeLink = null;
				boolean doTriggerEvent = false;
				// The event is triggered only if the column has an active link or an action
				// container; both may be put into the same map.
				if (col.isSetLinks()) {
					LinkList linkList = col.getLinks();
					if ((Object) linkList instanceof LinkListGenerator) {
						activeLink = ((LinkListGenerator) (Object) linkList)
								.getActiveLink(obj);
					}
				} else if (col.isSetLink()) {
					activeLink = col.getLink();
				}
				if (activeLink != null) {
					map.put(EVENT_LINKSELECT_LINKOBJECT, activeLink);
					doTriggerEvent = true;
				}
				if (col.isSetActionContainer()) {
					map.put(EVENT_LINKSELECT_ACTIONCONTAINER, col.getActionContainer());
					doTriggerEvent = true;
				}
				if (doTriggerEvent) {
					triggerEvent(EVENT_LINKSELECT, new DefaultActionEvent("",map));
				}
			}
		} catch (NumberFormatException e) {
			getLogger().error("cannot process link event", e);
		}
	}
	
	@SuppressWarnings("unchecked")
	private HashMap getColumnsMap() {
		DSListSettings savedSettings = getSettings();
		if (savedSettings.columns == null) {
			savedSettings.columns = new HashMap();
		}
		return savedSettings.columns;
	}

	private void handleAdvancedSearchEvent() {
		DSListSettings savedSettings = getSettings();
		// Without an advanced search configuration the command does nothing.
		if (savedSettings.isSetAdvancedSearch()) {
			HashMap map = new HashMap();
			map.put(EVENT_ADVANCEDSEARCH_LINKOBJECT, savedSettings.getAdvancedSearch().getLink());
			triggerEvent(EVENT_ADVANCEDSEARCH, new DefaultActionEvent(EVENT_ADVANCEDSEARCH, map));
		}
	}
	
	private void handlePagingEvent(ActionEvent event) {
		// The new page is stored as sent; fetchRecordSetWithPaging clamps it into range on the
		// next load.
		String newPage = (String) event.getParameter(EVENT_PAGING_PAGE);
		if (newPage != null) {
			try {
				getSettings().getPaging().setCurrent(new Integer(newPage));
			} catch (NumberFormatException e) {
				getLogger().error("cannot set new page", e);
			}
		}
	}
	
	private void handleSortEvent(ActionEvent event) {
		// The field is the sort column that reloadItems put into the URL, such as "author.name".
		String field = (String) event.getParameter(EVENT_VALUE);
		DSListSettings savedSettings = getSettings();
		SortOrder sortOrder = savedSettings.getSortOrderObject();
		
		String sortorder = (String) event.getParameter(EVENT_VALUE_SORTORDER);
		int dir = -1;
		if (!ObjectTransformer.isEmpty(sortorder)) {
			dir = convertSortorder(sortorder);
		}
		// An explicit ASC or DESC wins; otherwise SortOrder toggles the current order of that
		// field. The field becomes the sort attribute in either case.
		if (dir == -1) {
			dir = sortOrder.toggleOrder(sortOrder.getSortOrder(field));
		}
		savedSettings.setSortOrderKey(dir);
		savedSettings.setSortBy(field);
	}
	
	/* (non-Javadoc)
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.component.CollectionComponent#getPreferredFocusComponent()
	 */
	protected String getPreferredFocusComponent() {
		// Returning null leaves no component to focus.
		return null;
	}
	
	public FormRenderData render(Prefixer prefix, RenderStyle style) {
		// Items are reloaded from the datasource on every render, so changes of filter, page, size
		// or sort show up without an explicit reload.
		reloadItems(style, prefix);
		FormRenderData renderData = getRenderData(RENDERDATA_OBJECTNAME, style);
		
		DSListSettings savedSettings = getSettings();
		renderData.put("items", savedSettings.getItems());
		renderData.put("headers", savedSettings.getHeaders());
		renderData.put("filterlabel", getFilterLabel());
		renderData.put("filtered", new Boolean(isFiltered()));
		renderData.put("filterobject", getFilterObject());
		// The page size stays 0 when the list is not paged, which makes the size select show its
		// "All" entry under key "0".
		Integer pageSize = new Integer(0);
		if (savedSettings.isSetPaging() && savedSettings.getPaging().getSize().intValue() > 0) {
			renderData.put("paging", savedSettings.getPaging());
			pageSize = savedSettings.getPaging().getSize();
		}
		renderData.put("count", savedSettings.getCount());
		// The checkbox field name; onLoadFinished reads the same field "l", which getFieldNames
		// registers.
		renderData.put("name", prefix.encode("l"));
		renderData.put("idattribute", savedSettings.getIdAttribute());
		// The advanced search link carries no parameters; handleAdvancedSearchEvent reads the link
		// from the settings.
		if (savedSettings.isSetAdvancedSearch()) {
			renderData.put("advancedsearchlink", prefix.getActionUrl(ACTION_ADVANCEDSEARCH, this, (Map) null));
		}
		if (quickSearchComponent != null) {
			renderData.put("quicksearch", quickSearchComponent.render(prefix.getPrefixer("quicksearch"), style));
		}
		if (toggleSelectionBtns != null) {
			renderData.put("toggleselection", toggleSelectionBtns.render(prefix.getPrefixer("toggleselection"), style));
		}
		// The select shows the current page size from the settings before it is rendered.
		if (pagesizeSelectComponent != null) {
			pagesizeSelectComponent.getSelectComponent().setDefaultValue(pageSize);
			renderData.put("pagesizeselect", pagesizeSelectComponent.render(prefix.getPrefixer("pagesizeselect"), style));
		}
		return renderData;
	}

	private Resolvable getFilterObject() {
		// The object resolved as "this" in filter rules; it is set through setFilterObject.
		return (Resolvable) PortletRequestContext.getCustomizableObject(sessionFilterObjectName, null, Resolvable.class);
	}

	private boolean isFiltered() {
		// The list counts as filtered only when a non-empty filter rule is set; the plain rule
		// does not count.
		DSListSettings savedSettings = getSettings();
		return savedSettings.isSetFilterRule() && savedSettings.getFilterRule().length() > 0;
	}
	
	public void initComponent() {
		// Quick search and selection buttons are created only once; the page size select is
		// rebuilt on every call from defaultSettings.
		if (defaultSettings.isSetQuickSearch() && quickSearchComponent == null) {
			try {
				TextComponent searchField = new TextComponent(i18n("Search"), 30);
				searchField.initClassName("quicksearch");
				Button searchButton = new DefaultButton(i18n("Search"));
				// The search button's listener gets the text field, so a submitted search reaches
				// this list through SearchActionListener.
				searchButton.addListener(
					"onSubmit", 
					new SearchActionListener(this, searchField)
				);
				ButtonComponent searchButtonComp = new ButtonComponent(searchButton);
				searchButtonComp.initClassName("quicksearch");
				quickSearchComponent = new QuickSearchComponent(searchField, searchButtonComp);
				quickSearchComponent.initClassName(getClassName());
				setComponent("quicksearch", quickSearchComponent);
			} catch (IllegalComponentIdException e) {
				getLogger().error("cannot create quicksearch for DatasourceListComponent", e);
			}
		}
		
		if (toggleSelectionBtns == null) {
			ButtonComponent checkboxBtns = new ButtonComponent();
			Button btnAll = new DefaultButton(i18n("Select all"));
			Button btnNone = new DefaultButton(i18n("Select none"));
			Button btnToggle = new DefaultButton(i18n("Toggle selection"));
			// "Select all" replaces the stored ids with those of the rows currently loaded.
			btnAll.addListener("onSubmit", new ActionListener() {

				public void onEvent(ActionEvent event) {
					selectAllItems(true);
				}
			});
			btnNone.addListener("onSubmit", new ActionListener() {
				
				public void onEvent(ActionEvent event) {
					selectNoItems();
				}
				
			});
			
			// Toggle selects all loaded rows when no id is stored, and otherwise clears the whole
			// selection.
			btnToggle.addListener("onSubmit", new ActionListener() {

				public void onEvent(ActionEvent event) {
					if (getSelectedItems().isEmpty()) {
						selectAllItems(true);
					} else {
						selectNoItems();
					}
				}
				
			});
			try {
				checkboxBtns.setButton("all", btnAll);
				checkboxBtns.setButton("none", btnNone);
				checkboxBtns.setButton("toggle", btnToggle);
				setComponent("toggleselection", checkboxBtns);
			} catch (IllegalComponentIdException e) {
				getLogger().error("cannot create quicksearch for DatasourceListComponent", e);
			}
			// Assigned even when registering the buttons fails, so a second call does not build
			// them again.
			toggleSelectionBtns = checkboxBtns;
		}
		
		// Reads the paging from defaultSettings rather than the session settings, and writes the
		// default size into the session settings.
		updatePagingSelectionComponent(defaultSettings.getPaging());
	}

	/**
	 * With pageOnly true, the stored ids become exactly those of the loaded rows, and each row is
	 * flagged selected; with false nothing changes.
	 */
	private void selectAllItems(boolean pageOnly) {
		List selectedItems = getSelectedItems();
		DSListSettings savedSettings = getSettings();
		if (pageOnly) {
			// clear rest of paged items!
			selectedItems.clear();
			Iterator i = savedSettings.getItems().iterator();
			while (i.hasNext()) {
				DSListSettings.ListItem item = (DSListSettings.ListItem) i.next();
				item.setSelected(true);
				selectedItems.add(ObjectTransformer.getString(
						item.resObject.getProperty(savedSettings.getIdAttribute()), null));
			}
		}
	}
	
	private void selectNoItems() {
		// unselect all selected items (items on page and all selected items
		// outside displayed page)
		getSelectedItems().clear();
		DSListSettings savedSettings = getSettings();
		// Flags on the loaded rows are cleared too, so the current items reflect the empty
		// selection at once.
		Iterator i = savedSettings.getItems().iterator();
		while (i.hasNext()) {
			DSListSettings.ListItem item = (DSListSettings.ListItem) i.next();
			item.setSelected(false);
		}		
	}

	/**
	 * @param string
	 */
	public void setFilterRule(String string) {
		DSListSettings savedSettings = getSettings();
		// The filter rule is stored in the session settings and is used by createFilter on the
		// next load.
		savedSettings.setFilterRule(string);
		// reset page to first
		if (savedSettings.isSetPaging()) {
			savedSettings.getPaging().setCurrent(new Integer(1));
		}
	}

	/**
	 * Initialize the filter label
	 * @param filterLabel
	 */
	public void initFilterLabel(String filterLabel) {
		// Converts the text through i18n and keeps it as the fallback label.
		initFilterLabel(i18n(filterLabel));
	}
	
	/**
	 * Initialize the filter label
	 * @param filterLabel
	 */
	public void initFilterLabel(I18nString filterLabel) {
		this.filterLabel = filterLabel;
	}
	
	/**
	 * Set a new filter label for the render process of this component
	 * @param filterLabel
	 */
	public void setFilterLabel(String filterLabel) {
		// Converts the text through i18n and stores it in the session, where getFilterLabel reads
		// it.
		setFilterLabel(i18n(filterLabel));
	}
	
	public void setFilterLabel(I18nString filterLabel) {
		PortletRequestContext.setCustomizableProperty(sessionFilterLabelName, this.filterLabel, filterLabel);
	}

	private String getFilterLabel() {
		// The result is a plain string or null, as passed to render under "filterlabel"; the label
		// from initFilterLabel is given as the fallback.
		return ObjectTransformer.getString(PortletRequestContext.getCustomizableI18nString(sessionFilterLabelName, filterLabel), null);
	}
	
	/**
	 * Unset the filter label for this object
	 */
	public void unsetFilterLabel() {
		// Stores null in the session property.
		setFilterLabel((I18nString) null);
	}

	/**
	 * Set the expression evaluator which is used for setting up the custom resolver within a datasource-filter.
	 * The evaluator is used for resolving lookbehind expressions from parent objects.
	 * @param expressionEvaluator expression evaluator
	 */
	public void setExpressionEvaluator(ExpressionEvaluator expressionEvaluator) {
		this.expressionEvaluator = expressionEvaluator;
	}
	
	public void setFilterObject(Resolvable object) {
		// The stored object is what "this" resolves to in filters created afterwards.
		PortletRequestContext.setCustomizableProperty(sessionFilterObjectName, null, object);
	}

	/**
	 * Resolvables give the string of their id attribute; any other value is turned into a string
	 * itself, so a selection may hold objects or plain ids. Example: "42" stays "42".
	 */
	protected String getObjectId(Object object) {
		DSListSettings savedSettings = getSettings();
		if (object instanceof Resolvable) {
			return ObjectTransformer.getString(((Resolvable) object).get(savedSettings.getIdAttribute()), null);
		}
		return ObjectTransformer.getString(object, null);
	}
	
	/**
	 * Set the selection 
	 * @param newSelection
	 */
	protected void setSelection(Collection newSelection) {
		// The stored ids and all row flags are cleared first, so a null or empty selection leaves
		// nothing selected.
		List selectedItems = getSelectedItems();
		selectedItems.clear();
		// unselect all items that are current in "items"
		DSListSettings savedSettings = getSettings();
		if (savedSettings != null && savedSettings.items != null) {
			Iterator i = savedSettings.items.iterator();
			while (i.hasNext()) {
				DSListSettings.ListItem item = (DSListSettings.ListItem) i.next();
				item.setSelected(false);
			}
		}
		// Only ids of loaded rows are flagged and stored again; ids given for objects not on the
		// current page are dropped.
		if (!ObjectTransformer.isEmpty(newSelection)) {
			List selectionIds = new Vector();
			Iterator iter = newSelection.iterator();
			Object id;
			while (iter.hasNext()) {
				id = getObjectId(iter.next());
				if (id != null) {
					selectionIds.add(id);
				}
			}
			if (savedSettings != null && savedSettings.items != null) {
				Iterator i = savedSettings.items.iterator();
				while (i.hasNext()) {
					DSListSettings.ListItem item = (DSListSettings.ListItem) i.next();
					String itemId = ObjectTransformer.getString(
							item.resObject.get(savedSettings.getIdAttribute()), null);
					if (selectionIds != null && itemId != null && selectionIds.contains(itemId)) {
						item.setSelected(true);
						selectedItems.add(itemId);
					}
				}
			}
		}
	}

	public void onLoadFinished(PortletRequest portletRequest) {
		super.onLoadFinished(portletRequest);
		// The submitted checkbox values replace the selection through setSelection, so rows left
		// unchecked become unselected.
		List selectedItemIds = getFieldValues("l");
		// apply the selection submitted with the form
		setSelection(selectedItemIds);
		if (pagingSelectComponent != null) {
			// The chosen page size replaces the one in the settings; a non-numeric value is logged
			// and the size stays unchanged.
			String selected = pagingSelectComponent.getSingleSelection("0");
			try {
				setPagingSize(Integer.parseInt(selected));
			} catch (NumberFormatException e) {
				getLogger().warn("Invalid page size '" + selected + "'.", e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public List getFieldNames() {
		// Adds "l" so that the submitted checkbox values can be read back in onLoadFinished.
		List fieldNames = super.getFieldNames();
		fieldNames.add("l");
		return fieldNames;
	}


	public void setPluggableActionContextProvider(PluggableActionContextProvider pluggableActionContextProvider) {
		this.pluggableActionContextProvider = pluggableActionContextProvider;
	}

	public void setDatasource(Datasource datasource) {
		// The stored datasource is used by reloadItems and getProperty in place of a lookup by
		// name.
		PortletRequestContext.setCustomizableProperty(sessionDatasourceName, null, datasource); 
	}
	
	protected Datasource getDatasource() {
		Datasource datasource = (Datasource) PortletRequestContext.getCustomizableObject(sessionDatasourceName, null, Datasource.class);
		DSListSettings savedSettings = getSettings();
		// The datasource name "false" creates an in-memory ResolvableDatasource and stores it, and
		// setProperty("items") fills it; other names are looked up on every call without being
		// stored.
		if (datasource == null && "false".equals(savedSettings.getDatasource())) {
			// use a resolvable datasource
			datasource = new ResolvableDatasource();
			PortletRequestContext.setCustomizableProperty(sessionDatasourceName, null, datasource);
		} else if (datasource == null) {
			datasource = getDatasource(PortletRequestContext.getPortletSession(), savedSettings.getDatasource());
		}
		return datasource;
	}
	
	public Object getProperty(String key) {
		// "items" queries the datasource with the list's filter and sorting, not limited to the
		// current page; any error gives an empty list.
		if ("items".equals(key)) {
			Datasource ds = getDatasource();
			if (ds == null) {
				ds = getDatasource((PortletSession) null, defaultSettings.getDatasource());
			}
			if (ds != null) {
				try {
					return ds.getResult(createFilter(ds), null, -1, -1, getSorting());
				} catch (Exception e) {
					logger.error("Error while getting all datasource items", e);
					return Collections.EMPTY_LIST;
				}
			} else {
				return Collections.EMPTY_LIST;
			}
		} else if ("selection".equals(key)) {
			// return the current selection
			return getResultValue();
		} else if ("filterrule".equals(key)) {
			// return the current filterrule
			return getSettings().getFilterRule();
		} else if ("pagingsize".equals(key)) {
			DSListSettings savedSettings = getSettings();
			// Both paging keys return null when the settings have no paging.
			return savedSettings.getPaging() == null ? null : savedSettings.getPaging().getSize();
		} else if ("currentpage".equals(key)) {
			com.elbedor.portalnode.genericmodules.object.jaxb.ComponentPaging settingsPaging = getSettings().getPaging();
			return settingsPaging != null ? settingsPaging.getCurrent() : null;
		} else {
			return super.getProperty(key);
		}
	}
	
	public boolean setProperty(String name, Object value) throws InsufficientPrivilegesException {
		// "items" is handled here only for a ResolvableDatasource, whose contents are replaced: a
		// collection is copied in, a single non-empty value becomes one item and an empty value
		// clears it. Otherwise the key goes to the base class.
		if ("items".equals(name) && getDatasource() instanceof ResolvableDatasource) {
			Datasource datasource = getDatasource();
			Collection newItems = new Vector();
			if (value instanceof Collection) {
				newItems.addAll((Collection) value);
			} else if (!ObjectTransformer.isEmpty(value)) {
				newItems.add(value);
			}
			((ResolvableDatasource) datasource).clear();
			((ResolvableDatasource) datasource).addAll(newItems);
			return true;
		} else if ("filterrule".equals(name)) {
			setFilterRule(ObjectTransformer.getToken(value, ""));
			return true;
		} else if ("selection".equals(name)) {
			setSelection(ObjectTransformer.getCollection(value, null));
			return true;
		} else if ("pagingsize".equals(name)) {
			// A value that cannot be read as a number gives size 0, which shows all items unpaged.
			setPagingSize(ObjectTransformer.getInt(value, 0));
			return true;
		} else if ("currentpage".equals(name)) {
			com.elbedor.portalnode.genericmodules.object.jaxb.ComponentPaging settingsPaging = getSettings().getPaging();
			if (settingsPaging != null) {
				// A missing value sets page 1; without paging the call returns false and changes
				// nothing.
				settingsPaging.setCurrent(ObjectTransformer.getInteger(value, new Integer(1)));
				return true;
			} else {
				return false;
			}
		} else {
			return super.setProperty(name, value);
		}
	}

	public void setVersiontimestamp(int versionTimestamp) {
	}

	/**
	 * Check if the column is visible
	 * @param column
	 */
	private boolean isColumnVisible(Column column) {
		// A column whose visible setting is not a FormBoolSettings is hidden; otherwise the
		// setting is evaluated against this component.
		if (column.isSetVisible()) {
			Object visible = column.getVisible();
			return visible instanceof FormBoolSettings && ((FormBoolSettings) visible).getBoolValue(this);
		} else {
			return true;
		}
	}
	
	public void initStickySelection(FormBoolSettings stickySelection) {
		// fall back to FALSE if initialized with null
		if (stickySelection != null) {
			this.stickySelection = stickySelection;
		} else {
			this.stickySelection = FormBoolSettings.FALSE;
		}
	}
	
	public void setStickySelection(FormBoolSettings stickySelection) {
		// The per-session value overrides the init value; null is stored as FALSE.
		PortletRequestContext.setCustomizableProperty(sessionStickySelectionName, 
				this.stickySelection, 
				stickySelection != null ? stickySelection : FormBoolSettings.FALSE);
	}
	
	public boolean isStickySelection() {
		// The session value, or the init value when none is stored, is evaluated against this
		// component.
		return PortletRequestContext.getCustomizableFormBoolSettings(
				sessionStickySelectionName, stickySelection).getBoolValue(this);
	}
	
	public Datasource getDatasource(PortletSession session) {
		// Falls back to the datasource named in defaultSettings, not the one in the session
		// settings.
		Datasource datasource = getDatasource();
		return datasource != null 
			? datasource 
			: getDatasource(session, defaultSettings.getDatasource());
	}
	
	public void setDataObject(Resolvable data) {
		// The stored object is what "data" resolves to in filters created afterwards.
		PortletRequestContext.setCustomizableProperty(sessionRuleDataName, null, data);
	}

	public Object getDataObject() {
		return PortletRequestContext.getCustomizableObject(sessionRuleDataName, null, Object.class);
	}
}
