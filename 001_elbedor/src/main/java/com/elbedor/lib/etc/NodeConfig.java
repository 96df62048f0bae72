package com.elbedor.lib.etc;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.lib.datasource.SQLHandle;

import java.sql.Connection;

/**
 * Configuration of a node: its preferences and its database connections.
 */
public interface NodeConfig {

	/**
	 * Get a connection to the named database, from the pool
	 * @param name database name
	 * @return connection or null
	 */
	Connection getConnection(String name);

	/**
	 * Get a connection to the named database
	 * @param name database name
	 * @param useConnectionPool true to take it from the pool
	 * @return connection or null
	 */
	Connection getConnection(String name, boolean useConnectionPool);

	/**
	 * Give back a connection got from {@link #getConnection(String)}
	 * @param connection connection
	 */
	void returnConnection(Connection connection);

	/**
	 * Get an SQL handle for the named database
	 * @param name database name
	 * @param useConnectionPool true to use pooled connections
	 * @return SQL handle
	 */
	SQLHandle getSQLHandle(String name, boolean useConnectionPool);

	/**
	 * Get the default preferences
	 * @return default preferences
	 */
	NodePreferences getDefaultPreferences();

	/**
	 * Get the preferences of a user
	 * @param userId user id
	 * @return preferences of the user
	 */
	NodePreferences getUserPreferences(int userId);

	/**
	 * Replace the default preferences
	 * @param nodePreferences new default preferences
	 */
	void overwriteDefaultPreferences(NodePreferences nodePreferences);

	/**
	 * Get the key of this configuration
	 * @return configuration key
	 */
	String getConfigKey();

	/**
	 * Close the configuration and its connection pools
	 * @throws NodeException
	 */
	void close() throws NodeException;
}
