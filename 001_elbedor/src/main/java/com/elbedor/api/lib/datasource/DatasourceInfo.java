package com.elbedor.api.lib.datasource;

/**
 * Information about a write operation of a datasource.
 */
public interface DatasourceInfo {

	/**
	 * Get the number of affected records
	 * @return number of affected records
	 */
	int getAffectedRecordCount();
}
