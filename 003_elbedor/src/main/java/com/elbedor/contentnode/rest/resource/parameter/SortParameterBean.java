package com.elbedor.contentnode.rest.resource.parameter;

import javax.ws.rs.QueryParam;

/**
 * Parameter bean for sorting lists: the attribute, with a leading "-" for descending order (e.g. "-name")
 */
public class SortParameterBean {
	/**
	 * Sort attribute
	 */
	@QueryParam("sort")
	public String sort;
}
