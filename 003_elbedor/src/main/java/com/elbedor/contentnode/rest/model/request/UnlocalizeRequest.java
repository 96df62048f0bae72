package com.elbedor.contentnode.rest.model.request;

import java.io.Serializable;
import java.util.List;

/**
 * Request to unlocalize objects of a channel
 */
public class UnlocalizeRequest implements Serializable {
	private static final long serialVersionUID = 2066581403L;

	private int channelId;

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
	 * Get the object types unlocalized
	 * @return object types unlocalized
	 */
	public List<Type> getTypes() {
		return types;
	}

	/**
	 * Set the object types unlocalized
	 * @param types object types unlocalized
	 */
	public void setTypes(List<Type> types) {
		this.types = types;
	}

	/**
	 * Get the flag whether folder contents are unlocalized recursively
	 * @return flag whether folder contents are unlocalized recursively
	 */
	public boolean isRecursive() {
		return recursive;
	}

	/**
	 * Set the flag whether folder contents are unlocalized recursively
	 * @param recursive flag whether folder contents are unlocalized recursively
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
