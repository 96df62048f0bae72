package com.elbedor.lib.etc;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.runtime.RuntimeConfiguration;
import com.elbedor.lib.datasource.SQLHandle;
import com.elbedor.lib.log.NodeLogger;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * Holds the node configurations by key. A configuration is read from a properties file
 * (by default the runtime configuration file contentnode.properties). The database of
 * a connection name is given by contentnode.db.&lt;name&gt;.url/login/pw, falling back to
 * contentnode.db.url/login/pw.
 */
public class NodeConfigManager {

	/**
	 * Loaded configurations by key
	 */
	private static Map<String, NodeConfig> configurations = new HashMap<String, NodeConfig>();

	/**
	 * Logger
	 */
	private static NodeLogger logger = NodeLogger.getNodeLogger(NodeConfigManager.class);

	/**
	 * Get the configuration for the given key. An unknown key gets a configuration over
	 * the runtime configuration properties.
	 * @param key configuration key
	 * @return configuration
	 */
	public static synchronized NodeConfig getConfiguration(String key) {
		NodeConfig config = configurations.get(key);

		if (config == null) {
			config = loadConfiguration(key, RuntimeConfiguration.getConfigurationProperties());
		}
		return config;
	}

	/**
	 * Check whether a configuration is loaded for the key
	 * @param key configuration key
	 * @return true if loaded
	 */
	public static synchronized boolean isInitialized(String key) {
		return configurations.containsKey(key);
	}

	/**
	 * Load the configuration from the properties file at the given URL (or file path) and
	 * register it under the URL as key. A key that names no readable file gets the runtime
	 * configuration properties.
	 * @param url URL or path of a properties file
	 * @return configuration
	 * @throws NodeException if the file cannot be read
	 */
	public static synchronized NodeConfig loadConfigurationFromURL(String url) throws NodeException {
		Properties props = new Properties();
		File file = new File(url);

		try {
			if (file.isFile()) {
				try (InputStream in = file.toURI().toURL().openStream()) {
					props.load(in);
				}
			} else if (url.indexOf(':') > 1) {
				try (InputStream in = new URL(url).openStream()) {
					props.load(in);
				}
			} else {
				props = RuntimeConfiguration.getConfigurationProperties();
			}
		} catch (Exception e) {
			throw new NodeException("Error while loading configuration from {" + url + "}", e);
		}
		return loadConfiguration(url, props);
	}

	/**
	 * Register a configuration over the given properties under the key, replacing (and
	 * closing) a configuration loaded before under that key.
	 * @param key configuration key
	 * @param properties configuration properties
	 * @return configuration
	 */
	/**
	 * Load the configuration from the url (as {@link #loadConfigurationFromURL(String)}) with the given
	 * properties set in addition
	 * @param url url, file or configuration key
	 * @param reload true to load it again when it is loaded already
	 * @param properties properties overriding the loaded ones
	 * @return configuration
	 * @throws NodeException
	 */
	public static synchronized NodeConfig loadConfigurationFromURL(String url, boolean reload, Properties properties) throws NodeException {
		if (!reload && configurations.containsKey(url)) {
			return configurations.get(url);
		}
		Properties merged = new Properties();

		merged.putAll(((PropertiesNodeConfig) loadConfigurationFromURL(url)).properties);
		merged.putAll(properties);
		return loadConfiguration(url, merged);
	}

	public static synchronized NodeConfig loadConfiguration(String key, Properties properties) {
		NodeConfig old = configurations.remove(key);

		if (old != null) {
			try {
				old.close();
			} catch (NodeException e) {
				logger.warn("Error while closing configuration {" + key + "}", e);
			}
		}
		NodeConfig config = new PropertiesNodeConfig(key, properties);

		configurations.put(key, config);
		return config;
	}

	/**
	 * Register the configuration under the key, replacing (and closing) a configuration loaded before under that key
	 * @param key configuration key
	 * @param config configuration
	 * @return configuration
	 */
	public static synchronized NodeConfig loadConfiguration(String key, NodeConfig config) {
		NodeConfig old = configurations.remove(key);

		if (old != null && old != config) {
			try {
				old.close();
			} catch (NodeException e) {
				logger.warn("Error while closing configuration {" + key + "}", e);
			}
		}
		if (config instanceof PropertyNodeConfig) {
			((PropertyNodeConfig) config).setConfigKey(key);
		}
		configurations.put(key, config);
		return config;
	}

