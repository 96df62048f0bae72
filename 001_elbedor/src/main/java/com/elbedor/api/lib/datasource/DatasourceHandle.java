package com.elbedor.api.lib.datasource;

/**
 * Handle to the backend of a datasource (e.g. a database or a directory server).
 */
public interface DatasourceHandle {

	/**
	 * Get the definition of the handle
	 * @return definition
	 */
	DatasourceDefinition getDatasourceDefinition();

	/**
	 * Close the handle and free its resources
	 */
	void close();
}
