package com.elbedor.contentnode.rest.model;

import java.util.Map;

/**
 * REST model of a file.
 */
public class File extends ContentNodeItem {
	private static final long serialVersionUID = 2870479441L;

	private String description;

	private String fileType;

	private int fileSize;

	private Integer folderId;

	private boolean inherited;

	private boolean online;

	private boolean master;

	private Integer masterNodeId;

	private Integer channelId;

	private String liveUrl;

	private Map<String, Tag> tags;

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
	 * Get the mime type
	 * @return mime type
	 */
	public String getFileType() {
		return fileType;
	}

	/**
	 * Set the mime type
	 * @param fileType mime type
	 */
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	/**
	 * Get the size in bytes
	 * @return size in bytes
	 */
	public int getFileSize() {
		return fileSize;
	}

	/**
	 * Set the size in bytes
	 * @param fileSize size in bytes
	 */
	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * Get the id of the folder
	 * @return id of the folder
	 */
	public Integer getFolderId() {
		return folderId;
	}

	/**
	 * Set the id of the folder
	 * @param folderId id of the folder
	 */
	public void setFolderId(Integer folderId) {
		this.folderId = folderId;
	}

	/**
	 * Get the flag whether the file is inherited from a master node
	 * @return flag whether the file is inherited from a master node
	 */
	public boolean isInherited() {
		return inherited;
	}

	/**
	 * Set the flag whether the file is inherited from a master node
	 * @param inherited flag whether the file is inherited from a master node
	 */
	public void setInherited(boolean inherited) {
		this.inherited = inherited;
	}

	/**
	 * Get the flag whether the file is online
	 * @return flag whether the file is online
	 */
	public boolean isOnline() {
		return online;
	}

	/**
	 * Set the flag whether the file is online
	 * @param online flag whether the file is online
	 */
	public void setOnline(boolean online) {
		this.online = online;
	}

	/**
	 * Get the flag whether the file is a master object
	 * @return flag whether the file is a master object
	 */
	public boolean isMaster() {
		return master;
	}

	/**
	 * Set the flag whether the file is a master object
	 * @param master flag whether the file is a master object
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
	 * Get the live URL
	 * @return live URL
	 */
	public String getLiveUrl() {
		return liveUrl;
	}

	/**
	 * Set the live URL
	 * @param liveUrl live URL
	 */
	public void setLiveUrl(String liveUrl) {
		this.liveUrl = liveUrl;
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
}
