package com.elbedor.contentnode.rest.model.response;

import com.elbedor.contentnode.rest.model.Page;
import java.util.List;

/**
 * Page list in the legacy form (folder resource)
 */
public class LegacyPageListResponse extends AbstractLegacyListResponse {
	private static final long serialVersionUID = 2955921650L;

	private List<Page> pages;

	/**
	 * Get the pages
	 * @return pages
	 */
	public List<Page> getPages() {
		return pages;
	}

	/**
	 * Set the pages
	 * @param pages pages
	 */
	public void setPages(List<Page> pages) {
		this.pages = pages;
	}
}
