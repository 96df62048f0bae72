package com.elbedor.contentnode.rest.model.linkchecker;

import java.io.Serializable;
import java.util.List;

/**
 * An external link found in the content of a page
 */
public class ExternalLink implements Serializable {
	private static final long serialVersionUID = 7318871460153094163L;

	private int id;

	private int contentId;

	private int contenttagId;

	private String contenttagName;

	private String partName;

	private int valueId;

	private String url;

	private String text;

	private ExternalLinkStatus lastStatus;

	private int lastCheckTimestamp;

	private String lastReason;

	private List<ExternalLinkCheckHistoryEntry> history;

	/**
	 * Get the id
	 * @return id
	 */
	public int getId() {
		return id;
	}

	/**
	 * Set the id
	 * @param id id
	 * @return fluent API
	 */
	public ExternalLink setId(int id) {
		this.id = id;
		return this;
	}

	/**
	 * Get the id of the content holding the link
	 * @return content id
	 */
	public int getContentId() {
		return contentId;
	}

	/**
	 * Set the id of the content holding the link
	 * @param contentId content id
	 * @return fluent API
	 */
	public ExternalLink setContentId(int contentId) {
		this.contentId = contentId;
		return this;
	}

	/**
	 * Get the name of the content tag holding the link
	 * @return content tag name
	 */
	public String getContenttagName() {
		return contenttagName;
	}

	/**
	 * Set the name of the content tag holding the link
	 * @param contenttagName content tag name
	 * @return fluent API
	 */
	public ExternalLink setContenttagName(String contenttagName) {
		this.contenttagName = contenttagName;
		return this;
	}

	/**
	 * Get the name of the part holding the link
	 * @return part name
	 */
	public String getPartName() {
		return partName;
	}

	/**
	 * Set the name of the part holding the link
	 * @param partName part name
	 * @return fluent API
	 */
	public ExternalLink setPartName(String partName) {
		this.partName = partName;
		return this;
	}

	/**
	 * Get the id of the value holding the link
	 * @return value id
	 */
	public int getValueId() {
		return valueId;
	}

	/**
	 * Set the id of the value holding the link
	 * @param valueId value id
	 * @return fluent API
	 */
	public ExternalLink setValueId(int valueId) {
		this.valueId = valueId;
		return this;
	}

	/**
	 * Get the id of the content tag holding the link
	 * @return content tag id
	 */
	public int getContenttagId() {
		return contenttagId;
	}

	/**
	 * Set the id of the content tag holding the link
	 * @param contenttagId content tag id
	 * @return fluent API
	 */
	public ExternalLink setContenttagId(int contenttagId) {
		this.contenttagId = contenttagId;
		return this;
	}

	/**
	 * Get the URL
	 * @return URL
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Set the URL
	 * @param url URL
	 * @return fluent API
	 */
	public ExternalLink setUrl(String url) {
		this.url = url;
		return this;
	}

	/**
	 * Get the link text
	 * @return text
	 */
	public String getText() {
		return text;
	}

	/**
	 * Set the link text
	 * @param text text
	 * @return fluent API
	 */
	public ExternalLink setText(String text) {
		this.text = text;
		return this;
	}

	/**
	 * Get the last status
	 * @return status
	 */
	public ExternalLinkStatus getLastStatus() {
		return lastStatus;
	}

	/**
	 * Set the last status
	 * @param lastStatus status
	 * @return fluent API
	 */
	public ExternalLink setLastStatus(ExternalLinkStatus lastStatus) {
		this.lastStatus = lastStatus;
		return this;
	}

	/**
	 * Get the time of the last check
	 * @return timestamp in seconds
	 */
	public int getLastCheckTimestamp() {
		return lastCheckTimestamp;
	}

	/**
	 * Set the time of the last check
	 * @param lastCheckTimestamp timestamp in seconds
	 * @return fluent API
	 */
	public ExternalLink setLastCheckTimestamp(int lastCheckTimestamp) {
		this.lastCheckTimestamp = lastCheckTimestamp;
		return this;
	}

	/**
	 * Get the reason of the last status
	 * @return reason
	 */
	public String getLastReason() {
		return lastReason;
	}

	/**
	 * Set the reason of the last status
	 * @param lastReason reason
	 * @return fluent API
	 */
	public ExternalLink setLastReason(String lastReason) {
		this.lastReason = lastReason;
		return this;
	}

	/**
	 * Get the status history
	 * @return history, may be null
	 */
	public List<ExternalLinkCheckHistoryEntry> getHistory() {
		return history;
	}

	/**
	 * Set the status history
	 * @param history history
	 * @return fluent API
	 */
	public ExternalLink setHistory(List<ExternalLinkCheckHistoryEntry> history) {
		this.history = history;
		return this;
	}
}
