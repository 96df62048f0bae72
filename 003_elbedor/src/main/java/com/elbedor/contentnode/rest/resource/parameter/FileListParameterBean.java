package com.elbedor.contentnode.rest.resource.parameter;

import javax.ws.rs.QueryParam;

/**
 * Parameter bean for lists of files or images
 */
public class FileListParameterBean {
	/**
	 * Id of the node (channel) in which the files are listed
	 */
	@QueryParam("nodeId")
	public Integer nodeId;

	/**
	 * True for only online, false for only offline files, null for all
	 */
	@QueryParam("online")
	public Boolean online;

	/**
	 * True for only inherited, false for only local files, null for all
	 */
	@QueryParam("inherited")
	public Boolean inherited;

	/**
	 * Set the node id
	 * @param nodeId node id
	 * @return fluent API
	 */
	public FileListParameterBean setNodeId(Integer nodeId) {
		this.nodeId = nodeId;
		return this;
	}

	/**
	 * Set the online filter
	 * @param online true for only online, false for only offline files, null for all
	 * @return fluent API
	 */
	public FileListParameterBean setOnline(Boolean online) {
		this.online = online;
		return this;
	}
}
