package com.elbedor.contentnode.rest.model;

/**
 * REST model of a folder, as the content server's REST API answers it.
 */
public class Folder extends ContentNodeItem {
	private static final long serialVersionUID = 846914678L;
}
