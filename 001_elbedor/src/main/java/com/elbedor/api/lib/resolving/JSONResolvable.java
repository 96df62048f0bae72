package com.elbedor.api.lib.resolving;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * {@link Resolvable} over a JSON object: the properties are the members of the object. Nested objects
 * are returned as JSONResolvable, arrays as lists, JSON null as null.
 */
public class JSONResolvable implements Resolvable {

	/**
	 * Wrapped JSON object
	 */
	protected JSONObject json;

	/**
	 * Create a resolvable for the given JSON object
	 * @param json JSON object (null for an empty object)
	 */
	public JSONResolvable(JSONObject json) {
		this.json = json != null ? json : new JSONObject();
	}

	/**
	 * @see com.elbedor.api.lib.resolving.Resolvable#getProperty(java.lang.String)
	 */
	public Object getProperty(String key) {
		return key != null ? convert(json.opt(key)) : null;
	}

	/**
	 * @see com.elbedor.api.lib.resolving.Resolvable#get(java.lang.String)
	 */
	public Object get(String key) {
		return getProperty(key);
	}

	/**
	 * @see com.elbedor.api.lib.resolving.Resolvable#canResolve()
	 */
	public boolean canResolve() {
		return true;
	}

	/**
	 * Convert a JSON value
	 * @param value JSON value
	 * @return converted value
	 */
	protected static Object convert(Object value) {
		if (value == null || JSONObject.NULL.equals(value)) {
			return null;
		}
		if (value instanceof JSONObject) {
			return new JSONResolvable((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<>(array.length());
			for (int i = 0; i < array.length(); i++) {
				list.add(convert(array.opt(i)));
			}
			return list;
		}
		return value;
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
