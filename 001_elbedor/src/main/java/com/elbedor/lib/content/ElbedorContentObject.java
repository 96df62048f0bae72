package com.elbedor.lib.content;

import com.elbedor.api.lib.resolving.Changeable;
import com.elbedor.lib.base.CMSUnavailableException;
import com.elbedor.lib.base.NodeIllegalArgumentException;
import com.elbedor.lib.db.DBHandle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Object of the content repository: a row of contentmap (contentid "&lt;obj_type&gt;.&lt;obj_id&gt;")
 * with its attributes in contentattribute. Attributes are read when first needed (or prefilled),
 * changed attributes are written by the writeable datasource.
 */
public class ElbedorContentObject implements Changeable {

	/**
	 * database handle
	 */
	protected DBHandle handle;

	/**
	 * values of the contentmap columns
	 */
	protected Map<String, Object> mapData = new HashMap<String, Object>();

	/**
	 * attribute values (lists, in sort order), per attribute name
	 */
	protected Map<String, List> attributes = new HashMap<String, List>();

	/**
	 * true when all attributes were read
	 */
	protected boolean loaded = false;

	/**
	 * names of the changed attributes
	 */
	protected Set<String> modified = new HashSet<String>();

	/**
	 * Create an object
	 * @param contentId contentid
	 * @param handle database handle
	 */
	public ElbedorContentObject(String contentId, DBHandle handle) {
		this.handle = handle;
		mapData.put("contentid", contentId);
		int dot = contentId != null ? contentId.indexOf('.') : -1;

		if (dot > 0) {
			mapData.put("obj_type", Integer.valueOf(contentId.substring(0, dot)));
			if (!ElbedorContentFactory.isTemporary(contentId)) {
				mapData.put("obj_id", Integer.valueOf(contentId.substring(dot + 1)));
			}
		}
	}

	/**
	 * Get the contentid
	 * @return contentid
	 */
	public String getContentId() {
		return (String) mapData.get("contentid");
	}

	/**
	 * Get the object type
	 * @return object type
	 */
	public int getObjectType() {
		Object type = mapData.get("obj_type");

		return type instanceof Number ? ((Number) type).intValue() : 0;
	}

	/**
	 * Get the object id
	 * @return object id (0 for objects not inserted yet)
	 */
	public int getObjectId() {
		Object id = mapData.get("obj_id");

		return id instanceof Number ? ((Number) id).intValue() : 0;
	}

	/**
	 * Get the timestamp of the last update (seconds)
	 * @return timestamp
	 */
	public int getUpdateTimestamp() {
		Object ts = mapData.get("updatetimestamp");

		return ts instanceof Number ? ((Number) ts).intValue() : 0;
	}

	/**
	 * Get the version timestamp (the repository holds only current versions)
	 * @return -1
	 */
	public int getVersionTimestamp() {
		return -1;
	}

	/**
	 * Get the version date (the repository holds only current versions)
	 * @return null
	 */
	public Date getVersionDate() {
		return null;
	}

	/**
	 * Check whether this is the current version
	 * @return true
	 */
	public boolean isCurrentVersion() {
		return true;
	}

	/**
	 * Get the database handle
	 * @return handle
	 */
	public DBHandle getHandle() {
		return handle;
	}

	/**
	 * Get the attribute with its values
	 * @param name attribute name
	 * @return attribute
	 * @throws CMSUnavailableException if the attribute cannot be read
	 * @throws NodeIllegalArgumentException if a linked object has a malformed contentid
	 */
	public ElbedorContentAttribute getAttribute(String name) throws CMSUnavailableException, NodeIllegalArgumentException {
		int[] type;
		List values;

		try {
			type = DatatypeHelper.getAttributeType(handle, name);
		} catch (SQLException e) {
			throw new CMSUnavailableException("Could not read attribute {" + name + "} of {" + getContentId() + "}", e);
		}

		if (mapData.containsKey(name)) {
			values = mapData.get(name) == null ? new ArrayList() : new ArrayList(Collections.singletonList(mapData.get(name)));
		} else {
			try {
				values = new ArrayList(getValues(name));
			} catch (SQLException e) {
				throw new CMSUnavailableException("Could not read attribute {" + name + "} of {" + getContentId() + "}", e);
			}
			for (int i = 0; i < values.size(); i++) {
				values.set(i, resolveLink(values.get(i), type));
			}
		}
		return new ElbedorContentAttribute(name, type != null ? type[0] : DatatypeHelper.ATTR_TYPE_TEXT, type != null && type[1] != 0, values);
	}

