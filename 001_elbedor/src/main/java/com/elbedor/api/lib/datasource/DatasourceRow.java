package com.elbedor.api.lib.datasource;

/**
 * Row of a {@link DatasourceRecordSet}.
 */
public interface DatasourceRow {

	/**
	 * Get the object of the row
	 * @return object
	 */
	Object toObject();

	/**
	 * Get the value of the given attribute
	 * @param attribute attribute name
	 * @return value or null
	 */
	Object getObject(String attribute);

	/**
	 * Get the value of the given attribute as string
	 * @param attribute attribute name
	 * @return value or null
	 */
	String getString(String attribute);
}
