package com.elbedor.contentnode.rest.model.linkchecker;

import java.io.Serializable;
import java.util.Collection;

/**
 * A page with its external links and whether the user may edit it
 */
public class PageWithExternalLinks implements Serializable {
	private static final long serialVersionUID = 519952820474749590L;

	private com.elbedor.contentnode.rest.model.Page page;

	private Collection<ExternalLink> links;

	private boolean editable;

	/**
	 * Get the page
	 * @return page
	 */
	public com.elbedor.contentnode.rest.model.Page getPage() {
		return page;
	}

	/**
	 * Set the page
	 * @param page page
	 * @return fluent API
	 */
	public PageWithExternalLinks setPage(com.elbedor.contentnode.rest.model.Page page) {
		this.page = page;
		return this;
	}

	/**
	 * Get the links
	 * @return links
	 */
	public Collection<ExternalLink> getLinks() {
		return links;
	}

	/**
	 * Set the links
	 * @param links links
	 * @return fluent API
	 */
	public PageWithExternalLinks setLinks(Collection<ExternalLink> links) {
		this.links = links;
		return this;
	}

	/**
	 * Get the editable flag
	 * @return editable flag
	 */
	public boolean getEditable() {
		return editable;
	}

	/**
	 * Set the editable flag
	 * @param editable editable flag
	 * @return fluent API
	 */
	public PageWithExternalLinks setEditable(boolean editable) {
		this.editable = editable;
		return this;
	}

}
