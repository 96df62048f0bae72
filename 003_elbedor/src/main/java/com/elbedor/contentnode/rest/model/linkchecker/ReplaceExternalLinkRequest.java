package com.elbedor.contentnode.rest.model.linkchecker;

import java.io.Serializable;

/**
 * Request to replace an external link by another URL in a scope
 */
public class ReplaceExternalLinkRequest implements Serializable {
	private static final long serialVersionUID = -3457392466718233307L;

	/**
	 * Scopes of the replacement: the single link, all links with the URL in the page, in the node or everywhere
	 */
	public enum Scope {
		link, page, node, global
	}

	private String url;

	private Scope scope = Scope.link;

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
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Get the scope
	 * @return scope
	 */
	public Scope getScope() {
		return scope;
	}

	/**
	 * Set the scope
	 * @param scope scope
	 */
	public void setScope(Scope scope) {
		this.scope = scope;
	}
}
