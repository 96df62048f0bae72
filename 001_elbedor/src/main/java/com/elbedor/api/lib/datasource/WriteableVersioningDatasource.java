package com.elbedor.api.lib.datasource;

import com.elbedor.api.lib.auth.ElbedorUser;

import java.util.Collection;

/**
 * Writeable datasource that keeps versions of its objects, recording the user of each change.
 */
public interface WriteableVersioningDatasource extends WriteableDatasource, VersioningDatasource {

	/**
	 * Insert the objects as new versions by the user
	 * @param objects objects
	 * @param user user
	 * @return info
	 * @throws DatasourceException
	 */
	DatasourceInfo insert(Collection objects, ElbedorUser user) throws DatasourceException;

	/**
	 * Update the objects as new versions by the user
	 * @param objects objects
	 * @param user user
	 * @return info
	 * @throws DatasourceException
	 */
	DatasourceInfo update(Collection objects, ElbedorUser user) throws DatasourceException;

	/**
	 * Store the objects as new versions by the user
	 * @param objects objects
	 * @param user user
	 * @return info
	 * @throws DatasourceException
	 */
	DatasourceInfo store(Collection objects, ElbedorUser user) throws DatasourceException;

	/**
	 * Delete the objects, recording the user
	 * @param objects objects
	 * @param user user
	 * @return info
	 * @throws DatasourceException
	 */
	DatasourceInfo delete(Collection objects, ElbedorUser user) throws DatasourceException;
}
