package com.elbedor.contentnode.rest.model;

/**
 * REST model of a file, as the content server's REST API answers it.
 */
public class File extends ContentNodeItem {
	private static final long serialVersionUID = 1817016528L;
}
