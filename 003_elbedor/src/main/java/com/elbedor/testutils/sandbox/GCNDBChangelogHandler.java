package com.elbedor.testutils.sandbox;

import com.elbedor.testutils.database.SQLUtilException;
import com.elbedor.testutils.database.SQLUtils;
import com.elbedor.testutils.database.SQLUtilsFactory;
import com.elbedor.testutils.database.TestDatabase;
import com.elbedor.testutils.database.pool.TestDatabaseRepository;

import java.sql.DriverManager;
import java.util.Properties;

/**
 * Sets up a content server database without a sandbox: a new database on the test database
 * server, filled with the content server schema (the shipped schema is the current changelog state).
 */
public class GCNDBChangelogHandler {

	/**
	 * Create a new content server database
	 * @param timeout seconds to wait for the database server
	 * @return database settings: url (without parameters), username, password, dbname
	 * @throws SQLUtilException
	 */
	public Properties setupGCNDatabase(int timeout) throws SQLUtilException {
		DriverManager.setLoginTimeout(timeout);
		TestDatabase database = TestDatabaseRepository.getMySQLNewStableDatabase();
		database.setRandomDatabasename("gcn");
		SQLUtils sqlUtils = SQLUtilsFactory.getSQLUtils(database);
		try {
			sqlUtils.connectWithoutSelectingDatabase();
			sqlUtils.createNodeDatabase();
		} finally {
			sqlUtils.disconnectDatabase();
		}
		return getSettings(database);
	}

	/**
	 * Get the settings of the database
	 * @param database database
	 * @return settings: url (without parameters), username, password, dbname
	 */
	public static Properties getSettings(TestDatabase database) {
		Properties settings = new Properties();
		settings.setProperty("url", "jdbc:mysql://" + database.getHost() + ":" + database.getPort() + "/" + database.getDBName());
		settings.setProperty("username", database.getUsername());
		settings.setProperty("password", database.getPassword());
		settings.setProperty("dbname", database.getDBName());
		return settings;
	}
}
