package com.elbedor.lib.license;

import com.elbedor.contentnode.version.Version;
import com.elbedor.lib.version.AbstractVersion;

/**
 * Provides the version of a licensed product
 */
public class VersionProvider {

	/**
	 * Get the version of the product
	 * @param product product
	 * @return version of the product
	 */
	public static AbstractVersion getVersion(Feature product) {
		switch (product) {
		case CN:
			return new Version();
		default:
			throw new IllegalArgumentException("No version of product " + product);
		}
	}
}
