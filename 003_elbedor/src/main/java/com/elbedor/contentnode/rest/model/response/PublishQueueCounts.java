package com.elbedor.contentnode.rest.model.response;

import com.elbedor.contentnode.rest.model.response.admin.ObjectCount;
import java.io.Serializable;
import java.util.Objects;

/**
 * Numbers of objects of a node in the publish queue
 */
public class PublishQueueCounts implements Serializable {
	private static final long serialVersionUID = 2712306237L;

	private ObjectCount files;

	private ObjectCount folders;

	private ObjectCount pages;

	/**
	 * Get the counts of files
	 * @return counts of files
	 */
	public ObjectCount getFiles() {
		return files;
	}

	/**
	 * Set the counts of files
	 * @param files counts of files
	 * @return fluent API
	 */
	public PublishQueueCounts setFiles(ObjectCount files) {
		this.files = files;
		return this;
	}

	/**
	 * Get the counts of folders
	 * @return counts of folders
	 */
	public ObjectCount getFolders() {
		return folders;
	}

	/**
	 * Set the counts of folders
	 * @param folders counts of folders
	 * @return fluent API
	 */
	public PublishQueueCounts setFolders(ObjectCount folders) {
		this.folders = folders;
		return this;
	}

	/**
	 * Get the counts of pages
	 * @return counts of pages
	 */
	public ObjectCount getPages() {
		return pages;
	}

	/**
	 * Set the counts of pages
	 * @param pages counts of pages
	 * @return fluent API
	 */
	public PublishQueueCounts setPages(ObjectCount pages) {
		this.pages = pages;
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		PublishQueueCounts other = (PublishQueueCounts) obj;
		return Objects.equals(files, other.files) && Objects.equals(folders, other.folders) && Objects.equals(pages, other.pages);
	}

	@Override
	public int hashCode() {
		return Objects.hash(files, folders, pages);
	}

	@Override
	public String toString() {
		return "PublishQueueCounts [" + "files=" + files + ", " + "folders=" + folders + ", " + "pages=" + pages + "]";
	}
}
