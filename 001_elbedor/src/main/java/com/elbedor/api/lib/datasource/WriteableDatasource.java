package com.elbedor.api.lib.datasource;

import com.elbedor.api.lib.resolving.Changeable;

import java.util.Collection;
import java.util.Map;

/**
 * Datasource that can create, store and delete objects.
 */
public interface WriteableDatasource extends Datasource {

	/**
	 * Create a new (not yet stored) object
	 * @param objectParameters attributes of the object (must contain obj_type)
	 * @return the new object
	 * @throws DatasourceException
	 */
	Changeable create(Map objectParameters) throws DatasourceException;

	/**
	 * Insert the given new objects
	 * @param objects objects
	 * @return info
	 * @throws DatasourceException
	 */
	DatasourceInfo insert(Collection objects) throws DatasourceException;

	/**
	 * Update the given existing objects
	 * @param objects objects
	 * @return info
	 * @throws DatasourceException
	 */
	DatasourceInfo update(Collection objects) throws DatasourceException;

	/**
	 * Insert new and update existing objects
	 * @param objects objects
	 * @return info
	 * @throws DatasourceException
	 */
	DatasourceInfo store(Collection objects) throws DatasourceException;

	/**
	 * Delete the given objects
	 * @param objects objects
	 * @return info
	 * @throws DatasourceException
	 */
	DatasourceInfo delete(Collection objects) throws DatasourceException;
}
