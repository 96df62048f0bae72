package com.elbedor.contentnode.rest.model.staging;

import java.io.Serializable;

/**
 * A content package of the content staging: a named collection of exported objects on the filesystem
 */
public class StagedContentPackage implements Serializable {
	private static final long serialVersionUID = 1775988986L;

	private String name;

	private String description;

	private Integer timestamp;

	private Integer nodes;

	private Integer folders;

	private Integer pages;

	private Integer files;

	private Integer images;

	private Integer forms;

	/**
	 * Get the name of the package
	 * @return name of the package
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the name of the package
	 * @param name name of the package
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Get the description of the package
	 * @return description of the package
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Set the description of the package
	 * @param description description of the package
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Get the timestamp of the last change of the package
	 * @return timestamp of the last change of the package
	 */
	public Integer getTimestamp() {
		return timestamp;
	}

	/**
	 * Set the timestamp of the last change of the package
	 * @param timestamp timestamp of the last change of the package
	 */
	public void setTimestamp(Integer timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Get the number of nodes in the package
	 * @return number of nodes in the package
	 */
	public Integer getNodes() {
		return nodes;
	}

	/**
	 * Set the number of nodes in the package
	 * @param nodes number of nodes in the package
	 */
	public void setNodes(Integer nodes) {
		this.nodes = nodes;
	}

	/**
	 * Get the number of folders in the package
	 * @return number of folders in the package
	 */
	public Integer getFolders() {
		return folders;
	}

	/**
	 * Set the number of folders in the package
	 * @param folders number of folders in the package
	 */
	public void setFolders(Integer folders) {
		this.folders = folders;
	}

	/**
	 * Get the number of pages in the package
	 * @return number of pages in the package
	 */
	public Integer getPages() {
		return pages;
	}

	/**
	 * Set the number of pages in the package
	 * @param pages number of pages in the package
	 */
	public void setPages(Integer pages) {
		this.pages = pages;
	}

	/**
	 * Get the number of files in the package
	 * @return number of files in the package
	 */
	public Integer getFiles() {
		return files;
	}

	/**
	 * Set the number of files in the package
	 * @param files number of files in the package
	 */
	public void setFiles(Integer files) {
		this.files = files;
	}

	/**
	 * Get the number of images in the package
	 * @return number of images in the package
	 */
	public Integer getImages() {
		return images;
	}

	/**
	 * Set the number of images in the package
	 * @param images number of images in the package
	 */
	public void setImages(Integer images) {
		this.images = images;
	}

	/**
	 * Get the number of forms in the package
	 * @return number of forms in the package
	 */
	public Integer getForms() {
		return forms;
	}

	/**
	 * Set the number of forms in the package
	 * @param forms number of forms in the package
	 */
	public void setForms(Integer forms) {
		this.forms = forms;
	}
}
