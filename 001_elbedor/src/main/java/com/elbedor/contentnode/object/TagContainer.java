package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;

/**
 * An object holding tags by name (a template, a page).
 */
public interface TagContainer extends NodeObject {

	/**
	 * Get the tag with the name
	 * @param name tag name
	 * @return tag or null
	 * @throws NodeException
	 */
	Tag getTag(String name) throws NodeException;
}
