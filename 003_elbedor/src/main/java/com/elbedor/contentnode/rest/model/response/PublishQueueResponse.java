package com.elbedor.contentnode.rest.model.response;

import java.util.Map;

/**
 * Publish queue counts per node
 */
public class PublishQueueResponse extends GenericResponse {
	private static final long serialVersionUID = 2672026301L;

	private Map<Integer, PublishQueueCounts> nodes;

	/**
	 * Get the publish queue counts by node id
	 * @return publish queue counts by node id
	 */
	public Map<Integer, PublishQueueCounts> getNodes() {
		return nodes;
	}

	/**
	 * Set the publish queue counts by node id
	 * @param nodes publish queue counts by node id
	 */
	public void setNodes(Map<Integer, PublishQueueCounts> nodes) {
		this.nodes = nodes;
	}
}
