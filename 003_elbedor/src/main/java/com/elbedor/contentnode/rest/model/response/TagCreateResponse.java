package com.elbedor.contentnode.rest.model.response;

import com.elbedor.contentnode.rest.model.Tag;

/**
 * Response holding a created tag
 */
public class TagCreateResponse extends GenericResponse {
	private static final long serialVersionUID = 225907847L;

	private Tag tag;

	/**
	 * Get the created tag
	 * @return created tag
	 */
	public Tag getTag() {
		return tag;
	}

	/**
	 * Set the created tag
	 * @param tag created tag
	 */
	public void setTag(Tag tag) {
		this.tag = tag;
	}
}
