package com.elbedor.lib.version;

/**
 * Version of a product
 */
public abstract class AbstractVersion {

	/**
	 * Version number
	 */
	protected String version;

	/**
	 * Get the version number
	 * @return version number
	 */
	public String getVersion() {
		return version;
	}
}
