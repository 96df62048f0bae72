package com.elbedor.testutils.database;

import java.util.Properties;

/**
 * Factory of {@link SQLUtils} instances for test databases
 */
public class SQLUtilsFactory {

	/**
	 * Get an instance for the database settings (url, login/username, pw/password)
	 * @param settings settings
	 * @return instance
	 */
	public static SQLUtils getSQLUtils(Properties settings) {
		return new SQLUtils(new TestDatabase(settings));
	}

	/**
	 * Get an instance for the test database
	 * @param database test database
	 * @return instance
	 */
	public static SQLUtils getSQLUtils(TestDatabase database) {
		return new SQLUtils(database);
	}
}
