package com.elbedor.contentnode.rest.model.request.page;

import java.io.Serializable;
import java.util.List;

/**
 * Request to copy pages into target folders
 */
public class PageCopyRequest implements Serializable {
	private static final long serialVersionUID = 4033237963L;

	private List<Integer> sourcePageIds;

	private List<TargetFolder> targetFolders;

	private Integer nodeId;

	private boolean createCopy;

	/**
	 * Get the ids of the pages to copy
	 * @return ids of the pages to copy
	 */
	public List<Integer> getSourcePageIds() {
		return sourcePageIds;
	}

	/**
	 * Set the ids of the pages to copy
	 * @param sourcePageIds ids of the pages to copy
	 */
	public void setSourcePageIds(List<Integer> sourcePageIds) {
		this.sourcePageIds = sourcePageIds;
	}

	/**
	 * Get the target folders
	 * @return target folders
	 */
	public List<TargetFolder> getTargetFolders() {
		return targetFolders;
	}

	/**
	 * Set the target folders
	 * @param targetFolders target folders
	 */
	public void setTargetFolders(List<TargetFolder> targetFolders) {
		this.targetFolders = targetFolders;
	}

	/**
	 * Get the id of the node (channel) of the source pages
	 * @return id of the node (channel) of the source pages
	 */
	public Integer getNodeId() {
		return nodeId;
	}

	/**
	 * Set the id of the node (channel) of the source pages
	 * @param nodeId id of the node (channel) of the source pages
	 */
	public void setNodeId(Integer nodeId) {
		this.nodeId = nodeId;
	}

	/**
	 * Get the flag whether a copy is created when a page with the name already exists in the target folder
	 * @return flag whether a copy is created when a page with the name already exists in the target folder
	 */
	public boolean isCreateCopy() {
		return createCopy;
	}

	/**
	 * Set the flag whether a copy is created when a page with the name already exists in the target folder
	 * @param createCopy flag whether a copy is created when a page with the name already exists in the target folder
	 */
	public void setCreateCopy(boolean createCopy) {
		this.createCopy = createCopy;
	}
}
