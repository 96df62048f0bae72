package com.elbedor.contentnode.rest.model.response.page;

import com.elbedor.contentnode.rest.model.Page;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import java.util.List;

/**
 * Response of copying pages
 */
public class PageCopyResponse extends GenericResponse {
	private static final long serialVersionUID = 1379121540L;

	private List<Page> pages;

	/**
	 * Get the copied pages
	 * @return copied pages
	 */
	public List<Page> getPages() {
		return pages;
	}

	/**
	 * Set the copied pages
	 * @param pages copied pages
	 */
	public void setPages(List<Page> pages) {
		this.pages = pages;
	}
}
