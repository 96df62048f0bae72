package com.elbedor.testutils.database.pool;

import com.elbedor.testutils.database.TestDatabase;

/**
 * Repository of the database servers that tests may create databases on. The server is the
 * local MariaDB; host, port and credentials can be changed with the system properties
 * testdb.host, testdb.port, testdb.user and testdb.password.
 */
public class TestDatabaseRepository {

	/**
	 * Get a descriptor of a new database (with a random name) on the current MySQL/MariaDB server
	 * @return test database
	 */
	public static TestDatabase getMySQLNewStableDatabase() {
		TestDatabase database = new TestDatabase(System.getProperty("testdb.host", "localhost"),
				Integer.parseInt(System.getProperty("testdb.port", "3306")), null, System.getProperty("testdb.user", "node"),
				System.getProperty("testdb.password", "node"));
		database.setRandomDatabasename("testdb");
		return database;
	}
}
