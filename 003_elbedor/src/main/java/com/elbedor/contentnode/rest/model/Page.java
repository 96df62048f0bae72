package com.elbedor.contentnode.rest.model;

/**
 * REST model of a page, as the content server's REST API answers it.
 */
public class Page extends ContentNodeItem {
	private static final long serialVersionUID = 3263024558L;

	private String name;

	/**
	 * Get the name
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the name
	 * @param name name
	 */
	public void setName(String name) {
		this.name = name;
	}
}
