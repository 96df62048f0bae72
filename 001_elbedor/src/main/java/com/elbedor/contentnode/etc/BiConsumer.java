package com.elbedor.contentnode.etc;

import com.elbedor.api.lib.exception.NodeException;

/**
 * Consumer of two values that may throw a NodeException
 * @param <T> type of the first value
 * @param <U> type of the second value
 */
@FunctionalInterface
public interface BiConsumer<T, U> {
	/**
	 * Consume the values
	 * @param t first value
	 * @param u second value
	 * @throws NodeException
	 */
	void accept(T t, U u) throws NodeException;
}
