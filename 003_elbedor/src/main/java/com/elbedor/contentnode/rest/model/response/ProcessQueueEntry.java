package com.elbedor.contentnode.rest.model.response;

import java.io.Serializable;

/**
 * Entry of a process queue (tables &lt;type&gt;_processes)
 */
public class ProcessQueueEntry implements Serializable {
	private static final long serialVersionUID = 5206451187372744093L;

	private String id;

	private int entryId;

	private int objectId;

	private String objectType;

	private String processKey;

	private String data;

	private String state;

	private long timestamp;

	/**
	 * Get the id
	 * @return id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Set the id
	 * @param id id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Get the entryId
	 * @return entryId
	 */
	public int getEntryId() {
		return entryId;
	}

	/**
	 * Set the entryId
	 * @param entryId entryId
	 */
	public void setEntryId(int entryId) {
		this.entryId = entryId;
	}

	/**
	 * Get the objectId
	 * @return objectId
	 */
	public int getObjectId() {
		return objectId;
	}

	/**
	 * Set the objectId
	 * @param objectId objectId
	 */
	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	/**
	 * Get the objectType
	 * @return objectType
	 */
	public String getObjectType() {
		return objectType;
	}

	/**
	 * Set the objectType
	 * @param objectType objectType
	 */
	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	/**
	 * Get the processKey
	 * @return processKey
	 */
	public String getProcessKey() {
		return processKey;
	}

	/**
	 * Set the processKey
	 * @param processKey processKey
	 */
	public void setProcessKey(String processKey) {
		this.processKey = processKey;
	}

	/**
	 * Get the data
	 * @return data
	 */
	public String getData() {
		return data;
	}

	/**
	 * Set the data
	 * @param data data
	 */
	public void setData(String data) {
		this.data = data;
	}

	/**
	 * Get the state
	 * @return state
	 */
	public String getState() {
		return state;
	}

	/**
	 * Set the state
	 * @param state state
	 */
	public void setState(String state) {
		this.state = state;
	}

	/**
	 * Get the timestamp
	 * @return timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Set the timestamp
	 * @param timestamp timestamp
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

}
