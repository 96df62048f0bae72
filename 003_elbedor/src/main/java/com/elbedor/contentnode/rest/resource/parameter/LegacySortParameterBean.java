package com.elbedor.contentnode.rest.resource.parameter;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

/**
 * Parameter bean for sorting lists in the legacy form (attribute and order)
 */
public class LegacySortParameterBean {
	/**
	 * Attribute to sort by (null for no sorting)
	 */
	@QueryParam("sortby")
	@DefaultValue("name")
	public String sortBy = "name";

	/**
	 * Sort order: asc or desc
	 */
	@QueryParam("sortorder")
	@DefaultValue("asc")
	public String sortOrder = "asc";

	/**
	 * Set the attribute to sort by
	 * @param sortBy attribute (null for no sorting)
	 * @return fluent API
	 */
	public LegacySortParameterBean setSortBy(String sortBy) {
		this.sortBy = sortBy;
		return this;
	}

	/**
	 * Set the sort order
	 * @param sortOrder asc or desc
	 * @return fluent API
	 */
	public LegacySortParameterBean setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
		return this;
	}

	/**
	 * Transform into the sort parameter bean: the attribute prefixed with + (ascending) or - (descending)
	 * @return sort parameter bean
	 */
	public SortParameterBean toSortParameterBean() {
		SortParameterBean sort = new SortParameterBean();
		if (sortBy != null) {
			sort.sort = ("desc".equalsIgnoreCase(sortOrder) ? "-" : "+") + sortBy;
		}
		return sort;
	}
}
