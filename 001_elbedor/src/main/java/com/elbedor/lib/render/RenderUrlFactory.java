package com.elbedor.lib.render;

import com.elbedor.api.lib.exception.NodeException;

/**
 * Factory for the URLs of objects that are rendered as links.
 */
public interface RenderUrlFactory {

	/**
	 * Create the URL of the object
	 * @param targetObjectClass class of the target object
	 * @param targetObjectId id of the target object
	 * @return URL
	 * @throws NodeException
	 */
	String createRenderUrl(Class<?> targetObjectClass, Integer targetObjectId) throws NodeException;
}
