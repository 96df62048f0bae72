package com.elbedor.contentnode.rest.model.request;

import com.elbedor.contentnode.rest.model.Folder;
import java.io.Serializable;

/**
 * Request to save a folder
 */
public class FolderSaveRequest implements Serializable {
	private static final long serialVersionUID = 1269040117L;

	private Folder folder;

	private String motherId;

	private String name;

	private Integer nodeId;

	private boolean failOnDuplicate;

	/**
	 * Get the folder
	 * @return folder
	 */
	public Folder getFolder() {
		return folder;
	}

	/**
	 * Set the folder
	 * @param folder folder
	 */
	public void setFolder(Folder folder) {
		this.folder = folder;
	}

	/**
	 * Get the id of the new mother folder
	 * @return id of the new mother folder
	 */
	public String getMotherId() {
		return motherId;
	}

	/**
	 * Set the id of the new mother folder
	 * @param motherId id of the new mother folder
	 */
	public void setMotherId(String motherId) {
		this.motherId = motherId;
	}

	/**
	 * Get the new name of the folder
	 * @return new name of the folder
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the new name of the folder
	 * @param name new name of the folder
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Get the id of the node (channel)
	 * @return id of the node (channel)
	 */
	public Integer getNodeId() {
		return nodeId;
	}

	/**
	 * Set the id of the node (channel)
	 * @param nodeId id of the node (channel)
	 */
	public void setNodeId(Integer nodeId) {
		this.nodeId = nodeId;
	}

	/**
	 * Get the flag whether saving fails on a duplicate name
	 * @return flag whether saving fails on a duplicate name
	 */
	public boolean isFailOnDuplicate() {
		return failOnDuplicate;
	}

	/**
	 * Set the flag whether saving fails on a duplicate name
	 * @param failOnDuplicate flag whether saving fails on a duplicate name
	 */
	public void setFailOnDuplicate(boolean failOnDuplicate) {
		this.failOnDuplicate = failOnDuplicate;
	}
}
