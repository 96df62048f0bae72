package com.elbedor.contentnode.rest.model;

/**
 * REST model of a node, as the content server's REST API answers it.
 */
public class Node extends ContentNodeItem {
	private static final long serialVersionUID = 1317211064L;
}
