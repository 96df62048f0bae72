package com.elbedor.contentnode.rest.model.response;

import com.elbedor.contentnode.rest.model.Page;

/**
 * REST response holding one page.
 */
public class PageLoadResponse extends GenericResponse {
	private static final long serialVersionUID = 310311425L;

	private Page page;

	/**
	 * Get the page
	 * @return page
	 */
	public Page getPage() {
		return page;
	}

	/**
	 * Set the page
	 * @param page page
	 */
	public void setPage(Page page) {
		this.page = page;
	}
}
