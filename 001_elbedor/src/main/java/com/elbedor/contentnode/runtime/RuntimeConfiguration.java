package com.elbedor.contentnode.runtime;

import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.log.NodeLogger;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Readonly Class to centrally serve runtime configuration parameters plus some
 * more such as a system wide DB-pool
 * 
 */
public class RuntimeConfiguration {

	/**
	 * Properties instance that contains the runtime configuration properties
	 */
	protected static Properties configurationProperties = new Properties();

	/**
	 * Static finals
	 */

	protected final static String PROPERTIES_PATH = "${com.elbedor.portalnode.confpath}/contentnode.properties";

	/**
	 * The DB Connection pool
	 */
	protected static DataSource backendDB;

	/**
	 * Logger
	 */
	protected static NodeLogger logger = NodeLogger.getNodeLogger(RuntimeConfiguration.class);

	/**
	 * Loads, configures and initializes the Configuration parameters held as a
	 * Properties instance, plus the DB-Pool
	 */
	static {
		try {
			// Expands the ${com.elbedor.portalnode.confpath} system property placeholder, so the
			// file lies in the configured conf directory.
			File configurationFile = new File(StringUtils.resolveSystemProperties(PROPERTIES_PATH));

			if (logger.isDebugEnabled()) {
				logger.debug("Loading runtime configuration from file {" + configurationFile.getAbsolutePath() + "}");
			}
			FileInputStream configurationStream = new FileInputStream(configurationFile);

			try {
				configurationProperties.load(configurationStream);
			} finally {
				configurationStream.close();
			}
			if (logger.isDebugEnabled()) {
				Iterator iter = configurationProperties.keySet().iterator();
				String key;

				while (iter.hasNext()) {
					key = iter.next().toString();
					logger.debug(key + " => " + ("contentnode.db.pw".equals(key) ? "****" : configurationProperties.getProperty(key)));
				}
			}

			initializeDataSource();
		} catch (Exception e) {
			// Failures are only logged, so the class still loads; backendDB then stays null and
			// the properties may be empty or partial.
			logger.fatal("Error while initializing RuntimeConfiguration", e);
		}
	}

	/**
	 * Protected Constructor to not allow direct instantiation of this class
	 */
	protected RuntimeConfiguration() {}

	/**
	 * Setup the DB Pool
	 */
	protected static void initializeDataSource() throws Exception {
		// Loads the MySQL driver so that DriverManagerConnectionFactory can find it for the
		// configured URL.
		Class.forName("com.mysql.jdbc.Driver");
		// Arguments: no factory yet, at most 100 active, exhausted action 2 (grow), no wait limit,
		// at most 10 idle.
		GenericObjectPool connectionPool = new GenericObjectPool(null, 100, (byte) 2, -1L, 10);

		ConnectionFactory connectionFactory = null;

		connectionFactory = new DriverManagerConnectionFactory(
				configurationProperties.getProperty("contentnode.db.url"), configurationProperties
					.getProperty("contentnode.db.login"), configurationProperties
					.getProperty("contentnode.db.pw"));

		// Not kept in a variable, because this constructor registers itself as the pool's factory;
		// it hands out connections that are writable and auto-committing.
		new PoolableConnectionFactory(connectionFactory, connectionPool, null, null, false, true);
		backendDB = new PoolingDataSource(connectionPool);
	}

	/**
	 * Return all properties as Properties instance
	 * 
	 * @return properties-Set
	 */
	public static final Properties getConfigurationProperties() {
		// Returns the shared instance, so changes made by callers are seen everywhere.
		return configurationProperties;
	}

	/**
	 * Return the DB-Pool
	 * 
	 * @return The DB-Pool
	 */
	public static final DataSource getBackendDB() {
		return backendDB;
	}

}
