package com.elbedor.lib.datasource;

import com.elbedor.api.lib.datasource.DatasourceHandle;
import com.elbedor.api.lib.datasource.HandlePool;

/**
 * Simple implementation of a {@link HandlePool} that is configured
 * to contain only a single shared {@link DatasourceHandle}.
 */
public class SimpleHandlePool implements HandlePool {

	/**
	 * The shared handle.
	 */
	private DatasourceHandle handle;

	/**
	 * Create a new instance that contains a single shared
	 * handle
	 * @param handle handle
	 */
	public SimpleHandlePool(DatasourceHandle handle) {
		this.handle = handle;
	}

	/**
	 * Get the handle of this pool.
	 */
	public DatasourceHandle getHandle() {
		return handle;
	}

	/**
	 * Get the typeID of the handle
	 * @return ID of the handles's datasource definition
	 */
	public String getTypeID() {
		// Without a handle there is no datasource definition to read, so null is returned instead
		// of failing.
		if (handle == null) {
			return null;
		}
		return handle.getDatasourceDefinition().getID();
	}

	/**
	 * Close the pool and do not use any more handles from it. The
	 * pool calls close() of the single shared handle.
	 */
	public void close() {
		// This closes the same shared instance that getHandle returns to every caller.
		handle.close();
	}

	@Override
	public String toString() {
		return handle == null ? null : handle.toString();
	}
}
