package com.elbedor.contentnode.rest.model.linkchecker;

import java.io.Serializable;

/**
 * One check of an external link: time, status and reason
 */
public class ExternalLinkCheckHistoryEntry implements Serializable {
	private static final long serialVersionUID = -1936224526367346101L;

	private int timestamp;

	private ExternalLinkStatus status;

	private String reason;

	/**
	 * Get the time of the check
	 * @return timestamp in seconds
	 */
	public int getTimestamp() {
		return timestamp;
	}

	/**
	 * Set the time of the check
	 * @param timestamp timestamp in seconds
	 * @return fluent API
	 */
	public ExternalLinkCheckHistoryEntry setTimestamp(int timestamp) {
		this.timestamp = timestamp;
		return this;
	}

	/**
	 * Get the status
	 * @return status
	 */
	public ExternalLinkStatus getStatus() {
		return status;
	}

	/**
	 * Set the status
	 * @param status status
	 * @return fluent API
	 */
	public ExternalLinkCheckHistoryEntry setStatus(ExternalLinkStatus status) {
		this.status = status;
		return this;
	}

	/**
	 * Get the reason
	 * @return reason
	 */
	public String getReason() {
		return reason;
	}

	/**
	 * Set the reason
	 * @param reason reason
	 * @return fluent API
	 */
	public ExternalLinkCheckHistoryEntry setReason(String reason) {
		this.reason = reason;
		return this;
	}
}
