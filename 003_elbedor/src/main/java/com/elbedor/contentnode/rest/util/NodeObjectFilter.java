package com.elbedor.contentnode.rest.util;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.object.NodeObject;

/**
 * Filter for objects
 */
@FunctionalInterface
public interface NodeObjectFilter {
	/**
	 * Check whether the object matches the filter
	 * @param object object
	 * @return true when it matches
	 * @throws NodeException
	 */
	boolean matches(NodeObject object) throws NodeException;
}