	/**
	 * Get the definitions of the attributes of the object's type
	 * @return list of {@link ElbedorContentAttribute}s (without values)
	 */
	public List getAttributeDefinitions() {
		List defs = new ArrayList();
		Map<String, int[]> types;

		try {
			types = DatatypeHelper.getAttributeTypes(handle);
		} catch (SQLException e) {
			throw new IllegalStateException("Could not read the attribute types", e);
		}
		for (Map.Entry<String, int[]> entry : types.entrySet()) {
			if (entry.getValue()[2] == 0 || entry.getValue()[2] == getObjectType()) {
				defs.add(new ElbedorContentAttribute(entry.getKey(), entry.getValue()[0], entry.getValue()[1] != 0, null));
			}
		}
		return defs;
	}

	/**
	 * Set an attribute
	 * @param name name
	 * @param value value (collections or arrays for multivalue attributes)
	 * @throws NodeIllegalArgumentException declared for callers that handle invalid attributes
	 * @throws CMSUnavailableException declared for callers that handle an unavailable repository
	 */
	public void setAttribute(String name, Object value) throws NodeIllegalArgumentException, CMSUnavailableException {
		putAttribute(name, value);
	}

	/**
	 * Set an attribute
	 * @param name name
	 * @param value value (collections or arrays for multivalue attributes)
	 */
	private void putAttribute(String name, Object value) {
		if (DatatypeHelper.getDefaultColumnTypes().containsKey(name)) {
			mapData.put(name, value);
			modified.add(name);
			return;
		}
		List values = new ArrayList();

		if (value instanceof Collection) {
			values.addAll((Collection) value);
		} else if (value instanceof Object[]) {
			values.addAll(Arrays.asList((Object[]) value));
		} else if (value != null) {
			values.add(value);
		}
		attributes.put(name, values);
		modified.add(name);
	}

	/**
	 * Set a multivalue attribute
	 * @param name name
	 * @param values values
	 */
	public void setAttribute(String name, Object[] values) throws NodeIllegalArgumentException, CMSUnavailableException {
		setAttribute(name, (Object) values);
	}

	public boolean setProperty(String name, Object value) {
		putAttribute(name, value);
		return true;
	}

	public Object get(String key) {
		if (mapData.containsKey(key) || DatatypeHelper.getDefaultColumnTypes().containsKey(key)) {
			return mapData.get(key);
		}
		try {
			int[] type = DatatypeHelper.getAttributeType(handle, key);
			List values = getValues(key);

			if (type != null && type[1] != 0) {
				List result = new ArrayList();

				for (Iterator i = values.iterator(); i.hasNext();) {
					result.add(resolveLink(i.next(), type));
				}
				return result;
			}
			return values.isEmpty() ? null : resolveLink(values.get(0), type);
		} catch (SQLException | CMSUnavailableException | NodeIllegalArgumentException e) {
			throw new IllegalStateException("Could not read attribute {" + key + "} of {" + getContentId() + "}", e);
		}
	}

	public Object getProperty(String key) {
		return get(key);
	}

	public boolean canResolve() {
		return true;
	}

	/**
	 * Get the raw values of an attribute, reading the attributes if necessary
	 * @param name attribute name
	 * @return values
	 * @throws SQLException
	 */
	protected List getValues(String name) throws SQLException {
		if (!attributes.containsKey(name) && !loaded && !ElbedorContentFactory.isTemporary(getContentId())) {
			ElbedorContentFactory.loadAttributes(handle, Collections.singletonList(this), null);
		}
		List values = attributes.get(name);

		return values != null ? values : Collections.EMPTY_LIST;
	}

	/**
	 * Turn a stored link (contentid) into the linked object
	 */
	private Object resolveLink(Object value, int[] type) throws CMSUnavailableException, NodeIllegalArgumentException {
		if (type != null && type[0] == DatatypeHelper.ATTR_TYPE_OBJ && value instanceof String) {
			ElbedorContentObject linked = ElbedorContentFactory.createContentObject((String) value, handle);

			return linked != null ? linked : value;
		}
		if (value instanceof ResolvableElbedorContentObject) {
			return ((ResolvableElbedorContentObject) value).getContentobject();
		}
		return value;
	}

	/**
	 * Get the value of a column of contentmap
	 * @param column column name
	 * @return value or null
	 */
	public Object getMapValue(String column) {
		return mapData.get(column);
	}

	/**
	 * Set the contentid (when the object was inserted)
	 * @param contentId contentid "&lt;obj_type&gt;.&lt;obj_id&gt;"
	 */
	public void setContentId(String contentId) {
		int dot = contentId.indexOf('.');

		mapData.put("contentid", contentId);
		mapData.put("obj_type", Integer.valueOf(contentId.substring(0, dot)));
		if (ElbedorContentFactory.isTemporary(contentId)) {
			mapData.remove("obj_id");
			modified.addAll(attributes.keySet());
		} else {
			mapData.put("obj_id", Integer.valueOf(contentId.substring(dot + 1)));
		}
	}

