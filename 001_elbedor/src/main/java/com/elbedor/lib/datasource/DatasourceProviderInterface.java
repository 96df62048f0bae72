package com.elbedor.lib.datasource;

import com.elbedor.api.lib.datasource.Datasource;

/**
 * Provider of datasources by id (implemented by the portal).
 */
public interface DatasourceProviderInterface {

	/**
	 * Create the datasource with the given id
	 * @param datasourceId datasource id
	 * @return datasource or null if unknown
	 */
	Datasource createDatasource(String datasourceId);
}
