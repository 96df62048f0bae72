package com.elbedor.contentnode.rest.model.request;

import com.elbedor.contentnode.rest.model.Node;
import java.io.Serializable;

/**
 * Request to save a node
 */
public class NodeSaveRequest implements Serializable {
	private static final long serialVersionUID = 1018821063L;

	private Node node;

	private String description;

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

	/**
	 * Get the description
	 * @return description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Set the description
	 * @param description description
	 */
	public void setDescription(String description) {
		this.description = description;
	}
}
