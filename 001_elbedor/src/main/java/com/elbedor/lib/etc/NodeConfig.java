package com.elbedor.lib.etc;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.lib.datasource.CNWriteableDatasource;
import com.elbedor.lib.datasource.SQLHandle;
import com.elbedor.lib.datasource.SimpleHandlePool;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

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

	/**
	 * Name of the database of the content map (the content repository of the publish process)
	 */
	String CONTENTMAP_DB = "cn_map_db_settings";

	/**
	 * Get the content maps of the configuration: the content repository of the database cn_map_db_settings, if its
	 * url is configured (contentnode.db.cn_map_db_settings.url)
	 * @return content maps
	 */
	default Collection<ContentMap> getContentMaps() {
		List<ContentMap> maps = new ArrayList<>();
		if (getDefaultPreferences().getProperty("contentnode.db." + CONTENTMAP_DB + ".url") != null) {
			SQLHandle handle = getSQLHandle(CONTENTMAP_DB, true);
			maps.add(new ContentMap(CONTENTMAP_DB, new CNWriteableDatasource(CONTENTMAP_DB, new SimpleHandlePool(handle), new HashMap<>()), true, handle, true));
		}
		return maps;
	}

	/**
	 * Get the scheduler of the configuration (started on first use, one per configuration key; the jobs are kept in
	 * memory)
	 * @return scheduler
	 * @throws NodeException if the scheduler cannot be started
	 */
	default Scheduler getPersistentScheduler() throws NodeException {
		synchronized (Schedulers.SCHEDULERS) {
			Scheduler scheduler = Schedulers.SCHEDULERS.get(getConfigKey());
			if (scheduler == null) {
				Properties props = new Properties();
				props.setProperty("org.quartz.scheduler.instanceName", "scheduler-" + getConfigKey());
				props.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
				props.setProperty("org.quartz.threadPool.threadCount", "2");
				props.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
				try {
					scheduler = new StdSchedulerFactory(props).getScheduler();
					scheduler.start();
				} catch (SchedulerException e) {
					throw new NodeException("Could not start the scheduler of configuration {" + getConfigKey() + "}", e);
				}
				Schedulers.SCHEDULERS.put(getConfigKey(), scheduler);
			}
			return scheduler;
		}
	}

	/**
	 * Schedulers of the configurations
	 */
	final class Schedulers {

		/**
		 * Schedulers by configuration key
		 */
		static final Map<String, Scheduler> SCHEDULERS = new HashMap<>();

		private Schedulers() {
		}
	}
}
