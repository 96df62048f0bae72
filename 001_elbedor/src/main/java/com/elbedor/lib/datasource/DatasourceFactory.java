package com.elbedor.lib.datasource;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.datasource.HandlePool;
import com.elbedor.lib.log.NodeLogger;

import java.util.Map;

/**
 * Factory of the instances of one configured datasource: the datasource class (with a constructor
 * (String id, HandlePool pool, Map parameters), e.g. {@link CNDatasource},
 * {@link CNWriteableDatasource} or {@link LDAPDatasource}), its handle pool and its parameters.
 */
public class DatasourceFactory {

	/**
	 * logger
	 */
	private static NodeLogger logger = NodeLogger.getNodeLogger(DatasourceFactory.class);

	/**
	 * datasource id
	 */
	protected String id;

	/**
	 * name of the datasource class
	 */
	protected String datasourceClassName;

	/**
	 * handle pool
	 */
	protected HandlePool pool;

	/**
	 * datasource parameters
	 */
	protected Map parameters;

	/**
	 * Create a factory
	 * @param id datasource id
	 * @param datasourceClassName name of the datasource class
	 * @param pool handle pool
	 * @param parameters datasource parameters
	 */
	public DatasourceFactory(String id, String datasourceClassName, HandlePool pool, Map parameters) {
		this.id = id;
		this.datasourceClassName = datasourceClassName;
		this.pool = pool;
		this.parameters = parameters;
	}

	/**
	 * Get the datasource id
	 * @return id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Get the datasource class
	 * @return class
	 * @throws ClassNotFoundException if the class does not exist
	 */
	public Class getDatasourceClass() throws ClassNotFoundException {
		return Class.forName(datasourceClassName);
	}

	/**
	 * Create a new instance of the datasource
	 * @return datasource or null if it cannot be created
	 */
	public Datasource getInstance() {
		try {
			return (Datasource) getDatasourceClass().getConstructor(String.class, HandlePool.class, Map.class).newInstance(id, pool, parameters);
		} catch (Exception e) {
			logger.error("Could not create datasource {" + id + "} of class {" + datasourceClassName + "}", e);
			return null;
		}
	}

	/**
	 * Close the handle pool
	 */
	public void close() {
		if (pool != null) {
			pool.close();
		}
	}
}
