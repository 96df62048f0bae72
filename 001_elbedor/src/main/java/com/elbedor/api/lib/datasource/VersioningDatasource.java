package com.elbedor.api.lib.datasource;

/**
 * Datasource that can return objects as they were at a given time.
 */
public interface VersioningDatasource extends Datasource {

	/**
	 * Check whether versioning is active
	 * @return true when versioning
	 */
	boolean isVersioning();

	/**
	 * Set the timestamp of the version to read (-1 for the current version)
	 * @param timestamp timestamp in seconds
	 */
	void setVersionTimestamp(int timestamp);
}
