package com.elbedor.contentnode.rest.model.request;

import java.io.Serializable;

/**
 * Request to set the startpage of a folder
 */
public class StartpageRequest implements Serializable {
	private static final long serialVersionUID = 3638009311L;

	private int pageId;

	/**
	 * Get the id of the page
	 * @return id of the page
	 */
	public int getPageId() {
		return pageId;
	}

	/**
	 * Set the id of the page
	 * @param pageId id of the page
	 */
	public void setPageId(int pageId) {
		this.pageId = pageId;
	}
}
