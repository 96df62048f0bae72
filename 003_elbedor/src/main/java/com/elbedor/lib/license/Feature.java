package com.elbedor.lib.license;

/**
 * Licensed products
 */
public enum Feature {
	/**
	 * The content server
	 */
	CN
}
