package com.elbedor.lib.datasource;

/**
 * Object that exists in versions.
 */
public interface VersionedObject {

	/**
	 * Get the timestamp of the version of this object
	 * @return timestamp in seconds, -1 for the current version
	 */
	int getVersionTimestamp();
}
