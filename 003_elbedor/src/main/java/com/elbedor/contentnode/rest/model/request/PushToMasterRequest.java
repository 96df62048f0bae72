package com.elbedor.contentnode.rest.model.request;

import java.io.Serializable;
import java.util.List;

/**
 * Request to push objects of a channel to its master
 */
public class PushToMasterRequest implements Serializable {
	private static final long serialVersionUID = 430218109L;

	private int channelId;

	private int masterId;

	private List<Type> types;

	private boolean recursive;

	private int foregroundTime;

	/**
	 * Types of objects
	 */
	public static enum Type {
		page, folder, image, file, template
	}

	/**
	 * Get the id of the channel
	 * @return id of the channel
	 */
	public int getChannelId() {
		return channelId;
	}

	/**
	 * Set the id of the channel
	 * @param channelId id of the channel
	 */
	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	/**
	 * Get the id of the master node
	 * @return id of the master node
	 */
	public int getMasterId() {
		return masterId;
	}

	/**
	 * Set the id of the master node
	 * @param masterId id of the master node
	 */
	public void setMasterId(int masterId) {
		this.masterId = masterId;
	}

	/**
	 * Get the object types pushed
	 * @return object types pushed
	 */
	public List<Type> getTypes() {
		return types;
	}

	/**
	 * Set the object types pushed
	 * @param types object types pushed
	 */
	public void setTypes(List<Type> types) {
		this.types = types;
	}

	/**
	 * Get the flag whether folder contents are pushed recursively
	 * @return flag whether folder contents are pushed recursively
	 */
	public boolean isRecursive() {
		return recursive;
	}

	/**
	 * Set the flag whether folder contents are pushed recursively
	 * @param recursive flag whether folder contents are pushed recursively
	 */
	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	/**
	 * Get the time in ms the request waits in the foreground
	 * @return time in ms the request waits in the foreground
	 */
	public int getForegroundTime() {
		return foregroundTime;
	}

	/**
	 * Set the time in ms the request waits in the foreground
	 * @param foregroundTime time in ms the request waits in the foreground
	 */
	public void setForegroundTime(int foregroundTime) {
		this.foregroundTime = foregroundTime;
	}
}
