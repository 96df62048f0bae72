package com.elbedor.contentnode.rest.resource.parameter;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

/**
 * Parameter bean for restricting lists to objects the user may edit
 */
public class EditableParameterBean {
	/**
	 * True for only objects the user may edit
	 */
	@QueryParam("editable")
	@DefaultValue("false")
	public boolean editable = false;
}
