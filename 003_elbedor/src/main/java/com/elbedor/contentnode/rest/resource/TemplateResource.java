package com.elbedor.contentnode.rest.resource;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.rest.model.request.UnlocalizeRequest;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.ReferencedSyncableObjectsListResponse;
import com.elbedor.contentnode.rest.model.response.TemplateLoadResponse;

import java.util.List;

/**
 * Resource for templates
 */
public interface TemplateResource {
	/**
	 * Load the template
	 * @param id template id
	 * @param nodeId node (channel) in which the template is loaded, may be null
	 * @param update true to load for updating
	 * @param construct true to add the constructs of the tags
	 * @return response with the template
	 * @throws NodeException
	 */
	TemplateLoadResponse get(String id, Integer nodeId, boolean update, boolean construct) throws NodeException;

	/**
	 * Remove the localized copy of the template in the channel
	 * @param id template id
	 * @param request unlocalize request
	 * @return response
	 * @throws NodeException
	 */
	GenericResponse unlocalize(Integer id, UnlocalizeRequest request) throws NodeException;

	/**
	 * Get the pages, files and images referenced by the templates, that must be synchronized with them from the source node into the target node
	 * @param ids template ids
	 * @param srcNodeId source node id
	 * @param dstNodeId target node id
	 * @return response with the referenced objects
	 * @throws NodeException
	 */
	ReferencedSyncableObjectsListResponse getSyncableObjects(List<Integer> ids, Integer srcNodeId, Integer dstNodeId) throws NodeException;
}
