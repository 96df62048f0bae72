package com.elbedor.contentnode.rest.model.response;

import com.elbedor.contentnode.rest.model.NodeFeatureModel;

/**
 * List of the features that can be activated per node
 */
public class FeatureModelList extends AbstractListResponse<NodeFeatureModel> {
	private static final long serialVersionUID = 1672525637L;

	/**
	 * Create an empty list
	 */
	public FeatureModelList() {
	}
}
