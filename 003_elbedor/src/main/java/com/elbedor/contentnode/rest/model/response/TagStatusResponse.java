package com.elbedor.contentnode.rest.model.response;

import com.elbedor.contentnode.rest.model.TagStatus;

import java.util.List;

/**
 * Response with the status of the tags of a template
 */
public class TagStatusResponse extends GenericResponse {

	private static final long serialVersionUID = 1L;

	private List<TagStatus> items;

	/**
	 * Create an OK response
	 * @param items tag status items
	 */
	public TagStatusResponse(List<TagStatus> items) {
		super(null, ResponseInfo.ok(""));
		this.items = items;
	}

	/**
	 * Get the items
	 * @return tag status items
	 */
	public List<TagStatus> getItems() {
		return items;
	}
}
