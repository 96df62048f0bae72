package com.elbedor.contentnode.rest.resource;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.rest.model.request.ContentTagCreateRequest;
import com.elbedor.contentnode.rest.model.request.LinksType;
import com.elbedor.contentnode.rest.model.request.PageCreateRequest;
import com.elbedor.contentnode.rest.model.request.PageOfflineRequest;
import com.elbedor.contentnode.rest.model.request.PagePreviewRequest;
import com.elbedor.contentnode.rest.model.request.PagePublishRequest;
import com.elbedor.contentnode.rest.model.request.PageSaveRequest;
import com.elbedor.contentnode.rest.model.request.UnlocalizeRequest;
import com.elbedor.contentnode.rest.model.request.page.PageCopyRequest;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.ReferencedSyncableObjectsListResponse;
import com.elbedor.contentnode.rest.model.response.PageListResponse;
import com.elbedor.contentnode.rest.model.response.PageLoadResponse;
import com.elbedor.contentnode.rest.model.response.PagePreviewResponse;
import com.elbedor.contentnode.rest.model.response.PageRenderResponse;
import com.elbedor.contentnode.rest.model.response.TagCreateResponse;
import com.elbedor.contentnode.rest.model.response.page.PageCopyResponse;
import com.elbedor.contentnode.rest.resource.parameter.FilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.InFolderParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PageListParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PublishableParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.SortParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.WastebinParameterBean;

import java.util.List;

/**
 * Resource for pages
 */
public interface PageResource {
	/**
	 * Create a page
	 * @param request request with folder, template and page data
	 * @return response with the created page
	 * @throws NodeException
	 */
	PageLoadResponse create(PageCreateRequest request) throws NodeException;

	/**
	 * Copy pages into target folders
	 * @param request copy request
	 * @param waitMs milliseconds to wait for the copy (0 to wait until done)
	 * @return response with the copies
	 * @throws NodeException
	 */
	PageCopyResponse copy(PageCopyRequest request, long waitMs) throws NodeException;

	/**
	 * Save the page data of the request into the page
	 * @param id page id
	 * @param request request with the page data
	 * @return response
	 * @throws NodeException
	 */
	GenericResponse save(String id, PageSaveRequest request) throws NodeException;

	/**
	 * Load the page
	 * @param id page id
	 * @param update true to load for updating
	 * @param template true to add the template
	 * @param folder true to add the folder
	 * @param langvars true to add the language variants
	 * @param pagevars true to add the page variants
	 * @param workflow true to add the workflow
	 * @param translationstatus true to add the translation status
	 * @param versioninfo true to add the version information
	 * @param nodeId node (channel) in which the page is loaded, may be null
	 * @return response with the page
	 * @throws NodeException
	 */
	PageLoadResponse load(String id, boolean update, boolean template, boolean folder, boolean langvars, boolean pagevars, boolean workflow,
			boolean translationstatus, boolean versioninfo, Integer nodeId) throws NodeException;

	/**
	 * Load the page
	 * @param id page id
	 * @param update true to load for updating
	 * @param template true to add the template
	 * @param folder true to add the folder
	 * @param langvars true to add the language variants
	 * @param pagevars true to add the page variants
	 * @param workflow true to add the workflow
	 * @param translationstatus true to add the translation status
	 * @param versioninfo true to add the version information
	 * @param disinherited true to add the disinherited channels
	 * @param construct true to add the constructs of the tags
	 * @param nodeId node (channel) in which the page is loaded, may be null
	 * @param stagingPackageName staging package for the staging status, may be null
	 * @return response with the page
	 * @throws NodeException
	 */
	PageLoadResponse load(String id, boolean update, boolean template, boolean folder, boolean langvars, boolean pagevars, boolean workflow,
			boolean translationstatus, boolean versioninfo, boolean disinherited, boolean construct, Integer nodeId, String stagingPackageName)
			throws NodeException;

	/**
	 * List the pages in a folder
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
	PageListResponse list(InFolderParameterBean inFolder, PageListParameterBean pageListParams, FilterParameterBean filter, SortParameterBean sorting,
			PagingParameterBean paging, PublishableParameterBean publishParams, WastebinParameterBean wastebinParams) throws NodeException;

	/**
	 * Render the page of the request without saving it
	 * @param request request with the page
	 * @return response with the preview (FAILURE when an error occurred)
	 */
	PagePreviewResponse preview(PagePreviewRequest request);

