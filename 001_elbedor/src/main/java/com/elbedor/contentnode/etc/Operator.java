package com.elbedor.contentnode.etc;

import com.elbedor.api.lib.exception.NodeException;

/**
 * Operation that may throw a NodeException
 */
@FunctionalInterface
public interface Operator {
	/**
	 * Run the operation
	 * @throws NodeException
	 */
	void operate() throws NodeException;
}
