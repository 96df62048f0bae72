package com.elbedor.contentnode.rest.resource;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.rest.model.response.ContentPackageLoadResponse;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.staging.ContentPackageListResponse;
import com.elbedor.contentnode.rest.model.staging.StagedContentPackage;
import com.elbedor.contentnode.rest.resource.parameter.FilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.SortParameterBean;

/**
 * Resource for content staging: content packages hold objects exported from the content server,
 * that can be imported again (into the same or another content server)
 */
public interface ContentStagingResource {
	/**
	 * List the content packages
	 * @param filter filter (on name and description)
	 * @param sorting sorting
	 * @param paging paging
	 * @return list of content packages
	 * @throws NodeException
	 */
	ContentPackageListResponse list(FilterParameterBean filter, SortParameterBean sorting, PagingParameterBean paging) throws NodeException;

	/**
	 * Create a content package
	 * @param contentPackage content package (name and description)
	 * @return response with the created content package
	 * @throws NodeException
	 */
	ContentPackageLoadResponse create(StagedContentPackage contentPackage) throws NodeException;

	/**
	 * Add an object to the content package
	 * @param name name of the content package
	 * @param type type of the object (node, folder, page, file, image, form)
	 * @param globalId global id of the object
	 * @param recursive true to add the contents of a folder or node too
	 * @return response with the content package
	 * @throws NodeException
	 */
	ContentPackageLoadResponse add(String name, String type, String globalId, boolean recursive) throws NodeException;

	/**
	 * Export the objects of the content package anew from the content server: objects that no longer exist are removed
	 * @param name name of the content package
	 * @param waitMs milliseconds to wait for the export (0 to wait until done)
	 * @return response
	 * @throws NodeException
	 */
	GenericResponse exportFromCms(String name, long waitMs) throws NodeException;

	/**
	 * Import the objects of the content package into the content server
	 * @param name name of the content package
	 * @param waitMs milliseconds to wait for the import (0 to wait until done)
	 * @return response
	 * @throws NodeException
	 */
	GenericResponse importIntoCms(String name, long waitMs) throws NodeException;
}
