package com.elbedor.contentnode.rest.resource.parameter;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

/**
 * Parameter bean for filtering lists of publishable objects (pages, forms)
 */
public class PublishableParameterBean {
	/**
	 * True for only objects created by the user
	 */
	@QueryParam("iscreator")
	@DefaultValue("false")
	public boolean creator = false;

	/**
	 * True for only objects last edited by the user
	 */
	@QueryParam("iseditor")
	@DefaultValue("false")
	public boolean editor = false;

	/**
	 * True for only objects last published by the user
	 */
	@QueryParam("ispublisher")
	@DefaultValue("false")
	public boolean publisher = false;

	/**
	 * True for only online, false for only offline objects, null for all
	 */
	@QueryParam("online")
	public Boolean online;

	/**
	 * True for only modified, false for only unmodified objects, null for all
	 */
	@QueryParam("modified")
	public Boolean modified;
}
