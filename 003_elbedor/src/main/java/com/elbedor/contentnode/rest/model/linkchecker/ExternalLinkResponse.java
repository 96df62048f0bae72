package com.elbedor.contentnode.rest.model.linkchecker;

import com.elbedor.contentnode.rest.model.response.GenericResponse;

/**
 * An external link of a page with the numbers of its occurrences in the page, the node and globally
 */
public class ExternalLinkResponse extends GenericResponse {
	private static final long serialVersionUID = 89259290686904129L;

	private ExternalLink link;

	private Integer page;

	private Integer node;

	private Integer global;

	/**
	 * Get the link
	 * @return link
	 */
	public ExternalLink getLink() {
		return link;
	}

	/**
	 * Set the link
	 * @param link link
	 */
	public void setLink(ExternalLink link) {
		this.link = link;
	}

	/**
	 * Get the occurrences in the page
	 * @return occurrences in the page
	 */
	public Integer getPage() {
		return page;
	}

	/**
	 * Set the occurrences in the page
	 * @param page occurrences in the page
	 */
	public void setPage(Integer page) {
		this.page = page;
	}

	/**
	 * Get the occurrences in the node
	 * @return occurrences in the node
	 */
	public Integer getNode() {
		return node;
	}

	/**
	 * Set the occurrences in the node
	 * @param node occurrences in the node
	 */
	public void setNode(Integer node) {
		this.node = node;
	}

	/**
	 * Get the occurrences globally
	 * @return occurrences globally
	 */
	public Integer getGlobal() {
		return global;
	}

	/**
	 * Set the occurrences globally
	 * @param global occurrences globally
	 */
	public void setGlobal(Integer global) {
		this.global = global;
	}

}
