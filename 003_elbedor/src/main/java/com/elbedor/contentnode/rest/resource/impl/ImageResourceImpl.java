/*
 * Serves images over REST under /image. It loads one image with its object tags, lists images in a
 * folder, unlocalizes an image and lists syncable objects. The load endpoint opens a channel
 * transaction for the requested node and loads the file with view or edit permission. It then
 * switches to the node's channel variant when that variant is an image, and builds the model with
 * tags keyed by an "object." prefix. The other endpoints pass the ImageFile class, or a converter
 * from ImageFile to model, to inherited helpers. A missing image becomes a NOTFOUND response code
 * rather than an exception.
 */
package com.elbedor.contentnode.rest.resource.impl;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.ChannelTrx;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.ObjectTag;
import com.elbedor.contentnode.perm.PermHandler.ObjectPermission;
import com.elbedor.contentnode.rest.exceptions.EntityNotFoundException;
import com.elbedor.contentnode.rest.model.Image;
import com.elbedor.contentnode.rest.model.Tag;
import com.elbedor.contentnode.rest.model.request.UnlocalizeRequest;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.ReferencedSyncableObjectsListResponse;
import com.elbedor.contentnode.rest.model.response.ImageListResponse;
import com.elbedor.contentnode.rest.model.response.ImageLoadResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;
import com.elbedor.contentnode.rest.resource.ImageResource;
import com.elbedor.contentnode.rest.resource.parameter.EditableParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.FileListParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.FilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.InFolderParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.SortParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.WastebinParameterBean;
import com.elbedor.contentnode.rest.util.MiscUtils;
import com.elbedor.contentnode.rest.util.ModelBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.BeanParam;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

/**
 * Images of the content server
 */
@Path("/image")
public class ImageResourceImpl extends AuthenticatedContentNodeResource implements ImageResource {

	/**
	 * Load the image, which the user must be allowed to view
	 * @param id image id
	 * @return response with the image (NOTFOUND when it does not exist)
	 * @throws NodeException
	 */
	public ImageLoadResponse load(String id) throws NodeException {
		// Calls the full overload with every flag false and no node or package, so view permission
		// is enough and no channel variant is looked up.
		return load(id, false, false, null, null);
	}

	@Override
	@GET
	@Path("/load/{id}")
	public ImageLoadResponse load(@PathParam("id") String id, @QueryParam("update") @DefaultValue("false") boolean update,
			@QueryParam("construct") @DefaultValue("false") boolean construct, @QueryParam("nodeId") Integer nodeId,
			@QueryParam("package") String stagingPackageName) throws NodeException {
		ImageLoadResponse response = new ImageLoadResponse();
		// The ChannelTrx is closed by try-with-resources, so the channel context for nodeId lasts
		// only while the image is loaded and its model is built.
		try (ChannelTrx ctrx = channelTrx(nodeId)) {
			// update=true demands edit permission instead of view, so a caller can check
			// editability through the same endpoint.
			com.elbedor.contentnode.object.ImageFile object = MiscUtils.load(com.elbedor.contentnode.object.ImageFile.class, id, update ? ObjectPermission.edit : ObjectPermission.view);
			// A file that loads but is not an image is treated like a missing one, so the caller
			// gets NOTFOUND and never a non-image file.
			if (!object.isImage()) {
				throw new EntityNotFoundException("Image " + id + " does not exist");
			}
			// Both null and 0 mean no node, so no channel variant is looked up.
			if (nodeId != null && nodeId != 0) {
				com.elbedor.contentnode.object.File variant = object.getChannelVariant(getTransaction().getObject(Node.class, nodeId));
				// The variant replaces the loaded object only when it is an ImageFile; a null or
				// non-image variant leaves the original in place.
				object = variant instanceof com.elbedor.contentnode.object.ImageFile ? (com.elbedor.contentnode.object.ImageFile) variant : object;
			}
			Image model = ModelBuilder.getImage(object);
			Map<String, Tag> tags = new LinkedHashMap<>();
			for (Map.Entry<String, ObjectTag> entry : object.getObjectTags().entrySet()) {
				tags.put("object." + entry.getKey(), ModelBuilder.getTag(entry.getValue(), Tag.Type.OBJECTTAG));
			}
			model.setTags(tags);
			response.setImage(model);
			response.setResponseInfo(ResponseInfo.ok("Loaded image with id { " + id + " } successfully"));
		} catch (EntityNotFoundException e) {
			// Only EntityNotFoundException becomes a response here; any other NodeException
			// reaches the caller.
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, e.getMessage()));
		}
		return response;
	}

	@Override
	@GET
	public ImageListResponse list(@BeanParam InFolderParameterBean inFolder, @BeanParam FileListParameterBean fileListParams, @BeanParam FilterParameterBean filter,
			@BeanParam SortParameterBean sorting, @BeanParam PagingParameterBean paging, @BeanParam EditableParameterBean editableParams,
			@BeanParam WastebinParameterBean wastebinParams) throws NodeException {
		// listFiles fills the given ImageListResponse, and the lambda turns each file into the
		// REST Image model by casting it to ImageFile.
		return listFiles(new ImageListResponse(), true, file -> ModelBuilder.getImage((com.elbedor.contentnode.object.ImageFile) file), inFolder, fileListParams, filter, sorting, paging, editableParams, wastebinParams);
	}

	@Override
	@POST
	@Path("/unlocalize/{id}")
	public GenericResponse unlocalize(@PathParam("id") Integer id, UnlocalizeRequest request) throws NodeException {
		// Uses the shared unlocalize logic with ImageFile as the object class.
		return unlocalize(com.elbedor.contentnode.object.ImageFile.class, id, request);
	}

	@Override
	@GET
	@Path("/syncableObjects")
	public ReferencedSyncableObjectsListResponse getSyncableObjects(@QueryParam("ids") List<Integer> ids, @QueryParam("srcNodeId") Integer srcNodeId,
			@QueryParam("dstNodeId") Integer dstNodeId) throws NodeException {
		// Uses the shared syncable-objects lookup with ImageFile as the object class.
		return getSyncableObjects(com.elbedor.contentnode.object.ImageFile.class, ids, srcNodeId, dstNodeId);
	}
}
