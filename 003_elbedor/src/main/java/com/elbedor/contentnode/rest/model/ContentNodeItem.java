package com.elbedor.contentnode.rest.model;

import java.io.Serializable;

/**
 * REST model: base of the items that the content server's REST API loads by id (pages, folders, files, images, templates, nodes).
 */
public abstract class ContentNodeItem implements Serializable {
	private static final long serialVersionUID = 1205815657L;

	private Integer id;

	private String globalId;

	private String name;

	/**
	 * Types of items
	 */
	public static enum ItemType {
		node, channel, folder, page, file, image, template, form
	}

	/**
	 * Get the id of the item
	 * @return id of the item
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * Set the id of the item
	 * @param id id of the item
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * Get the global id of the item
	 * @return global id of the item
	 */
	public String getGlobalId() {
		return globalId;
	}

	/**
	 * Set the global id of the item
	 * @param globalId global id of the item
	 */
	public void setGlobalId(String globalId) {
		this.globalId = globalId;
	}

	/**
	 * Get the name of the item
	 * @return name of the item
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the name of the item
	 * @param name name of the item
	 */
	public void setName(String name) {
		this.name = name;
	}
}
