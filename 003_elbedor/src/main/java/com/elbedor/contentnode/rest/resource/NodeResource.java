package com.elbedor.contentnode.rest.resource;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.rest.model.NodeFeature;
import com.elbedor.contentnode.rest.model.NodeFeatureModel;
import com.elbedor.contentnode.rest.model.request.NodeSaveRequest;
import com.elbedor.contentnode.rest.model.response.AbstractListResponse;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.NodeLoadResponse;
import com.elbedor.contentnode.rest.model.response.NodeSettingsResponse;
import com.elbedor.contentnode.rest.resource.parameter.FilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.SortParameterBean;

/**
 * Resource for nodes
 */
public interface NodeResource {
	/**
	 * Load the node
	 * @param nodeId node id
	 * @param update true to load the node for updating
	 * @return response with the node
	 * @throws NodeException
	 */
	NodeLoadResponse get(String nodeId, boolean update) throws NodeException;

	/**
	 * Save the data of the request into the node
	 * @param nodeId node id
	 * @param request request with the node data
	 * @return response
	 * @throws NodeException
	 */
	GenericResponse update(String nodeId, NodeSaveRequest request) throws NodeException;

	/**
	 * Get the features available per node (with name and description)
	 * @param filter filter
	 * @param sorting sorting
	 * @param paging paging
	 * @return list of features
	 * @throws NodeException
	 */
	AbstractListResponse<NodeFeatureModel> availableFeatures(FilterParameterBean filter, SortParameterBean sorting, PagingParameterBean paging)
			throws NodeException;

	/**
	 * Get the features activated for the node
	 * @param nodeId node id
	 * @param filter filter
	 * @param sorting sorting
	 * @param paging paging
	 * @return list of features
	 * @throws NodeException
	 */
	AbstractListResponse<NodeFeature> features(String nodeId, FilterParameterBean filter, SortParameterBean sorting, PagingParameterBean paging)
			throws NodeException;

	/**
	 * Activate the feature for the node
	 * @param nodeId node id
	 * @param feature feature
	 * @return response
	 * @throws NodeException
	 */
	GenericResponse activateFeature(String nodeId, NodeFeature feature) throws NodeException;

	/**
	 * Get the settings of the node from the configuration
	 * @param nodeId node id
	 * @return response with the settings (no data when the node has none)
	 * @throws NodeException
	 */
	NodeSettingsResponse settings(String nodeId) throws NodeException;
}
