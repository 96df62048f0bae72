package com.elbedor.contentnode.rest.resource;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.rest.model.request.UnlocalizeRequest;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.ReferencedSyncableObjectsListResponse;
import com.elbedor.contentnode.rest.model.response.FileListResponse;
import com.elbedor.contentnode.rest.model.response.FileLoadResponse;
import com.elbedor.contentnode.rest.resource.parameter.EditableParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.FileListParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.FilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.InFolderParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.SortParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.WastebinParameterBean;

import java.util.List;

/**
 * Resource for files
 */
public interface FileResource {
	/**
	 * Load the file
	 * @param id file id
	 * @param update true to load for updating
	 * @param construct true to add the constructs of the tags
	 * @param nodeId node (channel) in which the file is loaded, may be null
	 * @param stagingPackageName staging package for the staging status, may be null
	 * @return response with the file
	 * @throws NodeException
	 */
	FileLoadResponse load(String id, boolean update, boolean construct, Integer nodeId, String stagingPackageName) throws NodeException;

	/**
	 * List the files in a folder
	 * @param inFolder folder
	 * @param fileListParams file list parameters
	 * @param filter filter
	 * @param sorting sorting
	 * @param paging paging
	 * @param editableParams editable parameters
	 * @param wastebinParams wastebin parameters
	 * @return list of files
	 * @throws NodeException
	 */
	FileListResponse list(InFolderParameterBean inFolder, FileListParameterBean fileListParams, FilterParameterBean filter, SortParameterBean sorting,
			PagingParameterBean paging, EditableParameterBean editableParams, WastebinParameterBean wastebinParams) throws NodeException;

	/**
	 * Remove the localized copy of the file in the channel
	 * @param id file id
	 * @param request unlocalize request
	 * @return response
	 * @throws NodeException
	 */
	GenericResponse unlocalize(Integer id, UnlocalizeRequest request) throws NodeException;

	/**
	 * Get the pages, files and images referenced by the files, that must be synchronized with them from the source node into the target node
	 * @param ids file ids
	 * @param srcNodeId source node id
	 * @param dstNodeId target node id
	 * @return response with the referenced objects
	 * @throws NodeException
	 */
	ReferencedSyncableObjectsListResponse getSyncableObjects(List<Integer> ids, Integer srcNodeId, Integer dstNodeId) throws NodeException;
}
