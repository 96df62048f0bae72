package com.elbedor.contentnode.rest.model;

import java.io.Serializable;

/**
 * Status of a template tag in the pages using the template: in how many pages the content tag of
 * the same name has the template tag's construct (in sync), another construct (out of sync), or
 * is missing
 */
public class TagStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private int inSync;

	private int outOfSync;

	private int missing;

	/**
	 * Create an instance
	 * @param name tag name
	 * @param inSync number of pages in sync
	 * @param outOfSync number of pages out of sync
	 * @param missing number of pages without the tag
	 */
	public TagStatus(String name, int inSync, int outOfSync, int missing) {
		this.name = name;
		this.inSync = inSync;
		this.outOfSync = outOfSync;
		this.missing = missing;
	}

	/**
	 * @return tag name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return number of pages in sync
	 */
	public int getInSync() {
		return inSync;
	}

	/**
	 * @return number of pages out of sync
	 */
	public int getOutOfSync() {
		return outOfSync;
	}

	/**
	 * @return number of pages without the tag
	 */
	public int getMissing() {
		return missing;
	}
}
