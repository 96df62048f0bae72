package com.elbedor.lib.base.object;

import com.elbedor.contentnode.object.NodeObject;

/**
 * Information on an object of the content server: its class and whether it was loaded for editing.
 */
public interface NodeObjectInfo {

	/**
	 * Get the class of the object
	 * @return class
	 */
	Class<? extends NodeObject> getObjectClass();

	/**
	 * Check whether the object was loaded for editing
	 * @return true if editable
	 */
	default boolean isEditable() {
		return false;
	}
}
