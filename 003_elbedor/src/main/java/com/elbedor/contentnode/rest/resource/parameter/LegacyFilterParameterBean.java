package com.elbedor.contentnode.rest.resource.parameter;

import javax.ws.rs.QueryParam;

/**
 * Parameter bean for filtering lists in the legacy form (search string)
 */
public class LegacyFilterParameterBean {
	/**
	 * Search string
	 */
	@QueryParam("search")
	public String search;

	/**
	 * Transform into the filter parameter bean
	 * @return filter parameter bean
	 */
	public FilterParameterBean toFilterParameterBean() {
		FilterParameterBean filter = new FilterParameterBean();
		filter.query = search;
		return filter;
	}
}
