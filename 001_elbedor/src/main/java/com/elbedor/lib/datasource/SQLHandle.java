package com.elbedor.lib.datasource;

import com.elbedor.api.lib.datasource.DatasourceDefinition;
import com.elbedor.api.lib.datasource.DatasourceHandle;
import com.elbedor.lib.db.DBHandle;

import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * Handle to an SQL database, configured by the parameters url, username, passwd and
 * (optional) driverClass.
 */
public class SQLHandle implements DatasourceHandle {

	/**
	 * Name of the handle
	 */
	protected String name;

	/**
	 * The database handle, created by {@link #init(Map)}
	 */
	protected DBHandle dbHandle;

	/**
	 * Create a handle
	 * @param name name of the handle
	 */
	public SQLHandle(String name) {
		this.name = name;
	}

	/**
	 * Initialize the handle with its connection parameters
	 * @param parameters map holding url, username, passwd and optional driverClass
	 */
	public void init(Map parameters) {
		dataSource = new BasicDataSource();
		Object driverClass = parameters.get("driverClass");

		if (driverClass != null) {
			dataSource.setDriverClassName(driverClass.toString());
		}
		dataSource.setUrl((String) parameters.get("url"));
		dataSource.setUsername((String) parameters.get("username"));
		dataSource.setPassword((String) parameters.get("passwd"));
		dbHandle = new DBHandle(name, dataSource);
	}

	/**
	 * Get the database handle
	 * @return database handle, null before {@link #init(Map)}
	 */
	public DBHandle getDBHandle() {
		return dbHandle;
	}

	/**
	 * pooled data source of the handle
	 */
	protected BasicDataSource dataSource;

	/**
	 * Get the definition of the handle: its id is the name of the handle
	 * @return definition
	 */
	public DatasourceDefinition getDatasourceDefinition() {
		return () -> name;
	}

	/**
	 * Close the pooled connections of the handle
	 */
	public void close() {
		try {
			if (dataSource != null) {
				dataSource.close();
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Could not close handle {" + name + "}", e);
		}
	}
}
