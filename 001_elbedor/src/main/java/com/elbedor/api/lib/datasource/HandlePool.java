package com.elbedor.api.lib.datasource;

/**
 * Pool of datasource handles.
 */
public interface HandlePool {

	/**
	 * Get a handle
	 * @return handle
	 */
	DatasourceHandle getHandle();

	/**
	 * Get the type id of the handles
	 * @return type id
	 */
	String getTypeID();

	/**
	 * Close the pool
	 */
	void close();
}
