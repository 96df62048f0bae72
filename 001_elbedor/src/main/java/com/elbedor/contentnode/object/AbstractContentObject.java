package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;

import com.elbedor.api.lib.etc.ObjectTransformer;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the business objects of the content server: an object is a row of its table, loaded
 * by the object factories within the current transaction.
 */
public abstract class AbstractContentObject implements NodeObject, Resolvable {

	/**
	 * Id of the object
	 */
	protected Integer id;

	/**
	 * Create a new object, that is not stored yet
	 */
	protected AbstractContentObject() {
	}

	/**
	 * Create the object from the current row of its table
	 * @param rs result set positioned on the row
	 * @throws SQLException
	 */
	protected AbstractContentObject(ResultSet rs) throws SQLException {
		this.id = rs.getInt("id");
		ResultSetMetaData meta = rs.getMetaData();

		for (int i = 1; i <= meta.getColumnCount(); i++) {
			data.put(meta.getColumnLabel(i), rs.getObject(i));
		}
	}

	/**
	 * Column values of the object's row
	 */
	protected Map<String, Object> data = new HashMap<String, Object>();

	/**
	 * Column values set on the object, that {@link #save()} writes
	 */
	protected Map<String, Object> modifiedData = new LinkedHashMap<String, Object>();

	/**
	 * Set column values of the object; those that are columns of its table are written by {@link #save()}
	 * @param dataMap column values
	 */
	public void setFieldData(Map<String, Object> dataMap) {
		modifiedData.putAll(dataMap);
	}

	/**
	 * Set a column value of the object
	 * @param column column
	 * @param value value
	 */
	public void setField(String column, Object value) {
		modifiedData.put(column, value);
	}

	/**
	 * Get a column value of the object (as set, or else as stored)
	 * @param column column
	 * @return value or null
	 */
	protected Object getField(String column) {
		return modifiedData.containsKey(column) ? modifiedData.get(column) : data.get(column);
	}

	@Override
	public void setGlobalId(GlobalId globalId) {
		setField("uuid", globalId.toString());
	}

	/**
	 * Check whether the id is the id of an object that is not stored yet
	 * @param id id
	 * @return true for empty ids
	 */
	public static boolean isEmptyId(Integer id) {
		return id == null || id.intValue() == 0;
	}

	/**
	 * Write the column values, that were set and differ from the stored ones: a new object is
	 * inserted, an existing one updated (with the udate, if its table has one, which is not set from outside)
	 * @return true if the object was inserted or changed
	 * @throws NodeException
	 */
	public boolean save() throws NodeException {
		String table = getTableName();
		Map<String, Object> row = DBUtils.select("SELECT * FROM `" + table + "` WHERE id = ?", st -> st.setInt(1, isEmptyId(id) ? 0 : id), rs -> {
			Map<String, Object> values = new LinkedHashMap<String, Object>();
			ResultSetMetaData meta = rs.getMetaData();
			boolean found = rs.next();

			for (int i = 1; i <= meta.getColumnCount(); i++) {
				values.put(meta.getColumnLabel(i), found ? rs.getObject(i) : null);
			}
			return values;
		});
		Map<String, Object> changed = new LinkedHashMap<String, Object>();

		for (Map.Entry<String, Object> entry : modifiedData.entrySet()) {
			Object value = entry.getValue() instanceof Boolean ? ((Boolean) entry.getValue() ? 1 : 0) : entry.getValue();

			if (row.containsKey(entry.getKey()) && !"id".equals(entry.getKey()) && !"udate".equals(entry.getKey()) && (isEmptyId(id) || !String.valueOf(value).equals(String.valueOf(row.get(entry.getKey()))))) {
				changed.put(entry.getKey(), value);
			}
		}
		modifiedData.clear();
		if (changed.isEmpty() && !isEmptyId(id)) {
			return false;
		}
		if (row.containsKey("udate")) {
			changed.put("udate", t().getUnixTimestamp());
		}
		List<Object> params = new ArrayList<Object>(changed.values());

		if (isEmptyId(id)) {
			String columns = "`" + String.join("`, `", changed.keySet()) + "`";
			String marks = String.join(", ", Collections.nCopies(changed.size(), "?"));

			id = DBUtils.executeInsert("INSERT INTO `" + table + "` (" + columns + ") VALUES (" + marks + ")", params.toArray()).get(0);
		} else {
			params.add(id);
			DBUtils.executeUpdate("UPDATE `" + table + "` SET `" + String.join("` = ?, `", changed.keySet()) + "` = ? WHERE id = ?", params.toArray());
		}
		data.putAll(changed);
		return true;
	}

