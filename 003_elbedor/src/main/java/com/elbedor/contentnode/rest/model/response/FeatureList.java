package com.elbedor.contentnode.rest.model.response;

import com.elbedor.contentnode.rest.model.NodeFeature;

/**
 * List of the features activated for a node
 */
public class FeatureList extends AbstractListResponse<NodeFeature> {
	private static final long serialVersionUID = 1230857334L;

	/**
	 * Create an empty list
	 */
	public FeatureList() {
	}
}
