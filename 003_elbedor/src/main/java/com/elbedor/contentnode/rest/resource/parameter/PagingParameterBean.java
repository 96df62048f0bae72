package com.elbedor.contentnode.rest.resource.parameter;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

/**
 * Parameter bean for paging lists
 */
public class PagingParameterBean {
	/**
	 * Page number (starting with 1)
	 */
	@QueryParam("page")
	@DefaultValue("1")
	public int pageNumber = 1;

	/**
	 * Page size (-1 for all items)
	 */
	@QueryParam("pageSize")
	@DefaultValue("-1")
	public int pageSize = -1;
}
