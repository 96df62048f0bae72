/*
 * Serves the /file REST endpoints: loading one file together with its object properties, listing
 * files, unlocalizing a file and reporting syncable objects. A load runs inside a channel
 * transaction opened for the requested node and closed by try-with-resources. Inside it the file
 * is first loaded with a permission check and is then swapped for that node's channel variant when
 * one exists. Listing, unlocalizing and the syncable-object lookup hand the File class or
 * ModelBuilder::getFile to the inherited helpers of AuthenticatedContentNodeResource.
 */
package com.elbedor.contentnode.rest.resource.impl;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.ChannelTrx;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.ObjectTag;
import com.elbedor.contentnode.perm.PermHandler.ObjectPermission;
import com.elbedor.contentnode.rest.exceptions.EntityNotFoundException;
import com.elbedor.contentnode.rest.model.File;
import com.elbedor.contentnode.rest.model.Tag;
import com.elbedor.contentnode.rest.model.request.UnlocalizeRequest;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.ReferencedSyncableObjectsListResponse;
import com.elbedor.contentnode.rest.model.response.FileListResponse;
import com.elbedor.contentnode.rest.model.response.FileLoadResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;
import com.elbedor.contentnode.rest.resource.FileResource;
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
 * Files of the content server
 */
@Path("/file")
public class FileResourceImpl extends AuthenticatedContentNodeResource implements FileResource {

	/**
	 * Load the file, which the user must be allowed to view
	 * @param id file id
	 * @return response with the file (NOTFOUND when it does not exist)
	 * @throws NodeException
	 */
	public FileLoadResponse load(String id) throws NodeException {
		// Passes update=false, so only view permission is required, and nodeId=null, so no channel
		// transaction node is set and no variant lookup happens.
		return load(id, false, false, null, null);
	}

	@Override
	@GET
	@Path("/load/{id}")
	public FileLoadResponse load(@PathParam("id") String id, @QueryParam("update") @DefaultValue("false") boolean update,
			@QueryParam("construct") @DefaultValue("false") boolean construct, @QueryParam("nodeId") Integer nodeId,
			@QueryParam("package") String stagingPackageName) throws NodeException {
		FileLoadResponse response = new FileLoadResponse();
		// The channel transaction is closed when the block exits, also when
		// EntityNotFoundException is thrown and turned into NOTFOUND below.
		try (ChannelTrx ctrx = channelTrx(nodeId)) {
			// With update=true the caller needs edit permission, otherwise view permission; a
			// missing file surfaces as EntityNotFoundException.
			com.elbedor.contentnode.object.File object = MiscUtils.load(com.elbedor.contentnode.object.File.class, id, update ? ObjectPermission.edit : ObjectPermission.view);
			// A node id of 0 is treated like no node. Otherwise the node's channel variant
			// replaces the loaded file, and when it has none the loaded file is kept.
			if (nodeId != null && nodeId != 0) {
				com.elbedor.contentnode.object.File variant = object.getChannelVariant(getTransaction().getObject(Node.class, nodeId));
				object = variant != null ? variant : object;
			}
			File model = ModelBuilder.getFile(object);
			Map<String, Tag> tags = new LinkedHashMap<>();
			for (Map.Entry<String, ObjectTag> entry : object.getObjectTags().entrySet()) {
				tags.put("object." + entry.getKey(), ModelBuilder.getTag(entry.getValue(), Tag.Type.OBJECTTAG));
			}
			model.setTags(tags);
			response.setFile(model);
			response.setResponseInfo(ResponseInfo.ok("Loaded file with id { " + id + " } successfully"));
		} catch (EntityNotFoundException e) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, e.getMessage()));
		}
		return response;
	}

	@Override
	@GET
	public FileListResponse list(@BeanParam InFolderParameterBean inFolder, @BeanParam FileListParameterBean fileListParams, @BeanParam FilterParameterBean filter,
			@BeanParam SortParameterBean sorting, @BeanParam PagingParameterBean paging, @BeanParam EditableParameterBean editableParams,
			@BeanParam WastebinParameterBean wastebinParams) throws NodeException {
		// All parameter beans go unchanged to the inherited listFiles, with ModelBuilder::getFile
		// converting each object into its REST model.
		return listFiles(new FileListResponse(), false, ModelBuilder::getFile, inFolder, fileListParams, filter, sorting, paging, editableParams, wastebinParams);
	}

	@Override
	@POST
	@Path("/unlocalize/{id}")
	public GenericResponse unlocalize(@PathParam("id") Integer id, UnlocalizeRequest request) throws NodeException {
		// Uses the generic inherited unlocalize, typed to file objects.
		return unlocalize(com.elbedor.contentnode.object.File.class, id, request);
	}

	@Override
	@GET
	@Path("/syncableObjects")
	public ReferencedSyncableObjectsListResponse getSyncableObjects(@QueryParam("ids") List<Integer> ids, @QueryParam("srcNodeId") Integer srcNodeId,
			@QueryParam("dstNodeId") Integer dstNodeId) throws NodeException {
		// Delegates to the inherited lookup, typed to file objects.
		return getSyncableObjects(com.elbedor.contentnode.object.File.class, ids, srcNodeId, dstNodeId);
	}
}
