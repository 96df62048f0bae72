package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;

import java.util.Map;

/**
 * An object with object tags
 */
public interface ObjectTagContainer {

	/**
	 * Get the object tags by their name without "object."; tags put into the map are stored when the object is saved
	 * @return object tags
	 * @throws NodeException
	 */
	Map<String, ObjectTag> getObjectTags() throws NodeException;

	/**
	 * Get the object tag with the name (without "object.")
	 * @param name name
	 * @return object tag or null
	 * @throws NodeException
	 */
	default ObjectTag getObjectTag(String name) throws NodeException {
		return getObjectTags().get(name);
	}
}
