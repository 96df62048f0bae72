package com.elbedor.portalnode.genericmodules.admin;

import com.elbedor.api.lib.datasource.DatasourceException;
import com.elbedor.api.lib.datasource.HandlePool;
import com.elbedor.api.lib.datasource.ResolvableDatasource;
import com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter;
import com.elbedor.lib.datasource.SQLHandle;

import java.util.Collection;
import java.util.Map;

/**
 * Datasource of the administration (type id "objecttype"): the object types of the content
 * repository that its handle points at, read anew for each query.
 */
public class ObjectTypeDatasource extends ResolvableDatasource {
	private static final long serialVersionUID = 1L;

	private transient HandlePool pool;

	/**
	 * Create an instance
	 * @param id datasource id
	 * @param pool handle pool of the content repository
	 * @param parameters parameters
	 */
	public ObjectTypeDatasource(String id, HandlePool pool, Map parameters) {
		this.pool = pool;
	}

	public Collection getResult(DatasourceFilter filter, String[] prefillAttributes, int start, int count, Sorting[] sortedColumns) throws DatasourceException {
		try {
			clear();
			addAll(ObjectManagementManager.getObjectTypes(((SQLHandle) pool.getHandle()).getDBHandle()));
		} catch (ObjectManagementException e) {
			throw new DatasourceException(e.getMessage(), e);
		}
		return super.getResult(filter, prefillAttributes, start, count, sortedColumns);
	}

	public HandlePool getHandlePool() {
		return pool;
	}
}
