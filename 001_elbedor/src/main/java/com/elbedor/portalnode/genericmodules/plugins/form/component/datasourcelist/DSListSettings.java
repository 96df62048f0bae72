/*
 * Binds the settings of a datasource list from XML through field access and also carries the
 * list's runtime state: columns, rows, headers, count and an overriding sort key, all excluded
 * from binding. The nested HeaderItem, ItemProp and ListItem types hold one column header, one
 * cell and one row; the create methods are the factories for them. Sorting comes from the sortby
 * and sortorder attributes until setSortOrderKey stores an explicit key. clone makes a copy that
 * shares the bound settings but gets empty state collections and its own paging object.
 */
package com.elbedor.portalnode.genericmodules.plugins.form.component.datasourcelist;

import com.elbedor.api.lib.i18n.I18nString;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.portalnode.genericmodules.object.jaxb.Column;
import com.elbedor.portalnode.genericmodules.object.jaxb.ComponentPropertiesType;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.ComponentPropertiesTypeImpl;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.DatasourceListComponentSettingsColumnsTypeImpl;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.LinkImpl;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.PBooleanImpl;
import com.elbedor.portalnode.genericmodules.plugins.form.component.ComponentPaging;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.portlet.PortletURL;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Settings of a datasource list (element settings) and, per session copy, its state: items,
 * headers, count, sort order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DSListSettings implements Cloneable {

	@XmlAttribute(name = "label")
	protected String label;

	@XmlAttribute(name = "help")
	protected String help;

	@XmlAttribute(name = "datasource")
	protected String datasource;

	@XmlAttribute(name = "idattribute")
	protected String idAttribute;

	@XmlAttribute(name = "sortable")
	protected Boolean sortable;

	@XmlAttribute(name = "sortby")
	protected String sortBy;

	@XmlAttribute(name = "sortorder")
	protected String sortOrder;

	@XmlAttribute(name = "quicksearch")
	protected String quickSearch;

	@XmlElement(name = "rule")
	protected String rule;

	@XmlElement(name = "filterrule")
	protected String filterRule;

	/**
	 * The element is bound as PBoolean while the field is declared Object, so the getter returns
	 * Object. The same applies to enabled, optional and stickyselection.
	 */
	@XmlElement(name = "visible", type = com.elbedor.portalnode.genericmodules.object.generator.PBoolean.class)
	protected Object visible;

	@XmlElement(name = "enabled", type = com.elbedor.portalnode.genericmodules.object.generator.PBoolean.class)
	protected Object enabled;

	@XmlElement(name = "optional", type = com.elbedor.portalnode.genericmodules.object.generator.PBoolean.class)
	protected Object optional;

	@XmlElement(name = "stickyselection", type = com.elbedor.portalnode.genericmodules.object.generator.PBoolean.class)
	protected Object stickyselection;

	@XmlElement(name = "properties", type = ComponentPropertiesTypeImpl.class)
	protected ComponentPropertiesType properties;

	@XmlElement(name = "columns")
	protected DatasourceListComponentSettingsColumnsTypeImpl columnsType;

	@XmlElement(name = "paging")
	protected ComponentPaging paging;

	@XmlElement(name = "advancedsearch")
	protected AdvancedSearch advancedSearch;

	/**
	 * the shown columns by id (state)
	 */
	@XmlTransient
	public HashMap columns = new HashMap();

	/**
	 * the rows of the current page (state)
	 */
	@XmlTransient
	public List items = new Vector();

	/**
	 * Header items of the current rendering; clone gives each copy a fresh empty Vector.
	 */
	@XmlTransient
	protected Vector headers = new Vector();

	/**
	 * number of objects of the list (state)
	 */
	@XmlTransient
	public int count;

	/**
	 * Stays null until setSortOrderKey is called; from then on it takes precedence over the
	 * sortorder attribute.
	 */
	@XmlTransient
	protected Integer sortOrderKey;

	public String getLabel() {
		return label;
	}

	public boolean isSetLabel() {
		return label != null;
	}

	public String getHelp() {
		return help;
	}

	public String getDatasource() {
		return datasource;
	}

	public void setDatasource(String datasource) {
		this.datasource = datasource;
	}

	public boolean isSetDatasource() {
		return datasource != null;
	}

	/**
	 * @return attribute identifying the rows (default contentid)
	 */
	public String getIdAttribute() {
		// Falls back to "contentid" only when the idattribute attribute is absent; an empty string
		// is returned as it is.
		return idAttribute != null ? idAttribute : "contentid";
	}

	public boolean isSortable() {
		// A missing sortable attribute (null) counts as not sortable.
		return sortable != null && sortable.booleanValue();
	}

	public String getSortBy() {
		return sortBy;
	}

	public void setSortBy(String sortBy) {
		this.sortBy = sortBy;
	}

	/**
	 * @return 1 = ascending, 2 = descending, 0 = unsorted
	 */
	public int getSortOrderKey() {
		// An explicit key wins, even 0, which forces the list unsorted.
		if (sortOrderKey != null) {
			return sortOrderKey.intValue();
		}
		// Example: sortOrder "DESC" gives 2, even with sortBy null. sortOrder "asc" or null with
		// sortBy "name" gives 1. Any non-desc order with sortBy null gives 0. Only "desc", in any
		// letter case, selects descending.
		return "desc".equalsIgnoreCase(sortOrder) ? 2 : (sortBy != null ? 1 : 0);
	}

	public void setSortOrderKey(int sortOrderKey) {
		this.sortOrderKey = Integer.valueOf(sortOrderKey);
	}

	/**
	 * @return the sort order
	 */
	public SortOrder getSortOrderObject() {
		// A new SortOrder is built on each call, so an instance obtained earlier does not follow
		// later changes to sortBy or the key.
		return new SortOrder(sortBy, getSortOrderKey());
	}

	/**
	 * @return true if the list has a quick search
	 */
	public boolean isSetQuickSearch() {
		// A whitespace-only value counts as unset, although getQuickSearch still returns the raw
		// string.
		return quickSearch != null && quickSearch.trim().length() > 0;
	}

	/**
	 * @return the attributes searched by the quick search (comma separated)
	 */
	public String getQuickSearch() {
		return quickSearch;
	}

	public String getRule() {
		return rule;
	}

	public void setRule(String rule) {
		this.rule = rule;
	}

	public boolean isSetRule() {
		return rule != null;
	}

	public String getFilterRule() {
		return filterRule;
	}

	public void setFilterRule(String filterRule) {
		this.filterRule = filterRule;
	}

	public boolean isSetFilterRule() {
		return filterRule != null;
	}

	public Object getVisible() {
		return visible;
	}

	public boolean isSetVisible() {
		return visible != null;
	}

	public Object getEnabled() {
		return enabled;
	}

	public boolean isSetEnabled() {
		return enabled != null;
	}

	public Object getOptional() {
		return optional;
	}

	public boolean isSetOptional() {
		return optional != null;
	}

	public Object getStickyselection() {
		return stickyselection;
	}

	/**
	 * The setter takes the concrete PBooleanImpl, while the field and getter use Object.
	 */
	public void setStickyselection(PBooleanImpl stickyselection) {
		this.stickyselection = stickyselection;
	}

	public boolean isSetStickyselection() {
		return stickyselection != null;
	}

	public ComponentPropertiesType getProperties() {
		return properties;
	}

	public void setProperties(ComponentPropertiesTypeImpl properties) {
		this.properties = properties;
	}

	public boolean isSetProperties() {
		return properties != null;
	}

	public DatasourceListComponentSettingsColumnsTypeImpl getColumns() {
		// Creates an empty columns element when none was bound and stores it, so callers never get
		// null and repeated calls return the same instance.
		if (columnsType == null) {
			columnsType = new DatasourceListComponentSettingsColumnsTypeImpl();
		}
		return columnsType;
	}

	public void setColumns(DatasourceListComponentSettingsColumnsTypeImpl columns) {
		this.columnsType = columns;
	}

	public ComponentPaging getPaging() {
		return paging;
	}

	public void setPaging(ComponentPaging paging) {
		this.paging = paging;
	}

	public boolean isSetPaging() {
		return paging != null;
	}

	public AdvancedSearch getAdvancedSearch() {
		return advancedSearch;
	}

	public boolean isSetAdvancedSearch() {
		return advancedSearch != null;
	}

	public List getItems() {
		return items;
	}

	public void setItems(List items) {
		this.items = items;
	}

	public Vector getHeaders() {
		return headers;
	}

	public void setHeaders(Vector headers) {
		this.headers = headers;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * @param column column
	 * @return new header of the column
	 */
	public HeaderItem createHeader(Column column) {
		// The name and the sort links of the header start null and are filled in by the caller.
		return new HeaderItem(column);
	}

	/**
	 * @param column column
	 * @return new property (cell) of the column
	 */
	public ItemProp createItemProp(Column column) {
		// The column argument is not used; the new cell has no column id, value or link until the
		// caller sets them.
		return new ItemProp();
	}

	/**
	 * @return new item (row)
	 */
	public ListItem createListItem() {
		return new ListItem();
	}

	/**
	 * Copy for a session: settings shared, state and paging new
	 * @see java.lang.Object#clone()
	 */
	public Object clone() throws CloneNotSupportedException {
		// super.clone is shallow, so the bound settings, properties, columnsType and
		// advancedSearch are shared with the original, and count and sortOrderKey are copied by
		// value.
		DSListSettings copy = (DSListSettings) super.clone();

		// The state collections are replaced so that filling one copy's rows or headers does not
		// change the original's.
		copy.columns = new HashMap();
		copy.items = new Vector();
		copy.headers = new Vector();
		// Paging is replaced by paging.copy() instead of being shared; a null paging stays null.
		copy.paging = paging != null ? paging.copy() : null;
		return copy;
	}

	/**
	 * Binding of the element advancedsearch: the link of the advanced search.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class AdvancedSearch {
		/**
		 * The link is bound through the LinkGenerator type while the field is declared as
		 * LinkImpl.
		 */
		@XmlElement(name = "link", type = com.elbedor.portalnode.genericmodules.object.generator.LinkGenerator.class)
		protected LinkImpl link;

		public LinkImpl getLink() {
			return link;
		}
	}

	/**
	 * Header of a column: name and sort links.
	 */
	public static class HeaderItem {
		private Column column;

		private I18nString name;

		private PortletURL sortlink;

		private PortletURL sortlinkAsc;

		private PortletURL sortlinkDesc;

		private String sortorder;

		/**
		 * The column is fixed at creation; the other fields are set afterwards through the
		 * setters.
		 */
		public HeaderItem(Column column) {
			this.column = column;
		}

		public Column getColumn() {
			return column;
		}

		public I18nString getName() {
			return name;
		}

		public void setName(I18nString name) {
			this.name = name;
		}

		public PortletURL getSortlink() {
			return sortlink;
		}

		public void setSortlink(PortletURL sortlink) {
			this.sortlink = sortlink;
		}

		public PortletURL getSortlinkAsc() {
			return sortlinkAsc;
		}

		public void setSortlinkAsc(PortletURL sortlinkAsc) {
			this.sortlinkAsc = sortlinkAsc;
		}

		public PortletURL getSortlinkDesc() {
			return sortlinkDesc;
		}

		public void setSortlinkDesc(PortletURL sortlinkDesc) {
			this.sortlinkDesc = sortlinkDesc;
		}

		public String getSortorder() {
			return sortorder;
		}

		public void setSortorder(String sortorder) {
			this.sortorder = sortorder;
		}
	}

	/**
	 * A cell: column id, value and link.
	 */
	public static class ItemProp {
		private String columnid;

		private Object value;

		private PortletURL link;

		public String getColumnid() {
			return columnid;
		}

		public void setColumnid(String columnid) {
			this.columnid = columnid;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}

		public PortletURL getLink() {
			return link;
		}

		public void setLink(PortletURL link) {
			this.link = link;
		}
	}

	/**
	 * A row: the object, its cells and whether it is selected.
	 */
	public static class ListItem {
		/**
		 * the object of the row
		 */
		public Resolvable resObject;

		/**
		 * Stays null until setProps is called, so getProps can return null for a row that was
		 * never filled.
		 */
		private Vector props;

		/**
		 * A new row starts unselected.
		 */
		private boolean selected;

		public Resolvable getResolvable() {
			return resObject;
		}

		public void setResolvable(Resolvable resObject) {
			this.resObject = resObject;
		}

		public Vector getProps() {
			return props;
		}

		public void setProps(Vector props) {
			this.props = props;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}
	}
}
