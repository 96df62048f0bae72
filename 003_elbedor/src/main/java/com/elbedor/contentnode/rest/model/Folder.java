package com.elbedor.contentnode.rest.model;

import java.util.List;
import java.util.Map;

/**
 * REST model of a folder.
 */
public class Folder extends ContentNodeItem {
	private static final long serialVersionUID = 716123273L;

	private Integer motherId;

	private String description;

	private String publishDir;

	private Integer nodeId;

	private boolean inherited;

	private boolean master;

	private Integer masterNodeId;

	private Integer channelId;

	private Integer channelSetId;

	private Map<String, Tag> tags;

	private List<Folder> subfolders;

	/**
	 * Get the id of the mother folder
	 * @return id of the mother folder
	 */
	public Integer getMotherId() {
		return motherId;
	}

	/**
	 * Set the id of the mother folder
	 * @param motherId id of the mother folder
	 */
	public void setMotherId(Integer motherId) {
		this.motherId = motherId;
	}

	/**
	 * Get the description
	 * @return description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Set the description
	 * @param description description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Get the publish directory
	 * @return publish directory
	 */
	public String getPublishDir() {
		return publishDir;
	}

	/**
	 * Set the publish directory
	 * @param publishDir publish directory
	 */
	public void setPublishDir(String publishDir) {
		this.publishDir = publishDir;
	}

	/**
	 * Get the id of the node
	 * @return id of the node
	 */
	public Integer getNodeId() {
		return nodeId;
	}

	/**
	 * Set the id of the node
	 * @param nodeId id of the node
	 */
	public void setNodeId(Integer nodeId) {
		this.nodeId = nodeId;
	}

	/**
	 * Get the flag whether the folder is inherited from a master node
	 * @return flag whether the folder is inherited from a master node
	 */
	public boolean isInherited() {
		return inherited;
	}

	/**
	 * Set the flag whether the folder is inherited from a master node
	 * @param inherited flag whether the folder is inherited from a master node
	 */
	public void setInherited(boolean inherited) {
		this.inherited = inherited;
	}

	/**
	 * Get the flag whether the folder is a master object
	 * @return flag whether the folder is a master object
	 */
	public boolean isMaster() {
		return master;
	}

	/**
	 * Set the flag whether the folder is a master object
	 * @param master flag whether the folder is a master object
	 */
	public void setMaster(boolean master) {
		this.master = master;
	}

	/**
	 * Get the id of the node of the master object
	 * @return id of the node of the master object
	 */
	public Integer getMasterNodeId() {
		return masterNodeId;
	}

	/**
	 * Set the id of the node of the master object
	 * @param masterNodeId id of the node of the master object
	 */
	public void setMasterNodeId(Integer masterNodeId) {
		this.masterNodeId = masterNodeId;
	}

	/**
	 * Get the id of the channel of the object
	 * @return id of the channel of the object
	 */
	public Integer getChannelId() {
		return channelId;
	}

	/**
	 * Set the id of the channel of the object
	 * @param channelId id of the channel of the object
	 */
	public void setChannelId(Integer channelId) {
		this.channelId = channelId;
	}

	/**
	 * Get the channel set id
	 * @return channel set id
	 */
	public Integer getChannelSetId() {
		return channelSetId;
	}

	/**
	 * Set the channel set id
	 * @param channelSetId channel set id
	 */
	public void setChannelSetId(Integer channelSetId) {
		this.channelSetId = channelSetId;
	}

	/**
	 * Get the object tags by name
	 * @return object tags by name
	 */
	public Map<String, Tag> getTags() {
		return tags;
	}

	/**
	 * Set the object tags by name
	 * @param tags object tags by name
	 */
	public void setTags(Map<String, Tag> tags) {
		this.tags = tags;
	}

	/**
	 * Get the subfolders (when loaded recursively)
	 * @return subfolders (when loaded recursively)
	 */
	public List<Folder> getSubfolders() {
		return subfolders;
	}

	/**
	 * Set the subfolders (when loaded recursively)
	 * @param subfolders subfolders (when loaded recursively)
	 */
	public void setSubfolders(List<Folder> subfolders) {
		this.subfolders = subfolders;
	}
}
