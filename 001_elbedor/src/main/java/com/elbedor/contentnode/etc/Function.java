package com.elbedor.contentnode.etc;

import com.elbedor.api.lib.exception.NodeException;

/**
 * Function that may throw a NodeException
 * @param <T> type of the argument
 * @param <R> type of the result
 */
@FunctionalInterface
public interface Function<T, R> {
	/**
	 * Apply the function
	 * @param t argument
	 * @return result
	 * @throws NodeException
	 */
	R apply(T t) throws NodeException;
}
