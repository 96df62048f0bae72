package com.elbedor.api.portalnode.connector;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.datasource.DatasourceNotAvailableException;
import com.elbedor.api.lib.datasource.HandlePool;
import com.elbedor.api.lib.datasource.WriteableDatasource;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.lib.base.CMSUnavailableException;
import com.elbedor.lib.base.NodeIllegalArgumentException;
import com.elbedor.lib.content.ElbedorContentFactory;
import com.elbedor.lib.datasource.CNDatasource;
import com.elbedor.lib.datasource.CNWriteableDatasource;
import com.elbedor.lib.datasource.SQLHandle;
import com.elbedor.lib.datasource.SimpleHandlePool;
import com.elbedor.lib.datasource.mccr.WritableMCCRDatasource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Factory of content repository datasources outside of the portal: the handle parameters (url,
 * driverClass, username, passwd) name the database. One handle pool is kept per set of handle
 * parameters.
 */
public class PortalConnectorFactory {

	/**
	 * handle pools per handle parameters
	 */
	private static Map<Map, HandlePool> pools = new HashMap<Map, HandlePool>();

	/**
	 * Create a writeable content repository datasource
	 * @param handleProperties handle parameters
	 * @return datasource
	 */
	public static WriteableDatasource createWriteableDatasource(Map handleProperties) {
		return createWriteableDatasource(handleProperties, new HashMap());
	}

	/**
	 * Create a writeable content repository datasource
	 * @param handleProperties handle parameters
	 * @param datasourceProperties datasource parameters
	 * @return datasource
	 */
	public static WriteableDatasource createWriteableDatasource(Map handleProperties, Map datasourceProperties) {
		return new CNWriteableDatasource(null, getHandlePool(handleProperties), datasourceProperties);
	}

	/**
	 * Create a (read only) content repository datasource
	 * @param handleProperties handle parameters
	 * @param datasourceProperties datasource parameters
	 * @return datasource
	 */
	public static Datasource createDatasource(Map handleProperties, Map datasourceProperties) {
		return new CNDatasource(null, getHandlePool(handleProperties), datasourceProperties);
	}

	/**
	 * Create a multichannelling content repository datasource (a {@link WritableMCCRDatasource}); set its channel
	 * before reading objects
	 * @param handleProperties handle parameters
	 * @param datasourceProperties datasource parameters
	 * @return datasource
	 */
	public static Datasource createMultichannellingDatasource(Map handleProperties, Map datasourceProperties) {
		return new WritableMCCRDatasource(null, getHandlePool(handleProperties), datasourceProperties);
	}

	/**
	 * Get the object with the given contentid from the (content repository) datasource
	 * @param contentId contentid
	 * @param datasource datasource
	 * @return object or null if it does not exist
	 * @throws DatasourceNotAvailableException if the repository cannot be read
	 */
	public static Resolvable getContentObject(String contentId, Datasource datasource) throws DatasourceNotAvailableException {
		try {
			return ElbedorContentFactory.createContentObject(contentId, datasource);
		} catch (CMSUnavailableException | NodeIllegalArgumentException e) {
			throw new DatasourceNotAvailableException("Could not read object {" + contentId + "}", e);
		}
	}

	/**
	 * Close all handle pools
	 */
	public static synchronized void destroy() {
		for (Iterator<HandlePool> i = pools.values().iterator(); i.hasNext();) {
			i.next().close();
		}
		pools.clear();
	}

	/**
	 * Get the handle pool for the handle parameters
	 */
	private static synchronized HandlePool getHandlePool(Map handleProperties) {
		HandlePool pool = pools.get(handleProperties);

		if (pool == null) {
			SQLHandle handle = new SQLHandle("connector" + pools.size());

			handle.init(handleProperties);
			pool = new SimpleHandlePool(handle);
			pools.put(new HashMap(handleProperties), pool);
		}
		return pool;
	}
}
