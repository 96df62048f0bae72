package com.elbedor.lib.content;

import com.elbedor.lib.db.DBHandle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Attribute types of the content repository (table contentattributetype), cached per database
 * handle, and the default columns of the table contentmap.
 */
public class DatatypeHelper {

	/** text attribute (value_text) */
	public final static int ATTR_TYPE_TEXT = 1;

	/** link to another object (value_text holds its contentid) */
	public final static int ATTR_TYPE_OBJ = 2;

	/** integer attribute (value_int) */
	public final static int ATTR_TYPE_INTEGER = 3;

	/** long text attribute (value_clob) */
	public final static int ATTR_TYPE_TEXT_LONG = 5;

	/** binary attribute (value_blob) */
	public final static int ATTR_TYPE_BLOB = 6;

	/** double attribute (value_double) */
	public final static int ATTR_TYPE_DOUBLE = 9;

	/** long attribute (value_long) */
	public final static int ATTR_TYPE_LONG = 8;

	/** date attribute (value_date) */
	public final static int ATTR_TYPE_DATE = 10;

	/**
	 * columns of contentmap with their attribute types
	 */
	private final static Map<String, Integer> DEFAULT_COLUMNS = new LinkedHashMap<String, Integer>();

	static {
		DEFAULT_COLUMNS.put("contentid", Integer.valueOf(ATTR_TYPE_TEXT));
		DEFAULT_COLUMNS.put("obj_id", Integer.valueOf(ATTR_TYPE_INTEGER));
		DEFAULT_COLUMNS.put("obj_type", Integer.valueOf(ATTR_TYPE_INTEGER));
		DEFAULT_COLUMNS.put("mother_obj_id", Integer.valueOf(ATTR_TYPE_INTEGER));
		DEFAULT_COLUMNS.put("mother_obj_type", Integer.valueOf(ATTR_TYPE_INTEGER));
		DEFAULT_COLUMNS.put("motherid", Integer.valueOf(ATTR_TYPE_TEXT));
		DEFAULT_COLUMNS.put("updatetimestamp", Integer.valueOf(ATTR_TYPE_INTEGER));
	}

	/**
	 * cache: handle name -&gt; attribute name -&gt; {type, multivalue, objecttype}
	 */
	private static Map<String, Map<String, int[]>> cache = new HashMap<String, Map<String, int[]>>();

	/**
	 * Get the default columns (of contentmap) with their attribute types
	 * @return map of column name to attribute type
	 */
	public static Map<String, Integer> getDefaultColumnTypes() {
		return Collections.unmodifiableMap(DEFAULT_COLUMNS);
	}

	/**
	 * Clear the cached attribute types
	 */
	public static synchronized void clear() {
		cache.clear();
	}

	/**
	 * Get the attribute types of the repository
	 * @param handle db handle
	 * @return map of attribute name to {type, multivalue (0/1), objecttype}
	 * @throws SQLException
	 */
	public static synchronized Map<String, int[]> getAttributeTypes(DBHandle handle) throws SQLException {
		Map<String, int[]> types = cache.get(handle.getName());

		if (types == null) {
			types = new HashMap<String, int[]>();
			try (Connection c = handle.getConnection();
					PreparedStatement st = c.prepareStatement("SELECT name, attributetype, multivalue, objecttype FROM contentattributetype");
					ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					types.put(rs.getString("name"), new int[] { rs.getInt("attributetype"), rs.getInt("multivalue"), rs.getInt("objecttype") });
				}
			}
			cache.put(handle.getName(), types);
		}
		return types;
	}

	/**
	 * Get the type of an attribute
	 * @param handle db handle
	 * @param name attribute name
	 * @return {type, multivalue, objecttype} or null if the attribute is not defined
	 * @throws SQLException
	 */
	public static int[] getAttributeType(DBHandle handle, String name) throws SQLException {
		if (DEFAULT_COLUMNS.containsKey(name)) {
			return new int[] { DEFAULT_COLUMNS.get(name).intValue(), 0, 0 };
		}
		return getAttributeTypes(handle).get(name);
	}

	/**
	 * Define an attribute that is not defined yet, with the type fitting the given value
	 * @param conn connection
	 * @param handle db handle
	 * @param name attribute name
	 * @param objectType object type
	 * @param value value (a collection makes a multivalue attribute)
	 * @return {type, multivalue, objecttype}
	 * @throws SQLException
	 */
	public static synchronized int[] defineAttribute(Connection conn, DBHandle handle, String name, int objectType, Object value) throws SQLException {
		int[] type = getAttributeType(handle, name);

		if (type != null) {
			return type;
		}
		boolean multivalue = value instanceof java.util.Collection || value instanceof Object[];
		Object sample = value;

		if (value instanceof Object[]) {
			sample = ((Object[]) value).length > 0 ? ((Object[]) value)[0] : null;
		} else if (value instanceof java.util.Collection) {
			sample = ((java.util.Collection) value).isEmpty() ? null : ((java.util.Collection) value).iterator().next();
		}
		type = new int[] { getTypeForValue(sample), multivalue ? 1 : 0, objectType };
		try (PreparedStatement st = conn.prepareStatement("INSERT IGNORE INTO contentattributetype (name, attributetype, multivalue, objecttype) VALUES (?, ?, ?, ?)")) {
			st.setString(1, name);
			st.setInt(2, type[0]);
			st.setInt(3, type[1]);
			st.setInt(4, type[2]);
			if (st.executeUpdate() == 0) {
				// defined meanwhile by someone else: read the definitions again
				cache.remove(handle.getName());
				return getAttributeType(handle, name);
			}
		}
		Map<String, int[]> updated = new HashMap<String, int[]>(getAttributeTypes(handle));
		updated.put(name, type);
		cache.put(handle.getName(), updated);
		return type;
	}

	/**
	 * Get the attribute type fitting the value
	 * @param value value
	 * @return attribute type
	 */
	public static int getTypeForValue(Object value) {
		if (value instanceof ElbedorContentObject || value instanceof ResolvableElbedorContentObject) {
			return ATTR_TYPE_OBJ;
		} else if (value instanceof Integer || value instanceof Short || value instanceof Byte || value instanceof Boolean) {
			return ATTR_TYPE_INTEGER;
		} else if (value instanceof Long) {
			return ATTR_TYPE_LONG;
		} else if (value instanceof Number) {
			return ATTR_TYPE_DOUBLE;
		} else if (value instanceof java.util.Date) {
			return ATTR_TYPE_DATE;
		} else if (value instanceof byte[]) {
			return ATTR_TYPE_BLOB;
		} else {
			return ATTR_TYPE_TEXT;
		}
	}

	/**
	 * Get the column of contentattribute holding values of the given type
	 * @param attributeType attribute type
	 * @return column name
	 */
	public static String getColumn(int attributeType) {
		switch (attributeType) {
		case ATTR_TYPE_INTEGER:
			return "value_int";
		case ATTR_TYPE_TEXT_LONG:
			return "value_clob";
		case ATTR_TYPE_BLOB:
			return "value_blob";
		case ATTR_TYPE_DOUBLE:
			return "value_double";
		case ATTR_TYPE_LONG:
			return "value_long";
		case ATTR_TYPE_DATE:
			return "value_date";
		default:
			return "value_text";
		}
	}
}
