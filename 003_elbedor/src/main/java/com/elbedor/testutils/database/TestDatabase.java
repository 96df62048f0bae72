package com.elbedor.testutils.database;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Descriptor of a test database on a MariaDB/MySQL server: host, port, database name and credentials
 */
public class TestDatabase {

	/**
	 * Host name
	 */
	protected String hostname;

	/**
	 * Port
	 */
	protected int port;

	/**
	 * Database name
	 */
	protected String dbName;

	/**
	 * Username
	 */
	protected String username;

	/**
	 * Password
	 */
	protected String password;

	/**
	 * Create an instance
	 * @param hostname host
	 * @param port port
	 * @param dbName database name
	 * @param username user
	 * @param password password
	 */
	public TestDatabase(String hostname, int port, String dbName, String username, String password) {
		this.hostname = hostname;
		this.port = port;
		this.dbName = dbName;
		this.username = username;
		this.password = password;
	}

	/**
	 * Create an instance from the settings (url, login/username, pw/password)
	 * @param settings settings
	 */
	public TestDatabase(Properties settings) {
		this("localhost", 3306, null, settings.getProperty("username", settings.getProperty("login")),
				settings.getProperty("password", settings.getProperty("pw")));
		String url = settings.getProperty("url");
		if (url != null) {
			// jdbc:mysql://host:port/dbname?params
			String rest = url.substring(url.indexOf("//") + 2);
			int slash = rest.indexOf('/');
			String hostPort = slash >= 0 ? rest.substring(0, slash) : rest;
			String db = slash >= 0 ? rest.substring(slash + 1) : "";
			if (db.indexOf('?') >= 0) {
				db = db.substring(0, db.indexOf('?'));
			}
			int colon = hostPort.indexOf(':');
			hostname = colon >= 0 ? hostPort.substring(0, colon) : hostPort;
			port = colon >= 0 ? Integer.parseInt(hostPort.substring(colon + 1)) : 3306;
			dbName = db.isEmpty() ? null : db;
		}
	}

	/**
	 * Give the database a random name with the prefix
	 * @param prefix prefix
	 */
	public void setRandomDatabasename(String prefix) {
		dbName = prefix + "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
	}

	/**
	 * Get the database name
	 * @return database name
	 */
	public String getDBName() {
		return dbName;
	}

	/**
	 * Get the host name
	 * @return host name
	 */
	public String getHostname() {
		return hostname;
	}

	/**
	 * Get the host name
	 * @return host name
	 */
	public String getHost() {
		return hostname;
	}

	/**
	 * Get the port
	 * @return port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Get the class name of the JDBC driver
	 * @return driver class name
	 */
	public String getDriverName() {
		return "com.mysql.cj.jdbc.Driver";
	}

	/**
	 * Get the JDBC URL of the database
	 * @return JDBC URL
	 */
	public String getJDBCUrl() {
		return getJDBCUrl(true);
	}

	/**
	 * Get the JDBC URL
	 * @param withDatabase true to select the database in the URL
	 * @return JDBC URL
	 */
	public String getJDBCUrl(boolean withDatabase) {
		return "jdbc:mysql://" + hostname + ":" + port + "/" + (withDatabase && dbName != null ? dbName : "")
				+ "?useUnicode=true&characterEncoding=UTF-8&sslMode=DISABLED&allowPublicKeyRetrieval=true";
	}

	/**
	 * Get the username
	 * @return username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Get the password
	 * @return password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Get the settings as map (url, driverClass, username, passwd), as the datasource handles take them
	 * @return settings map
	 */
	public Map<String, String> getSettingsMap() {
		Map<String, String> settings = new HashMap<>();
		settings.put("url", getJDBCUrl());
		settings.put("driverClass", getDriverName());
		settings.put("username", username);
		settings.put("passwd", password);
		return settings;
	}

	/**
	 * Get the settings as properties (url, driverClass, login, pw, username, password)
	 * @return settings
	 */
	public Properties getSettings() {
		Properties props = new Properties();
		props.setProperty("url", getJDBCUrl());
		props.setProperty("driverClass", getDriverName());
		if (username != null) {
			props.setProperty("login", username);
			props.setProperty("username", username);
		}
		if (password != null) {
			props.setProperty("pw", password);
			props.setProperty("password", password);
		}
		return props;
	}
}
