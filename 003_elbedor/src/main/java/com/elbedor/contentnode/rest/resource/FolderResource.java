package com.elbedor.contentnode.rest.resource;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.rest.model.request.FolderCreateRequest;
import com.elbedor.contentnode.rest.model.request.FolderSaveRequest;
import com.elbedor.contentnode.rest.model.request.MultiPushToMasterRequest;
import com.elbedor.contentnode.rest.model.request.PushToMasterRequest;
import com.elbedor.contentnode.rest.model.request.StartpageRequest;
import com.elbedor.contentnode.rest.model.request.UnlocalizeRequest;
import com.elbedor.contentnode.rest.model.response.FileListResponse;
import com.elbedor.contentnode.rest.model.response.FolderListResponse;
import com.elbedor.contentnode.rest.model.response.FolderLoadResponse;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.LegacyFileListResponse;
import com.elbedor.contentnode.rest.model.response.LegacyFolderListResponse;
import com.elbedor.contentnode.rest.model.response.LegacyPageListResponse;
import com.elbedor.contentnode.rest.model.response.LocalizationInfo;
import com.elbedor.contentnode.rest.model.response.TemplateListResponse;
import com.elbedor.contentnode.rest.resource.parameter.EditableParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.FileListParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.FilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.FolderListParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.InFolderParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.LegacyFilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.LegacyPagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.LegacySortParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PageListParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PublishableParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.SortParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.WastebinParameterBean;

import java.util.List;

/**
 * Resource for folders and the objects in folders
 */
public interface FolderResource {
	/**
	 * Create a folder
	 * @param request request with the mother folder and the folder data
	 * @return response with the created folder
	 * @throws NodeException
	 */
	FolderLoadResponse create(FolderCreateRequest request) throws NodeException;

	/**
	 * Save the folder data of the request into the folder
	 * @param id folder id
	 * @param request request with the folder data
	 * @return response
	 * @throws NodeException
	 */
	GenericResponse save(String id, FolderSaveRequest request) throws NodeException;

	/**
	 * Load the folder
	 * @param id folder id
	 * @param update true to load for updating
	 * @param privileges true to add the privileges
	 * @param construct true to add the constructs of the tags
	 * @param nodeId node (channel) in which the folder is loaded, may be null
	 * @param stagingPackageName staging package for the staging status, may be null
	 * @return response with the folder
	 * @throws NodeException
	 */
	FolderLoadResponse load(String id, boolean update, boolean privileges, boolean construct, Integer nodeId, String stagingPackageName)
			throws NodeException;

	/**
	 * Delete the folder
	 * @param id folder id
	 * @param nodeId node (channel) id, may be null
	 * @return response
	 * @throws NodeException
	 */
	GenericResponse delete(String id, Integer nodeId) throws NodeException;

	/**
	 * List the subfolders of a folder
	 * @param inFolder mother folder
	 * @param folderListParams folder list parameters
	 * @param filter filter
	 * @param sorting sorting
	 * @param paging paging
	 * @param editableParams editable parameters
	 * @param wastebinParams wastebin parameters
	 * @return list of folders
	 * @throws NodeException
	 */
	FolderListResponse list(InFolderParameterBean inFolder, FolderListParameterBean folderListParams, FilterParameterBean filter, SortParameterBean sorting,
			PagingParameterBean paging, EditableParameterBean editableParams, WastebinParameterBean wastebinParams) throws NodeException;

	/**
	 * List the subfolders of a folder (older form)
	 * @param id folder id
	 * @param recursiveIds ids of the folders that are listed recursively, may be null
	 * @param addPrivileges true to add the privileges
	 * @param inFolder mother folder
	 * @param folderListParams folder list parameters
	 * @param filter filter
	 * @param sorting sorting
	 * @param paging paging
	 * @param editableParams editable parameters
	 * @param wastebinParams wastebin parameters
	 * @return list of folders
	 * @throws NodeException
	 */
	LegacyFolderListResponse getFolders(String id, List<String> recursiveIds, boolean addPrivileges, InFolderParameterBean inFolder,
			FolderListParameterBean folderListParams, LegacyFilterParameterBean filter, LegacySortParameterBean sorting, LegacyPagingParameterBean paging,
			EditableParameterBean editableParams, WastebinParameterBean wastebinParams) throws NodeException;

	/**
	 * List the pages of a folder (older form)
	 * @param id folder id
	 * @param inFolder folder
	 * @param pageListParams page list parameters
	 * @param filter filter
	 * @param sorting sorting
	 * @param paging paging
	 * @param publishParams publish status parameters
	 * @param wastebinParams wastebin parameters
	 * @return list of pages
	 * @throws NodeException
	 */
	LegacyPageListResponse getPages(String id, InFolderParameterBean inFolder, PageListParameterBean pageListParams, LegacyFilterParameterBean filter,
			LegacySortParameterBean sorting, LegacyPagingParameterBean paging, PublishableParameterBean publishParams, WastebinParameterBean wastebinParams)
			throws NodeException;

