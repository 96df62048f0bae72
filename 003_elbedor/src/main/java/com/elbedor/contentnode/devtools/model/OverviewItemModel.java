package com.elbedor.contentnode.devtools.model;

/**
 * Item selected in an overview, as stored in a devtools package: the global id of the object
 */
public class OverviewItemModel {

	/**
	 * Global id of the selected object
	 */
	private String id;

	/**
	 * Get the global id
	 * @return global id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Set the global id
	 * @param id global id
	 * @return this instance
	 */
	public OverviewItemModel setId(String id) {
		this.id = id;
		return this;
	}
}
