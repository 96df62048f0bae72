package com.elbedor.contentnode.rest.resource;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.rest.model.linkchecker.CheckExternalLinkRequest;
import com.elbedor.contentnode.rest.model.linkchecker.CheckResponse;
import com.elbedor.contentnode.rest.model.linkchecker.ExternalLinkList;
import com.elbedor.contentnode.rest.model.linkchecker.ExternalLinkResponse;
import com.elbedor.contentnode.rest.model.linkchecker.ExternalLinkStatistics;
import com.elbedor.contentnode.rest.model.linkchecker.PageList;
import com.elbedor.contentnode.rest.model.linkchecker.ReplaceExternalLinkRequest;
import com.elbedor.contentnode.rest.model.linkchecker.UpdateExternalLinkStatusRequest;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.resource.parameter.FilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.LinkCheckerFilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PermsParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.SortParameterBean;

/**
 * Resource of the link checker
 */
public interface LinkCheckerResource {
	/**
	 * Get the numbers of valid, invalid and unchecked links
	 * @param nodeId node id (optional)
	 * @param online online status of the pages (optional)
	 * @return statistics
	 * @throws NodeException
	 */
	ExternalLinkStatistics getStats(Integer nodeId, Boolean online) throws NodeException;

	/**
	 * Get the pages with external links
	 * @param filter filter
	 * @param sorting sorting
	 * @param paging paging
	 * @param linkFilter link checker filter
	 * @param perms permissions
	 * @return page list
	 * @throws NodeException
	 */
	PageList getPages(FilterParameterBean filter, SortParameterBean sorting, PagingParameterBean paging, LinkCheckerFilterParameterBean linkFilter,
			PermsParameterBean perms) throws NodeException;

	/**
	 * Get the external links of a page
	 * @param pageId page id
	 * @return link list
	 * @throws NodeException
	 */
	ExternalLinkList getLinks(String pageId) throws NodeException;

	/**
	 * Set the status of links of a page
	 * @param pageId page id
	 * @param request request
	 * @return response
	 * @throws NodeException
	 */
	GenericResponse updateLinkStatus(String pageId, UpdateExternalLinkStatusRequest request) throws NodeException;

	/**
	 * Check a URL
	 * @param request request
	 * @return check result
	 * @throws Exception
	 */
	CheckResponse checkLink(CheckExternalLinkRequest request) throws Exception;

	/**
	 * Get a link of a page with its occurrences
	 * @param pageId page id
	 * @param linkId link id
	 * @return link response
	 * @throws NodeException
	 */
	ExternalLinkResponse getLink(String pageId, int linkId) throws NodeException;

	/**
	 * Replace a link
	 * @param pageId page id
	 * @param linkId link id
	 * @param waitMs wait time in milliseconds
	 * @param request request
	 * @return response
	 * @throws NodeException
	 */
	GenericResponse updateLink(String pageId, int linkId, long waitMs, ReplaceExternalLinkRequest request) throws NodeException;
}
