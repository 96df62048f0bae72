package com.elbedor.contentnode.rest.model;

import java.io.Serializable;

/**
 * REST model: base of the items that the content server's REST API loads by id
 * (pages, folders, files, images, nodes).
 */
public abstract class ContentNodeItem implements Serializable {
	private static final long serialVersionUID = 4381712466931203347L;

	/**
	 * Id of the item
	 */
	private Integer id;

	/**
	 * Get the id of the item
	 * @return id
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * Set the id of the item
	 * @param id id
	 */
	public void setId(Integer id) {
		this.id = id;
	}
}
