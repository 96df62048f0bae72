package com.elbedor.contentnode.rest.model.linkchecker;

import java.io.Serializable;

/**
 * Request to check a URL
 */
public class CheckExternalLinkRequest implements Serializable {
	private static final long serialVersionUID = 497607131165500679L;

	private String url;

	/**
	 * Get the URL
	 * @return URL
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Set the URL
	 * @param url URL
	 */
	public void setUrl(String url) {
		this.url = url;
	}

}
