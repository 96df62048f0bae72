package com.elbedor.lib.datasource;

import com.elbedor.api.lib.datasource.DatasourceRow;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.resolving.PropertyResolver;

/**
 * Row of a record set, holding one (resolvable) object.
 */
public class DefaultDatasourceRow implements DatasourceRow {

	/**
	 * the object
	 */
	protected Object object;

	/**
	 * Create a row
	 * @param object object
	 */
	public DefaultDatasourceRow(Object object) {
		this.object = object;
	}

	public Object toObject() {
		return object;
	}

	public Object getObject(String attribute) {
		return new PropertyResolver(object).get(attribute);
	}

	public String getString(String attribute) {
		return ObjectTransformer.getString(getObject(attribute), null);
	}
}