	/**
	 * Check whether the object is in the wastebin
	 * @return true if deleted
	 */
	public boolean isDeleted() {
		return ObjectTransformer.getInt(data.get("deleted"), 0) != 0;
	}

	/**
	 * Take the object out of the wastebin
	 * @throws NodeException
	 */
	public void restore() throws NodeException {
		if (isDeleted()) {
			DBUtils.executeUpdate("UPDATE `" + getTableName() + "` SET deleted = 0 WHERE id = ?", id);
			data.put("deleted", 0);
		}
	}

	/**
	 * Release the object after editing. Objects are loaded for editing without a lock here, so
	 * this only drops the values set but not saved.
	 */
	public void unlock() {
		modifiedData.clear();
	}

	/**
	 * Delete the object
	 * @param force true to delete it at once (the only way supported here)
	 * @throws NodeException
	 */
	public void delete(boolean force) throws NodeException {
		delete();
	}

	/**
	 * Object tags of the object by their name without "object." (loaded on first use)
	 */
	protected Map<String, ObjectTag> loadedObjectTags;

	/**
	 * Get the object tags of the object by their name without "object."
	 * @param objType T_TYPE of the object
	 * @return object tags, that {@link #saveObjectTags(int)} stores
	 * @throws NodeException
	 */
	protected Map<String, ObjectTag> loadObjectTags(int objType) throws NodeException {
		if (loadedObjectTags == null) {
			loadedObjectTags = new LinkedHashMap<String, ObjectTag>();
			if (!isEmptyId(id)) {
				for (ObjectTag tag : loadObjects(ObjectTag.class, "SELECT id FROM objtag WHERE obj_type = " + objType + " AND obj_id = ? ORDER BY id", id)) {
					String name = tag.getName();

					loadedObjectTags.put(name.startsWith("object.") ? name.substring("object.".length()) : name, tag);
				}
			}
		}
		return loadedObjectTags;
	}

	/**
	 * Store the object tags of the object, if they were loaded
	 * @param objType T_TYPE of the object
	 * @return true if object tags were stored
	 * @throws NodeException
	 */
	protected boolean saveObjectTags(int objType) throws NodeException {
		boolean modified = false;

		if (loadedObjectTags == null) {
			return false;
		}
		for (Map.Entry<String, ObjectTag> entry : loadedObjectTags.entrySet()) {
			modified |= entry.getValue().save(objType, id, entry.getKey().startsWith("object.") ? entry.getKey().substring("object.".length()) : entry.getKey());
		}
		return modified;
	}

	/**
	 * Get the time of the last change of the object
	 * @return udate (0 if unknown)
	 */
	public int getEffectiveUdate() {
		return ObjectTransformer.getInt(data.get("udate"), 0);
	}

	/**
	 * Get the description
	 * @return description
	 */
	public String getDescription() {
		return ObjectTransformer.getString(getField("description"), null);
	}

	/**
	 * Get the name of the table the object is stored in
	 * @return table name
	 */
	protected abstract String getTableName();

	public Integer getId() {
		return id;
	}

	public GlobalId getGlobalId() {
		try {
			return GlobalId.getGlobalId(getTableName(), id);
		} catch (NodeException e) {
			return null;
		}
	}

	/**
	 * Delete the row of the object
	 * @throws NodeException
	 */
	public void delete() throws NodeException {
		DBUtils.executeUpdate("DELETE FROM " + getTableName() + " WHERE id = ?", id);
	}

	/**
	 * Get the current transaction
	 * @return transaction
	 * @throws NodeException if there is none
	 */
	protected static Transaction t() throws NodeException {
		return TransactionManager.getCurrentTransaction();
	}

	/**
	 * Load the objects of a class whose ids the query returns (in the order of the query)
	 * @param clazz class of the objects
	 * @param sql query selecting the column id, with one parameter
	 * @param param parameter
	 * @return list of objects
	 * @throws NodeException
	 */
	protected static <T extends NodeObject> List<T> loadObjects(Class<T> clazz, String sql, Object param) throws NodeException {
		List<T> objects = new ArrayList<T>();

		for (Integer objectId : DBUtils.select(sql, st -> st.setObject(1, param), DBUtils.IDLIST)) {
			T object = t().getObject(clazz, objectId);

			if (object != null) {
				objects.add(object);
			}
		}
		return objects;
	}

	public Object get(String key) {
		return getProperty(key);
	}

	/**
	 * Resolve a property; "id" is known to every object
	 * @param key property name
	 * @return value or null
	 */
	public Object getProperty(String key) {
		return "id".equals(key) ? id : null;
	}

	public boolean canResolve() {
		return true;
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass().equals(getClass()) && id.equals(((AbstractContentObject) obj).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " {" + id + "}";
	}
}
