package com.elbedor.contentnode.rest.resource.impl;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.rest.exceptions.EntityNotFoundException;
import com.elbedor.contentnode.rest.model.Image;
import com.elbedor.contentnode.rest.model.response.ImageLoadResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;
import com.elbedor.contentnode.rest.util.MiscUtils;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

/**
 * Images of the content server
 */
@Path("/image")
public class ImageResourceImpl extends AuthenticatedContentNodeResource {

	/**
	 * Load the image, which the user must be allowed to view
	 * @param id image id
	 * @return response with the image (NOTFOUND when it does not exist or is no image)
	 * @throws NodeException
	 */
	@GET
	@Path("/load/{id}")
	public ImageLoadResponse load(@PathParam("id") String id) throws NodeException {
		ImageLoadResponse response = new ImageLoadResponse();
		try {
			com.elbedor.contentnode.object.ImageFile object = MiscUtils.load(com.elbedor.contentnode.object.ImageFile.class, id);
			if (!object.isImage()) {
				throw new EntityNotFoundException("File " + id + " is no image");
			}
			Image model = new Image();
			model.setId(object.getId());
			response.setImage(model);
			response.setResponseInfo(ResponseInfo.ok("Loaded image " + id));
		} catch (EntityNotFoundException e) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, e.getMessage()));
		}
		return response;
	}
}
