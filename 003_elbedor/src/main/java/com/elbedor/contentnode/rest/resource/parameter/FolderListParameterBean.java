package com.elbedor.contentnode.rest.resource.parameter;

import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

/**
 * Parameter bean for lists of folders
 */
public class FolderListParameterBean implements Cloneable {
	/**
	 * Id of the node (channel) in which the folders are listed
	 */
	@QueryParam("nodeId")
	public Integer nodeId;

	/**
	 * True to list the folders as tree (with their subfolders)
	 */
	@QueryParam("tree")
	@DefaultValue("false")
	public boolean tree = false;

	/**
	 * Ids of the folders of which the subfolders are listed too (tree mode)
	 */
	@QueryParam("recId")
	public List<String> recursiveIds;

	/**
	 * True to add the privileges of the user to the folders
	 */
	@QueryParam("privileges")
	@DefaultValue("false")
	public boolean addPrivileges = false;

	/**
	 * True for only inherited, false for only local folders, null for all
	 */
	@QueryParam("inherited")
	public Boolean inherited;

	/**
	 * Set the node id
	 * @param nodeId node id
	 * @return fluent API
	 */
	public FolderListParameterBean setNodeId(Integer nodeId) {
		this.nodeId = nodeId;
		return this;
	}

	/**
	 * Set the inherited filter
	 * @param inherited true for only inherited, false for only local folders, null for all
	 * @return fluent API
	 */
	public FolderListParameterBean setInherited(Boolean inherited) {
		this.inherited = inherited;
		return this;
	}

	@Override
	public FolderListParameterBean clone() {
		try {
			return (FolderListParameterBean) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
