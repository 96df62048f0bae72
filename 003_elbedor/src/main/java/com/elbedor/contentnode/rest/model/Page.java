package com.elbedor.contentnode.rest.model;

/**
 * REST model of a page, as the content server's REST API answers it.
 */
public class Page extends ContentNodeItem {
	private static final long serialVersionUID = 3263024558L;
}
