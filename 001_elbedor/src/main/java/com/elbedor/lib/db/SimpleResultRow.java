package com.elbedor.lib.db;

import com.elbedor.api.lib.etc.ObjectTransformer;

import java.util.Map;

/**
 * One row of a {@link SimpleResultProcessor}: the values by (lower case) column label.
 */
public class SimpleResultRow {

	private Map<String, Object> values;

	/**
	 * Create a row
	 * @param values values by lower case column label
	 */
	public SimpleResultRow(Map<String, Object> values) {
		this.values = values;
	}

	/**
	 * @param column column label (any case)
	 * @return value or null
	 */
	public Object getObject(String column) {
		return values.get(column.toLowerCase());
	}

	/**
	 * @param column column label (any case)
	 * @return value as string or null
	 */
	public String getString(String column) {
		return ObjectTransformer.getString(getObject(column), null);
	}

	/**
	 * @param column column label (any case)
	 * @return value as int (0 for null)
	 */
	public int getInt(String column) {
		return ObjectTransformer.getInt(getObject(column), 0);
	}
}
