package com.elbedor.contentnode.rest.resource.parameter;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

/**
 * Parameter bean for including objects of the wastebin into lists
 */
public class WastebinParameterBean {
	/**
	 * Ways of treating objects in the wastebin
	 */
	public static enum WastebinSearch {
		exclude, include, only
	}

	/**
	 * Way of treating objects in the wastebin
	 */
	@QueryParam("wastebin")
	@DefaultValue("exclude")
	public WastebinSearch wastebinSearch = WastebinSearch.exclude;
}
