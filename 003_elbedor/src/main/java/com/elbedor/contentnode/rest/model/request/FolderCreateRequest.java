package com.elbedor.contentnode.rest.model.request;

import java.io.Serializable;

/**
 * Request to create a folder
 */
public class FolderCreateRequest implements Serializable {
	private static final long serialVersionUID = 2996331525L;

	private String motherId;

	private Integer nodeId;

	private String name;

	private String publishDir;

	private String description;

	private boolean failOnDuplicate;

	/**
	 * Get the id of the mother folder
	 * @return id of the mother folder
	 */
	public String getMotherId() {
		return motherId;
	}

	/**
	 * Set the id of the mother folder
	 * @param motherId id of the mother folder
	 */
	public void setMotherId(String motherId) {
		this.motherId = motherId;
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
	 * Get the name of the folder
	 * @return name of the folder
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the name of the folder
	 * @param name name of the folder
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Get the publish directory of the folder
	 * @return publish directory of the folder
	 */
	public String getPublishDir() {
		return publishDir;
	}

	/**
	 * Set the publish directory of the folder
	 * @param publishDir publish directory of the folder
	 */
	public void setPublishDir(String publishDir) {
		this.publishDir = publishDir;
	}

	/**
	 * Get the description of the folder
	 * @return description of the folder
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Set the description of the folder
	 * @param description description of the folder
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Get the flag whether creation fails on a duplicate name
	 * @return flag whether creation fails on a duplicate name
	 */
	public boolean isFailOnDuplicate() {
		return failOnDuplicate;
	}

	/**
	 * Set the flag whether creation fails on a duplicate name
	 * @param failOnDuplicate flag whether creation fails on a duplicate name
	 */
	public void setFailOnDuplicate(boolean failOnDuplicate) {
		this.failOnDuplicate = failOnDuplicate;
	}
}
