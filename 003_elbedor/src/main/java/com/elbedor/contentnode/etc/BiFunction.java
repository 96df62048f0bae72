package com.elbedor.contentnode.etc;

import com.elbedor.api.lib.exception.NodeException;

/**
 * Function of two arguments that may throw a NodeException
 * @param <T> type of the first argument
 * @param <U> type of the second argument
 * @param <R> type of the result
 */
@FunctionalInterface
public interface BiFunction<T, U, R> {
	/**
	 * Apply the function
	 * @param t first argument
	 * @param u second argument
	 * @return result
	 * @throws NodeException
	 */
	R apply(T t, U u) throws NodeException;
}
