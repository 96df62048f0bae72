package com.elbedor.contentnode.rest.model.response;

import com.elbedor.contentnode.rest.model.ContentNodeItem;
import com.elbedor.contentnode.rest.model.File;
import com.elbedor.contentnode.rest.model.Image;
import com.elbedor.contentnode.rest.model.Page;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Objects referenced by the given objects (in the source channel) that can be synchronized into the target channel
 */
public class ReferencedSyncableObjectsListResponse extends GenericResponse {
	private static final long serialVersionUID = 2917011091L;

	private List<Page> pages;

	private List<File> files;

	private List<Image> images;

	private Map<ContentNodeItem.ItemType, SyncDependencies> dependencies;

	/**
	 * Dependencies of objects: by object id, the ids of the referenced objects (with the id of their node) by type
	 */
	public static class SyncDependencies extends HashMap<Integer, Map<ContentNodeItem.ItemType, Map<Integer, Integer>>> {
		private static final long serialVersionUID = -2712380622317916203L;

		/**
		 * Create an empty instance
		 */
		public SyncDependencies() {
		}
	}

	/**
	 * Get the referenced pages
	 * @return referenced pages
	 */
	public List<Page> getPages() {
		return pages;
	}

	/**
	 * Set the referenced pages
	 * @param pages referenced pages
	 */
	public void setPages(List<Page> pages) {
		this.pages = pages;
	}

	/**
	 * Get the referenced files
	 * @return referenced files
	 */
	public List<File> getFiles() {
		return files;
	}

	/**
	 * Set the referenced files
	 * @param files referenced files
	 */
	public void setFiles(List<File> files) {
		this.files = files;
	}

	/**
	 * Get the referenced images
	 * @return referenced images
	 */
	public List<Image> getImages() {
		return images;
	}

	/**
	 * Set the referenced images
	 * @param images referenced images
	 */
	public void setImages(List<Image> images) {
		this.images = images;
	}

	/**
	 * Get the dependencies of the objects by type of the objects
	 * @return dependencies of the objects by type of the objects
	 */
	public Map<ContentNodeItem.ItemType, SyncDependencies> getDependencies() {
		return dependencies;
	}

	/**
	 * Set the dependencies of the objects by type of the objects
	 * @param dependencies dependencies of the objects by type of the objects
	 */
	public void setDependencies(Map<ContentNodeItem.ItemType, SyncDependencies> dependencies) {
		this.dependencies = dependencies;
	}
}
