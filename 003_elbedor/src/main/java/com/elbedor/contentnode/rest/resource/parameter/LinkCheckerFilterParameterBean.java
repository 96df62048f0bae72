package com.elbedor.contentnode.rest.resource.parameter;

import com.elbedor.contentnode.rest.model.linkchecker.ExternalLinkStatus;

import java.util.List;
import java.util.Set;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

/**
 * Parameter bean for filtering the pages with external links
 */
public class LinkCheckerFilterParameterBean {
	/**
	 * Status of the links
	 */
	@QueryParam("status")
	public Set<ExternalLinkStatus> status;

	/**
	 * Node id
	 */
	@QueryParam("nodeId")
	public Integer nodeId;

	/**
	 * True for pages the user may edit only
	 */
	@QueryParam("editable")
	@DefaultValue("false")
	public boolean editable = false;

	/**
	 * True for pages created by the user only
	 */
	@QueryParam("iscreator")
	@DefaultValue("false")
	public boolean creator = false;

	/**
	 * True for pages last edited by the user only
	 */
	@QueryParam("iseditor")
	@DefaultValue("false")
	public boolean editor = false;

	/**
	 * Languages (ids or codes, "0" for pages without language)
	 */
	@QueryParam("language")
	public Set<String> language;

	/**
	 * Online status of the pages
	 */
	@QueryParam("online")
	public Boolean online;
}
