package com.elbedor.contentnode.rest.model.request.activiti;

import java.io.Serializable;

/**
 * Request to assign a page to a task
 */
public class PageTask implements Serializable {
	private static final long serialVersionUID = 2150781093622400813L;

	private Integer pageId;

	private String completeOn;

	/**
	 * Get the page id
	 * @return page id
	 */
	public Integer getPageId() {
		return pageId;
	}

	/**
	 * Set the page id
	 * @param pageId page id
	 */
	public void setPageId(Integer pageId) {
		this.pageId = pageId;
	}

	/**
	 * Get the action of the page that completes the task (e.g. "publish")
	 * @return action
	 */
	public String getCompleteOn() {
		return completeOn;
	}

	/**
	 * Set the action of the page that completes the task
	 * @param completeOn action
	 */
	public void setCompleteOn(String completeOn) {
		this.completeOn = completeOn;
	}
}
