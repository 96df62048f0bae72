package com.elbedor.lib.datasource;

import com.elbedor.api.lib.datasource.DatasourceInfo;

/**
 * Information about a write operation: the number of affected records.
 */
public class DefaultDatasourceInfo implements DatasourceInfo {

	/**
	 * number of affected records
	 */
	protected int affectedRecordCount;

	/**
	 * Create an instance
	 * @param affectedRecordCount number of affected records
	 */
	public DefaultDatasourceInfo(int affectedRecordCount) {
		this.affectedRecordCount = affectedRecordCount;
	}

	public int getAffectedRecordCount() {
		return affectedRecordCount;
	}
}