	/**
	 * Node configuration over a properties set
	 */
	protected static class PropertiesNodeConfig implements NodeConfig {

		/**
		 * Configuration key
		 */
		protected String key;

		/**
		 * Configuration properties
		 */
		protected Properties properties;

		/**
		 * Default preferences
		 */
		protected NodePreferences defaultPreferences;

		/**
		 * Connection pools by database name
		 */
		protected Map<String, BasicDataSource> pools = new HashMap<String, BasicDataSource>();

		/**
		 * Create an instance
		 * @param key configuration key
		 * @param properties configuration properties
		 */
		public PropertiesNodeConfig(String key, Properties properties) {
			this.key = key;
			this.properties = properties;
			this.defaultPreferences = new WritablePreferences(new HashMap<Object, Object>(properties));
		}

		/**
		 * Get a database setting of the named database
		 * @param name database name
		 * @param setting url, login or pw
		 * @return setting value
		 */
		protected String getDBSetting(String name, String setting) {
			return properties.getProperty("contentnode.db." + name + "." + setting, properties.getProperty("contentnode.db." + setting));
		}

		public Connection getConnection(String name) {
			return getConnection(name, true);
		}

		public Connection getConnection(String name, boolean useConnectionPool) {
			try {
				if (useConnectionPool) {
					BasicDataSource pool;

					synchronized (pools) {
						pool = pools.get(name);
						if (pool == null) {
							pool = new BasicDataSource();
							pool.setDriverClassName(properties.getProperty("contentnode.db.settings.driverClass", "com.mysql.cj.jdbc.Driver"));
							pool.setUrl(getDBSetting(name, "url"));
							pool.setUsername(getDBSetting(name, "login"));
							pool.setPassword(getDBSetting(name, "pw"));
							pools.put(name, pool);
						}
					}
					return pool.getConnection();
				} else {
					return DriverManager.getConnection(getDBSetting(name, "url"), getDBSetting(name, "login"), getDBSetting(name, "pw"));
				}
			} catch (SQLException e) {
				logger.error("Could not create a new connection for [" + name + "].", e);
				return null;
			}
		}

		public void returnConnection(Connection connection) {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					logger.warn("Error while closing connection", e);
				}
			}
		}

		public SQLHandle getSQLHandle(String name, boolean useConnectionPool) {
			SQLHandle handle = new SQLHandle(name);
			Map<String, String> handleProps = new HashMap<String, String>();

			handleProps.put("url", getDBSetting(name, "url"));
			handleProps.put("username", getDBSetting(name, "login"));
			handleProps.put("passwd", getDBSetting(name, "pw"));
			handle.init(handleProps);
			return handle;
		}

		public NodePreferences getDefaultPreferences() {
			return defaultPreferences;
		}

		public NodePreferences getUserPreferences(int userId) {
			return defaultPreferences;
		}

		public void overwriteDefaultPreferences(NodePreferences nodePreferences) {
			defaultPreferences = nodePreferences;
		}

		public String getConfigKey() {
			return key;
		}

		public void close() throws NodeException {
			synchronized (pools) {
				for (BasicDataSource pool : pools.values()) {
					try {
						pool.close();
					} catch (SQLException e) {
						throw new NodeException("Error while closing the connection pool", e);
					}
				}
				pools.clear();
			}
		}
	}

	/**
	 * Preferences over a map that also takes changes; the configured values stay their defaults, so an
	 * unset property or feature falls back to its configured value
	 */
	protected static class WritablePreferences extends PropertyPreferences {

		/**
		 * The properties map
		 */
		protected Map<Object, Object> map;

		/**
		 * Create an instance
		 * @param map properties map
		 */
		public WritablePreferences(Map<Object, Object> map) {
			super(map, new PropertyPreferences(new HashMap<Object, Object>(map), null));
			this.map = map;
		}

		@Override
		public boolean canModifiy(String id) {
			return true;
		}

		@Override
		public boolean isReadonly() {
			return false;
		}

		@Override
		public void setFeature(String id, boolean value) {
			map.put(id, Boolean.toString(value));
		}

		@Override
		public void setProperty(String id, String value) {
			map.put(id, value);
		}

		@Override
		public void unsetFeature(String id) {
			map.remove(id);
		}

		@Override
		public void unsetProperty(String id) {
			map.remove(id);
		}
	}
}
