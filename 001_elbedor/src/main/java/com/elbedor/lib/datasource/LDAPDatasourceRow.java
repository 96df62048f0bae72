package com.elbedor.lib.datasource;

import com.elbedor.api.lib.datasource.DatasourceRow;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.resolving.Resolvable;

import java.util.Map;

/**
 * Entry of a directory search: attribute values (strings, lists for attributes with several values)
 * and the "dn".
 */
public class LDAPDatasourceRow implements DatasourceRow, Resolvable {

	/**
	 * attributes
	 */
	protected Map map;

	/**
	 * Create a row
	 * @param map attributes
	 */
	public LDAPDatasourceRow(Map map) {
		this.map = map;
	}

	/**
	 * Get the attributes
	 * @return map of attribute name to value
	 */
	public Map getMap() {
		return map;
	}

	public Object toObject() {
		return this;
	}

	public Object getObject(String attribute) {
		return map.get(attribute);
	}

	public String getString(String attribute) {
		return ObjectTransformer.getString(map.get(attribute), null);
	}

	public Object get(String key) {
		return map.get(key);
	}

	public Object getProperty(String key) {
		return get(key);
	}

	public boolean canResolve() {
		return true;
	}

	@Override
	public String toString() {
		return String.valueOf(map);
	}
}
