package com.elbedor.contentnode.etc;

import com.elbedor.api.lib.exception.NodeException;

/**
 * Consumer that may throw a NodeException
 * @param <T> type of the consumed value
 */
@FunctionalInterface
public interface Consumer<T> {
	/**
	 * Consume the value
	 * @param t value
	 * @throws NodeException
	 */
	void accept(T t) throws NodeException;
}