	/**
	 * Publish the page
	 * @param id page id
	 * @param request publish request
	 * @return response
	 * @throws NodeException
	 */
	GenericResponse publish(String id, PagePublishRequest request) throws NodeException;

	/**
	 * Publish the page in the node
	 * @param id page id
	 * @param nodeId node (channel) id, may be null
	 * @param request publish request
	 * @return response
	 * @throws NodeException
	 */
	GenericResponse publish(String id, Integer nodeId, PagePublishRequest request) throws NodeException;

	/**
	 * Take the page offline
	 * @param id page id
	 * @param request offline request
	 * @return response
	 * @throws NodeException
	 */
	GenericResponse takeOffline(String id, PageOfflineRequest request) throws NodeException;

	/**
	 * Render the page
	 * @param id page id
	 * @param nodeId node (channel) id, may be null
	 * @param template template source to render instead of the page's template, may be null
	 * @param editMode true to render in edit mode
	 * @param proxyprefix proxy prefix, may be null
	 * @param linksType type of the rendered links
	 * @param tagmap true to render the tagmap entries into the properties
	 * @param inherited true to render the page of the master too
	 * @param publish true to render in publish mode
	 * @return response with the rendered content
	 * @throws NodeException
	 */
	PageRenderResponse render(String id, Integer nodeId, String template, boolean editMode, String proxyprefix, LinksType linksType, boolean tagmap,
			boolean inherited, boolean publish) throws NodeException;

	/**
	 * Find the page by its live URL
	 * @param update true to load for updating
	 * @param template true to add the template
	 * @param folder true to add the folder
	 * @param langvars true to add the language variants
	 * @param pagevars true to add the page variants
	 * @param workflow true to add the workflow
	 * @param translationstatus true to add the translation status
	 * @param versioninfo true to add the version information
	 * @param disinherited true to add the disinherited channels
	 * @param nodeId node id, may be null
	 * @param liveUrl live URL (host and path)
	 * @return response with the found page
	 * @throws NodeException
	 */
	PageLoadResponse search(boolean update, boolean template, boolean folder, boolean langvars, boolean pagevars, boolean workflow,
			boolean translationstatus, boolean versioninfo, boolean disinherited, Integer nodeId, String liveUrl) throws NodeException;

	/**
	 * Get the translation of the page into the language, creating it if it does not exist
	 * @param id page id
	 * @param language language code
	 * @param locked true to lock the translation
	 * @param channelId channel in which the translation is made, may be null
	 * @return response with the translation
	 * @throws NodeException
	 */
	PageLoadResponse translate(Integer id, String language, boolean locked, Integer channelId) throws NodeException;

	/**
	 * Delete the page
	 * @param id page id
	 * @param nodeId node (channel) id, may be null
	 * @return response
	 * @throws NodeException
	 */
	GenericResponse delete(String id, Integer nodeId) throws NodeException;

	/**
	 * Create a content tag in the page
	 * @param id page id
	 * @param constructId construct id, may be null when given in the request
	 * @param keyword construct keyword, may be null
	 * @param request request
	 * @return response with the tag
	 * @throws NodeException
	 */
	TagCreateResponse createTag(String id, Integer constructId, String keyword, ContentTagCreateRequest request) throws NodeException;

	/**
	 * Cancel the editing of the page: the page is restored to its last version and unlocked
	 * @param id page id
	 * @param nodeId node (channel) id, may be null
	 * @return response
	 * @throws NodeException
	 */
	GenericResponse cancel(Integer id, Integer nodeId) throws NodeException;

	/**
	 * Restore the contents of the page as they were at the version timestamp
	 * @param id page id
	 * @param versionTimestamp version timestamp
	 * @return response with the page
	 * @throws NodeException
	 */
	PageLoadResponse restoreVersion(String id, Integer versionTimestamp) throws NodeException;

	/**
	 * Remove the localized copy of the page in the channel
	 * @param id page id
	 * @param request unlocalize request
	 * @return response
	 * @throws NodeException
	 */
	GenericResponse unlocalize(Integer id, UnlocalizeRequest request) throws NodeException;

	/**
	 * Get the pages, files and images referenced by the pages, that must be synchronized with them from the source node into the target node
	 * @param ids page ids
	 * @param srcNodeId source node id
	 * @param dstNodeId target node id
	 * @return response with the referenced objects
	 * @throws NodeException
	 */
	ReferencedSyncableObjectsListResponse getSyncableObjects(List<Integer> ids, Integer srcNodeId, Integer dstNodeId) throws NodeException;
}
