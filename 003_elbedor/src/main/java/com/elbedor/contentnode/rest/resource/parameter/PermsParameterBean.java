package com.elbedor.contentnode.rest.resource.parameter;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

/**
 * Parameter bean for adding the permissions of the user on the listed objects
 */
public class PermsParameterBean {
	/**
	 * True to add the permissions
	 */
	@QueryParam("privileges")
	@DefaultValue("false")
	public boolean privileges = false;
}