	/**
	 * List the files of a folder (older form)
	 * @param id folder id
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
	LegacyFileListResponse getFiles(String id, InFolderParameterBean inFolder, FileListParameterBean fileListParams, LegacyFilterParameterBean filter,
			LegacySortParameterBean sorting, LegacyPagingParameterBean paging, EditableParameterBean editableParams, WastebinParameterBean wastebinParams)
			throws NodeException;

	/**
	 * List the images of a folder (older form)
	 * @param id folder id
	 * @param inFolder folder
	 * @param fileListParams file list parameters
	 * @param filter filter
	 * @param sorting sorting
	 * @param paging paging
	 * @param editableParams editable parameters
	 * @param wastebinParams wastebin parameters
	 * @return list of images
	 * @throws NodeException
	 */
	LegacyFileListResponse getImages(String id, InFolderParameterBean inFolder, FileListParameterBean fileListParams, LegacyFilterParameterBean filter,
			LegacySortParameterBean sorting, LegacyPagingParameterBean paging, EditableParameterBean editableParams, WastebinParameterBean wastebinParams)
			throws NodeException;

	/**
	 * List the files of a folder (oldest form)
	 * @param id folder id
	 * @param skipCount number of skipped files
	 * @param maxItems maximum number of files, -1 for all
	 * @param nodeId node (channel) id, may be null
	 * @param search search string for the name, may be null
	 * @param recursive true to list the files of the subfolders too
	 * @param sortBy sort attribute, may be null for the name
	 * @param sortOrder "asc" or "desc"
	 * @param online online status, may be null
	 * @param inherited inherited status, may be null
	 * @param createdSince timestamp after which the files were created, 0 for all
	 * @param editedSince timestamp after which the files were edited, 0 for all
	 * @param creator part of the login of the creator, may be null
	 * @param editor part of the login of the last editor, may be null
	 * @return list of files
	 * @throws NodeException
	 */
	FileListResponse getFiles(String id, Integer skipCount, Integer maxItems, Integer nodeId, String search, boolean recursive, String sortBy,
			String sortOrder, Boolean online, Boolean inherited, int createdSince, int editedSince, String creator, String editor) throws NodeException;

	/**
	 * List the templates of a folder
	 * @param id folder id
	 * @param nodeId node (channel) id, may be null
	 * @param search search string for the name, may be null
	 * @param checkPermission true to list only templates the user may view
	 * @param recursive true to list the templates of the subfolders too
	 * @param sortBy sort attribute, may be null for the name
	 * @param sortOrder "asc" or "desc"
	 * @param creator part of the login of the creator, may be null
	 * @param editor part of the login of the last editor, may be null
	 * @param createdSince timestamp after which the templates were created, 0 for all
	 * @param editedSince timestamp after which the templates were edited, 0 for all
	 * @param reduce true to leave out the template sources
	 * @param stagingPackageName staging package, may be null
	 * @param skipCount number of skipped templates, may be null
	 * @param maxItems maximum number of templates, -1 or null for all
	 * @return list of templates
	 * @throws NodeException
	 */
	TemplateListResponse getTemplates(String id, Integer nodeId, String search, boolean checkPermission, boolean recursive, String sortBy,
			String sortOrder, String creator, String editor, int createdSince, int editedSince, boolean reduce, String stagingPackageName, Integer skipCount,
			Integer maxItems) throws NodeException;

	/**
	 * Count the local, inherited and localized objects in the folder for the channel and its master nodes
	 * @param id folder id
	 * @param channelId channel id
	 * @param recursive true to count the objects in the subfolders too
	 * @return localization information
	 * @throws NodeException
	 */
	LocalizationInfo getLocalizationInfo(String id, Integer channelId, boolean recursive) throws NodeException;

	/**
	 * Push the localized folder to the master node
	 * @param id folder id
	 * @param request push request
	 * @return response
	 * @throws NodeException
	 */
	GenericResponse pushToMaster(Integer id, PushToMasterRequest request) throws NodeException;

	/**
	 * Push the localized folders to the master node
	 * @param request push request with the folder ids
	 * @return response
	 * @throws NodeException
	 */
	GenericResponse pushToMaster(MultiPushToMasterRequest request) throws NodeException;

	/**
	 * Remove the localized copy of the folder in the channel
	 * @param id folder id
	 * @param request unlocalize request
	 * @return response
	 * @throws NodeException
	 */
	GenericResponse unlocalize(Integer id, UnlocalizeRequest request) throws NodeException;

	/**
	 * Set the start page of the folder
	 * @param id folder id
	 * @param request request with the page id
	 * @return response
	 * @throws NodeException
	 */
	GenericResponse setStartpage(String id, StartpageRequest request) throws NodeException;
}
