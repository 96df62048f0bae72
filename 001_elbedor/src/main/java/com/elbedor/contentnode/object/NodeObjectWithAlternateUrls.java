package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;

import java.util.Set;

/**
 * An object that is published under a nice URL (column nice_url of its table) and further alternate URLs
 * (table alternate_url).
 */
public interface NodeObjectWithAlternateUrls extends NodeObject {

	/**
	 * Get the nice URL
	 * @return nice URL or null
	 */
	String getNiceUrl();

	/**
	 * Set the nice URL (stored on save)
	 * @param niceUrl nice URL, null for none
	 */
	void setNiceUrl(String niceUrl);

	/**
	 * Get the alternate URLs
	 * @return alternate URLs (sorted)
	 * @throws NodeException
	 */
	Set<String> getAlternateUrls() throws NodeException;

	/**
	 * Set the alternate URLs (stored on save)
	 * @param urls alternate URLs
	 * @throws NodeException
	 */
	void setAlternateUrls(String... urls) throws NodeException;

	/**
	 * Get the nice URL (if set) and the alternate URLs
	 * @return URLs
	 * @throws NodeException
	 */
	default Set<String> getNiceAndAlternateUrls() throws NodeException {
		Set<String> urls = new java.util.TreeSet<>(getAlternateUrls());

		if (getNiceUrl() != null && !getNiceUrl().isEmpty()) {
			urls.add(getNiceUrl());
		}
		return urls;
	}
}
