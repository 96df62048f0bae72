package com.elbedor.contentnode.rest.model.request.page;

import java.io.Serializable;

/**
 * A folder (in a channel) into which a page is copied
 */
public class TargetFolder implements Serializable {
	private static final long serialVersionUID = 937054288L;

	private Integer id;

	private Integer channelId;

	/**
	 * Create an empty instance
	 */
	public TargetFolder() {
	}

	/**
	 * Create an instance with folder and channel id
	 * @param id folder id
	 * @param channelId channel id
	 */
	public TargetFolder(Integer id, Integer channelId) {
		this.id = id;
		this.channelId = channelId;
	}

	/**
	 * Get the id of the folder
	 * @return id of the folder
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * Set the id of the folder
	 * @param id id of the folder
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * Get the id of the channel
	 * @return id of the channel
	 */
	public Integer getChannelId() {
		return channelId;
	}

	/**
	 * Set the id of the channel
	 * @param channelId id of the channel
	 */
	public void setChannelId(Integer channelId) {
		this.channelId = channelId;
	}
}
