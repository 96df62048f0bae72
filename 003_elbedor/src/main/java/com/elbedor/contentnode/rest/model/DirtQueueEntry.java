package com.elbedor.contentnode.rest.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Entry of the dirt queue
 */
public class DirtQueueEntry implements Serializable {
	private static final long serialVersionUID = 536716015L;

	private int id;

	private int objType;

	private int objId;

	private int timestamp;

	private String label;

	private boolean failed;

	private String failReason;

	/**
	 * Get the id of the entry
	 * @return id of the entry
	 */
	public int getId() {
		return id;
	}

	/**
	 * Set the id of the entry
	 * @param id id of the entry
	 * @return fluent API
	 */
	public DirtQueueEntry setId(int id) {
		this.id = id;
		return this;
	}

	/**
	 * Get the type of the dirted object
	 * @return type of the dirted object
	 */
	public int getObjType() {
		return objType;
	}

	/**
	 * Set the type of the dirted object
	 * @param objType type of the dirted object
	 * @return fluent API
	 */
	public DirtQueueEntry setObjType(int objType) {
		this.objType = objType;
		return this;
	}

	/**
	 * Get the id of the dirted object
	 * @return id of the dirted object
	 */
	public int getObjId() {
		return objId;
	}

	/**
	 * Set the id of the dirted object
	 * @param objId id of the dirted object
	 * @return fluent API
	 */
	public DirtQueueEntry setObjId(int objId) {
		this.objId = objId;
		return this;
	}

	/**
	 * Get the timestamp of the entry
	 * @return timestamp of the entry
	 */
	public int getTimestamp() {
		return timestamp;
	}

	/**
	 * Set the timestamp of the entry
	 * @param timestamp timestamp of the entry
	 * @return fluent API
	 */
	public DirtQueueEntry setTimestamp(int timestamp) {
		this.timestamp = timestamp;
		return this;
	}

	/**
	 * Get the label of the action
	 * @return label of the action
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Set the label of the action
	 * @param label label of the action
	 * @return fluent API
	 */
	public DirtQueueEntry setLabel(String label) {
		this.label = label;
		return this;
	}

	/**
	 * Get the flag whether the entry failed
	 * @return flag whether the entry failed
	 */
	public boolean isFailed() {
		return failed;
	}

	/**
	 * Set the flag whether the entry failed
	 * @param failed flag whether the entry failed
	 * @return fluent API
	 */
	public DirtQueueEntry setFailed(boolean failed) {
		this.failed = failed;
		return this;
	}

	/**
	 * Get the reason of the failure
	 * @return reason of the failure
	 */
	public String getFailReason() {
		return failReason;
	}

	/**
	 * Set the reason of the failure
	 * @param failReason reason of the failure
	 * @return fluent API
	 */
	public DirtQueueEntry setFailReason(String failReason) {
		this.failReason = failReason;
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		DirtQueueEntry other = (DirtQueueEntry) obj;
		return Objects.equals(id, other.id) && Objects.equals(objType, other.objType) && Objects.equals(objId, other.objId) && Objects.equals(timestamp, other.timestamp) && Objects.equals(label, other.label) && Objects.equals(failed, other.failed) && Objects.equals(failReason, other.failReason);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, objType, objId, timestamp, label, failed, failReason);
	}

	@Override
	public String toString() {
		return "DirtQueueEntry [" + "id=" + id + ", " + "objType=" + objType + ", " + "objId=" + objId + ", " + "timestamp=" + timestamp + ", " + "label=" + label + ", " + "failed=" + failed + ", " + "failReason=" + failReason + "]";
	}
}
