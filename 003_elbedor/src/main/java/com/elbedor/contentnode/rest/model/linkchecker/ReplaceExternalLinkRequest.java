package com.elbedor.contentnode.rest.model.linkchecker;

import java.io.Serializable;

/**
 * Request to replace the URL of an external link: the single link, all links with the URL in the page, in the node or everywhere
 */
public class ReplaceExternalLinkRequest implements Serializable {
	private static final long serialVersionUID = -3457392466718233307L;

	private String url;

	private ReplaceScope scope = ReplaceScope.link;

	/**
	 * Get the new URL
	 * @return URL
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Set the new URL
	 * @param url URL
	 * @return fluent API
	 */
	public ReplaceExternalLinkRequest setUrl(String url) {
		this.url = url;
		return this;
	}

	/**
	 * Get the scope of the replacement
	 * @return scope
	 */
	public ReplaceScope getScope() {
		return scope;
	}

	/**
	 * Set the scope of the replacement
	 * @param scope scope
	 * @return fluent API
	 */
	public ReplaceExternalLinkRequest setScope(ReplaceScope scope) {
		this.scope = scope;
		return this;
	}
}
