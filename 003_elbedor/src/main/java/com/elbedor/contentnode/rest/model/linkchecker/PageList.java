package com.elbedor.contentnode.rest.model.linkchecker;

import com.elbedor.contentnode.rest.model.response.AbstractListResponse;

/**
 * List of pages with external links
 */
public class PageList extends AbstractListResponse<PageWithExternalLinks> {
	private static final long serialVersionUID = 8207155380012345567L;
}
