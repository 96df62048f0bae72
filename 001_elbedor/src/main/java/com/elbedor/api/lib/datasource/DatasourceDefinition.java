package com.elbedor.api.lib.datasource;

/**
 * Definition (type) of a datasource handle.
 */
public interface DatasourceDefinition {

	/**
	 * Get the id of the definition
	 * @return id
	 */
	String getID();
}