	/**
	 * Get the values of the changed attributes that are linked objects not inserted yet
	 * @return objects
	 */
	public List<ElbedorContentObject> getNewLinkedObjects() {
		List<ElbedorContentObject> result = new ArrayList<ElbedorContentObject>();

		for (String name : modified) {
			for (Object value : attributes.containsKey(name) ? attributes.get(name) : Collections.EMPTY_LIST) {
				if (value instanceof ResolvableElbedorContentObject) {
					value = ((ResolvableElbedorContentObject) value).getContentobject();
				}
				if (value instanceof ElbedorContentObject && ElbedorContentFactory.isTemporary(((ElbedorContentObject) value).getContentId())) {
					result.add((ElbedorContentObject) value);
				}
			}
		}
		return result;
	}

	/**
	 * Read the contentmap row of the object
	 * @param rs result set positioned on the row
	 * @throws SQLException
	 */
	protected void readMapData(ResultSet rs) throws SQLException {
		for (String column : DatatypeHelper.getDefaultColumnTypes().keySet()) {
			Object value = rs.getObject(column);

			mapData.put(column, value instanceof Long && !"updatetimestamp".equals(column) ? Integer.valueOf(((Long) value).intValue()) : value);
		}
	}

	/**
	 * Read one value of contentattribute
	 * @param rs result set positioned on the row
	 * @param type attribute type
	 * @return value
	 * @throws SQLException
	 */
	protected static Object readValue(ResultSet rs, int[] type) throws SQLException {
		int t = type != null ? type[0] : DatatypeHelper.ATTR_TYPE_TEXT;
		if (t == DatatypeHelper.ATTR_TYPE_DATE) {
			Timestamp ts = rs.getTimestamp(DatatypeHelper.getColumn(t));

			return ts == null ? null : new Date(ts.getTime());
		}
		Object value = rs.getObject(DatatypeHelper.getColumn(t));

		if (t == DatatypeHelper.ATTR_TYPE_INTEGER && value instanceof Number) {
			return Integer.valueOf(((Number) value).intValue());
		} else if (t == DatatypeHelper.ATTR_TYPE_LONG && value instanceof Number) {
			return Long.valueOf(((Number) value).longValue());
		}
		return value;
	}

	/**
	 * Write the changed attributes (and reset the change marks)
	 * @param conn connection
	 * @throws SQLException
	 */
	public void writeAttributes(Connection conn) throws SQLException {
		for (String name : modified) {
			if (DatatypeHelper.getDefaultColumnTypes().containsKey(name)) {
				continue;
			}
			List values = attributes.get(name);
			int[] type = DatatypeHelper.defineAttribute(conn, handle, name, getObjectType(), values.size() == 1 ? values.get(0) : values);

			try (PreparedStatement del = conn.prepareStatement("DELETE FROM contentattribute WHERE contentid = ? AND name = ?")) {
				del.setString(1, getContentId());
				del.setString(2, name);
				del.executeUpdate();
			}
			String column = DatatypeHelper.getColumn(type[0]);

			try (PreparedStatement ins = conn.prepareStatement("INSERT INTO contentattribute (contentid, name, " + column + ", sortorder) VALUES (?, ?, ?, ?)")) {
				int sortorder = 1;

				for (Object value : values) {
					if (value instanceof ResolvableElbedorContentObject) {
						value = ((ResolvableElbedorContentObject) value).getContentobject();
					}
					if (value instanceof ElbedorContentObject) {
						value = ((ElbedorContentObject) value).getContentId();
					} else if (value instanceof Date) {
						value = new Timestamp(((Date) value).getTime());
					} else if (type[0] == DatatypeHelper.ATTR_TYPE_DATE && value instanceof String) {
						// a date given as text holds the seconds since the epoch (as the date components of the views write it)
						value = new Timestamp(Long.parseLong((String) value) * 1000);
					} else if (value instanceof Boolean) {
						value = Integer.valueOf(((Boolean) value).booleanValue() ? 1 : 0);
					}
					ins.setString(1, getContentId());
					ins.setString(2, name);
					ins.setObject(3, value);
					ins.setInt(4, sortorder++);
					ins.executeUpdate();
				}
			}
		}
		modified.clear();
	}

	@Override
	public String toString() {
		return getContentId();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ElbedorContentObject && getContentId() != null && getContentId().equals(((ElbedorContentObject) obj).getContentId());
	}

	@Override
	public int hashCode() {
		return getContentId() != null ? getContentId().hashCode() : 0;
	}
}
