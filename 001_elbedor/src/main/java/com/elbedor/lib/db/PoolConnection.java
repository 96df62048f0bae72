package com.elbedor.lib.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A connection taken from the pool of a database handle; closing it gives it back to the pool
 */
public class PoolConnection implements AutoCloseable {

	/**
	 * Handle the connection belongs to
	 */
	protected DBHandle handle;

	/**
	 * Connection
	 */
	protected Connection connection;

	/**
	 * Create an instance
	 * @param handle handle
	 * @param connection connection of the handle
	 */
	public PoolConnection(DBHandle handle, Connection connection) {
		this.handle = handle;
		this.connection = connection;
	}

	/**
	 * Get the connection
	 * @return connection
	 */
	public Connection getConnection() {
		return connection;
	}

	/**
	 * Get the handle
	 * @return handle
	 */
	public DBHandle getHandle() {
		return handle;
	}

	/**
	 * Give the connection back to the pool
	 * @throws SQLException
	 */
	@Override
	public void close() throws SQLException {
		connection.close();
	}
}
