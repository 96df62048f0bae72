package com.elbedor.contentnode.rest.model.response;

import com.elbedor.contentnode.rest.model.Node;

/**
 * REST response holding one node.
 */
public class NodeLoadResponse extends GenericResponse {
	private static final long serialVersionUID = 796009642L;

	private Node node;

	/**
	 * Get the node
	 * @return node
	 */
	public Node getNode() {
		return node;
	}

	/**
	 * Set the node
	 * @param node node
	 */
	public void setNode(Node node) {
		this.node = node;
	}
}
