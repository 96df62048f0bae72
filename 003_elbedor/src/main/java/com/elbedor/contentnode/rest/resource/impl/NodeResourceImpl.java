package com.elbedor.contentnode.rest.resource.impl;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.rest.exceptions.EntityNotFoundException;
import com.elbedor.contentnode.rest.model.Node;
import com.elbedor.contentnode.rest.model.response.NodeLoadResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;
import com.elbedor.contentnode.rest.util.MiscUtils;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

/**
 * Nodes of the content server
 */
@Path("/node")
public class NodeResourceImpl extends AuthenticatedContentNodeResource {

	/**
	 * Load the node, which the user must be allowed to view
	 * @param id node id
	 * @return response with the node (NOTFOUND when it does not exist)
	 * @throws NodeException
	 */
	@GET
	@Path("/load/{id}")
	public NodeLoadResponse load(@PathParam("id") String id) throws NodeException {
		NodeLoadResponse response = new NodeLoadResponse();
		try {
			com.elbedor.contentnode.object.Node object = MiscUtils.load(com.elbedor.contentnode.object.Node.class, id);
			Node model = new Node();
			model.setId(object.getId());
			response.setNode(model);
			response.setResponseInfo(ResponseInfo.ok("Loaded node " + id));
		} catch (EntityNotFoundException e) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, e.getMessage()));
		}
		return response;
	}
}
