package com.elbedor.contentnode.rest.resource.parameter;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

/**
 * Parameter bean for paging lists in the legacy form (number of skipped items and maximum number of items)
 */
public class LegacyPagingParameterBean {
	/**
	 * Number of skipped items
	 */
	@QueryParam("skipCount")
	@DefaultValue("0")
	public int skipCount = 0;

	/**
	 * Maximum number of items (-1 for all)
	 */
	@QueryParam("maxItems")
	@DefaultValue("-1")
	public int maxItems = -1;

	/**
	 * Transform into the paging parameter bean (pages of maxItems items, starting with the page that holds item skipCount)
	 * @return paging parameter bean
	 */
	public PagingParameterBean toPagingParameterBean() {
		PagingParameterBean paging = new PagingParameterBean();
		if (maxItems > 0) {
			paging.pageSize = maxItems;
			paging.pageNumber = skipCount / maxItems + 1;
		}
		return paging;
	}
}
