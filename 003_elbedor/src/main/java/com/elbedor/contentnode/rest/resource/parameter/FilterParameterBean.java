package com.elbedor.contentnode.rest.resource.parameter;

import javax.ws.rs.QueryParam;

/**
 * Parameter bean for filtering lists by a query string
 */
public class FilterParameterBean {
	/**
	 * Query string
	 */
	@QueryParam("q")
	public String query;
}
