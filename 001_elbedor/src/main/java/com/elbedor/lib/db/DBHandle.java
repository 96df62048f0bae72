package com.elbedor.lib.db;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Handle to a database: its name and the data source that gives its connections.
 */
public class DBHandle {

	/**
	 * Name of the database
	 */
	protected String name;

	/**
	 * Data source of the connections
	 */
	protected DataSource dataSource;

	/**
	 * Create a handle
	 * @param name name of the database
	 * @param dataSource data source of the connections
	 */
	public DBHandle(String name, DataSource dataSource) {
		this.name = name;
		this.dataSource = dataSource;
	}

	/**
	 * Get the name of the database
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get a new connection, which the caller closes
	 * @return connection
	 * @throws SQLException
	 */
	public Connection getConnection() throws SQLException {
		return dataSource.getConnection();
	}
}
