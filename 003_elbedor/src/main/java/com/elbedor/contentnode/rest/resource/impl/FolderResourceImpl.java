package com.elbedor.contentnode.rest.resource.impl;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.rest.exceptions.EntityNotFoundException;
import com.elbedor.contentnode.rest.model.Folder;
import com.elbedor.contentnode.rest.model.response.FolderLoadResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;
import com.elbedor.contentnode.rest.util.MiscUtils;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

/**
 * Folders of the content server
 */
@Path("/folder")
public class FolderResourceImpl extends AuthenticatedContentNodeResource {

	/**
	 * Load the folder, which the user must be allowed to view
	 * @param id folder id
	 * @return response with the folder (NOTFOUND when it does not exist)
	 * @throws NodeException
	 */
	@GET
	@Path("/load/{id}")
	public FolderLoadResponse load(@PathParam("id") String id) throws NodeException {
		FolderLoadResponse response = new FolderLoadResponse();
		try {
			com.elbedor.contentnode.object.Folder object = MiscUtils.load(com.elbedor.contentnode.object.Folder.class, id);
			Folder model = new Folder();
			model.setId(object.getId());
			response.setFolder(model);
			response.setResponseInfo(ResponseInfo.ok("Loaded folder " + id));
		} catch (EntityNotFoundException e) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, e.getMessage()));
		}
		return response;
	}
}
