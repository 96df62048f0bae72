package com.elbedor.contentnode.etc;

import com.elbedor.api.lib.exception.NodeException;

/**
 * Supplier that may throw a NodeException
 * @param <R> type of the value
 */
@FunctionalInterface
public interface Supplier<R> {
	/**
	 * Get the value
	 * @return value
	 * @throws NodeException
	 */
	R supply() throws NodeException;
}
