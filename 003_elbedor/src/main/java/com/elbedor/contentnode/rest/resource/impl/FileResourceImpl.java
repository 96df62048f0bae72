package com.elbedor.contentnode.rest.resource.impl;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.rest.exceptions.EntityNotFoundException;
import com.elbedor.contentnode.rest.model.File;
import com.elbedor.contentnode.rest.model.response.FileLoadResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;
import com.elbedor.contentnode.rest.util.MiscUtils;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

/**
 * Files of the content server
 */
@Path("/file")
public class FileResourceImpl extends AuthenticatedContentNodeResource {

	/**
	 * Load the file, which the user must be allowed to view
	 * @param id file id
	 * @return response with the file (NOTFOUND when it does not exist)
	 * @throws NodeException
	 */
	@GET
	@Path("/load/{id}")
	public FileLoadResponse load(@PathParam("id") String id) throws NodeException {
		FileLoadResponse response = new FileLoadResponse();
		try {
			com.elbedor.contentnode.object.File object = MiscUtils.load(com.elbedor.contentnode.object.File.class, id);
			File model = new File();
			model.setId(object.getId());
			response.setFile(model);
			response.setResponseInfo(ResponseInfo.ok("Loaded file " + id));
		} catch (EntityNotFoundException e) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, e.getMessage()));
		}
		return response;
	}
}
