package com.elbedor.lib.datasource;

import com.elbedor.api.lib.datasource.DatasourceRow;
import com.elbedor.api.lib.resolving.Resolvable;

/**
 * Resolver of the properties of the current row of a record set. Subclasses add computed
 * properties by overriding {@link #getProperty(String)}.
 */
public class DatasourceRowResolver implements Resolvable {

	/**
	 * current row
	 */
	protected DatasourceRow row;

	/**
	 * Set the current row
	 * @param row row
	 */
	public void setRow(DatasourceRow row) {
		this.row = row;
	}

	/**
	 * Get the current row
	 * @return row
	 */
	public DatasourceRow getRow() {
		return row;
	}

	public Object getProperty(String key) {
		return row != null ? row.getObject(key) : null;
	}

	public Object get(String key) {
		return getProperty(key);
	}

	public boolean canResolve() {
		return row != null;
	}
}
