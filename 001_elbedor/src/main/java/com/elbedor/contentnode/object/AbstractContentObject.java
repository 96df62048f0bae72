package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.ContentNodeDate;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.perm.PermHandler;
import com.elbedor.lib.base.object.NodeObjectInfo;

import com.elbedor.api.lib.etc.ObjectTransformer;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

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
	 * Create an object that is not loaded from the database
	 * @param id id
	 * @param info object info, null for the default
	 */
	protected AbstractContentObject(Object id, NodeObjectInfo info) {
		this.id = ObjectTransformer.getInteger(id, null);
		this.objectInfo = info;
	}

	/**
	 * Object info given on creation, null for the default
	 */
	protected NodeObjectInfo objectInfo;

	@Override
	public NodeObjectInfo getObjectInfo() {
		if (objectInfo != null) {
			return objectInfo;
		}
		return new NodeObjectInfo() {
			public Class<? extends NodeObject> getObjectClass() {
				return AbstractContentObject.this.getClass();
			}

			public boolean isEditable() {
				return editable;
			}
		};
	}

	/**
	 * Columns of the lock
	 */
	private final static List<String> LOCK_COLUMNS = Arrays.asList("locked", "locked_by");

	/**
	 * Columns of a stored object, that saving, publishing and editing write, and that are not set from outside
	 */
	private final static List<String> KEPT_COLUMNS = Arrays.asList("creator", "cdate", "editor", "edate", "pdate", "publisher");

	/**
	 * True when the object was loaded for editing (and, if lockable, got the lock)
	 */
	private boolean editable;

	/**
	 * Mark the object as loaded for editing. An object whose table has a lock (columns locked, locked_by) is
	 * locked for the user of the transaction; it stays not editable, while another user has the lock.
	 * @throws NodeException
	 */
	public void setEditable() throws NodeException {
		if (isLockable() && !isEmptyId(id)) {
			DBUtils.executeUpdate("UPDATE `" + getTableName() + "` SET locked = ?, locked_by = ? WHERE id = ? AND (locked = 0 OR locked_by = ?)", t().getUnixTimestamp(),
					t().getUserId(), id, t().getUserId());
			editable = DBUtils.select("SELECT locked_by FROM `" + getTableName() + "` WHERE id = ?", st -> st.setInt(1, id), DBUtils.firstInt("locked_by")) == t().getUserId();
		} else {
			editable = true;
		}
	}

	/**
	 * Check whether the table of the object has a lock (columns locked, locked_by)
	 * @return true if lockable
	 */
	protected boolean isLockable() {
		return false;
	}

	/**
	 * Check whether the object is locked (by any user)
	 * @return true if locked
	 * @throws NodeException
	 */
	public boolean isLocked() throws NodeException {
		return isLockable() && !isEmptyId(id)
				&& DBUtils.select("SELECT locked FROM `" + getTableName() + "` WHERE id = ?", st -> st.setInt(1, id), DBUtils.firstInt("locked")) > 0;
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
	public Object getField(String column) {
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

			// the lock is written by setEditable() and unlock() alone; users and dates of a stored object are kept
			if (row.containsKey(entry.getKey()) && !"id".equals(entry.getKey()) && !"udate".equals(entry.getKey()) && !LOCK_COLUMNS.contains(entry.getKey())
					&& (isEmptyId(id) || !KEPT_COLUMNS.contains(entry.getKey()) && !String.valueOf(value).equals(String.valueOf(row.get(entry.getKey()))))) {
				changed.put(entry.getKey(), value);
			}
		}
		// values set as they are stored are current as well
		modifiedData.keySet().stream().filter(row::containsKey).forEach(key -> data.put(key, row.get(key)));
		modifiedData.clear();
		if (changed.isEmpty() && !isEmptyId(id) && alternateUrls == null) {
			return false;
		}
		if (row.containsKey("udate")) {
			changed.put("udate", t().getUnixTimestamp());
		}
		if (row.containsKey("edate")) {
			changed.put("edate", t().getUnixTimestamp());
			changed.put("editor", t().getUserId());
		}
		if (isEmptyId(id) && row.containsKey("cdate")) {
			changed.putIfAbsent("cdate", t().getUnixTimestamp());
			changed.putIfAbsent("creator", t().getUserId());
		}
		List<Object> params = new ArrayList<Object>(changed.values());
		boolean inserted = isEmptyId(id);

		if (isEmptyId(id) && changed.isEmpty()) {
			id = DBUtils.executeInsert("INSERT INTO `" + table + "` () VALUES ()", new Object[0]).get(0);
		} else if (isEmptyId(id)) {
			String columns = "`" + String.join("`, `", changed.keySet()) + "`";
			String marks = String.join(", ", Collections.nCopies(changed.size(), "?"));

			id = DBUtils.executeInsert("INSERT INTO `" + table + "` (" + columns + ") VALUES (" + marks + ")", params.toArray()).get(0);
		} else {
			params.add(id);
			DBUtils.executeUpdate("UPDATE `" + table + "` SET `" + String.join("` = ?, `", changed.keySet()) + "` = ? WHERE id = ?", params.toArray());
		}
		data.putAll(changed);
		// a new object gets the object tags of the object property definitions (stored with its object tags)
		if (inserted && this instanceof ObjectTagContainer) {
			((ObjectTagContainer) this).getObjectTags();
		}
		if (inserted && this instanceof Disinheritable) {
			((Disinheritable<?>) this).inheritDisinheritDefault();
		}
		if (alternateUrls != null) {
			DBUtils.executeUpdate("DELETE FROM alternate_url WHERE obj_table = ? AND obj_id = ?", table, id);
			for (String url : alternateUrls) {
				DBUtils.executeUpdate("INSERT INTO alternate_url (obj_table, obj_id, url) VALUES (?, ?, ?)", table, id, url);
			}
			alternateUrls = null;
		}
		return true;
	}

	/**
	 * Store the children of the (saved) object: each gets the id of the object in the column and is saved, the other rows
	 * of the table with the object's id in the column are deleted
	 * @param children children
	 * @param table table of the children
	 * @param column column of the children referring to the object
	 * @return true if anything was written
	 * @throws NodeException
	 */
	protected boolean saveChildren(List<? extends AbstractContentObject> children, String table, String column) throws NodeException {
		boolean modified = false;
		List<Object> kept = new ArrayList<Object>();

		kept.add(id);
		for (AbstractContentObject child : children) {
			child.setField(column, id);
			modified |= child.save();
			kept.add(child.getId());
		}
		return DBUtils.executeUpdate("DELETE FROM `" + table + "` WHERE " + column + " = ?"
				+ (kept.size() > 1 ? " AND id NOT IN (" + String.join(", ", Collections.nCopies(kept.size() - 1, "?")) + ")" : ""), kept.toArray()) > 0 || modified;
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
			DBUtils.executeUpdate("UPDATE `" + getTableName() + "` SET deleted = 0" + (isWastebinType() ? ", deletedby = 0" : "") + " WHERE id = ?", id);
			data.put("deleted", 0);
		}
	}

	/**
	 * Release the object after editing: drop the values set but not saved and release the lock of the user
	 */
	public void unlock() throws NodeException {
		modifiedData.clear();
		if (isLockable() && !isEmptyId(id)) {
			DBUtils.executeUpdate("UPDATE `" + getTableName() + "` SET locked = 0, locked_by = 0 WHERE id = ? AND locked_by = ?", id, t().getUserId());
		}
		editable = false;
	}

	/**
	 * Delete the object
	 * @param force true to delete it at once, false to put it into the wastebin (if the feature is activated)
	 * @throws NodeException
	 */
	public void delete(boolean force) throws NodeException {
		if (force) {
			performDelete();
		} else {
			delete();
		}
	}

	/**
	 * Check whether objects of the class are put into the wastebin, when deleted (their table has the columns deleted, deletedby)
	 * @return true for objects that may be put into the wastebin
	 */
	public boolean isWastebinType() {
		return false;
	}

	/**
	 * Put the (saved) object into the wastebin: it is marked as deleted at the time of the transaction by its user
	 * @throws NodeException
	 */
	protected void putIntoWastebin() throws NodeException {
		DBUtils.executeUpdate("UPDATE `" + getTableName() + "` SET deleted = ?, deletedby = ? WHERE id = ?", t().getUnixTimestamp(), t().getUserId(), id);
		data.put("deleted", t().getUnixTimestamp());
		data.put("deletedby", t().getUserId());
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
			// an object tag (a new one, not enabled, if the object has none) for each object property definition of the type, that applies to the
			// node (or a master of the channel) of the object's folder(s) (of a folder: itself, of a new one: its mother); object tags of
			// definitions, that do not apply, are left out
			int folderId = ObjectTransformer.getInt("folder".equals(getTableName()) ? (isEmptyId(id) ? getField("mother") : id) : getField("folder_id"), 0);
			Map<Integer, Boolean> definitions = DBUtils.select("SELECT ot.id, (NOT EXISTS (SELECT 1 FROM objprop_node opn WHERE opn.objprop_id = op.id) OR EXISTS (SELECT 1"
					+ " FROM objprop_node opn, folder f LEFT JOIN node n1 ON n1.id = f.node_id LEFT JOIN node n2 ON n2.id = n1.master_id"
					+ " WHERE opn.objprop_id = op.id AND opn.node_id IN (f.node_id, n1.master_id, n2.master_id) AND (f.id = ?"
					+ ("template".equals(getTableName()) && !isEmptyId(id) ? " OR f.id IN (SELECT folder_id FROM template_folder WHERE template_id = " + id + ")" : "")
					+ "))) applies FROM objtag ot LEFT JOIN objprop op ON op.objtag_id = ot.id WHERE ot.obj_id = 0 AND ot.obj_type = " + objType + " ORDER BY ot.id",
					st -> st.setInt(1, folderId), rs -> {
						Map<Integer, Boolean> found = new LinkedHashMap<Integer, Boolean>();

						while (rs.next()) {
							found.put(rs.getInt("id"), rs.getBoolean("applies"));
						}
						return found;
					});

			for (Map.Entry<Integer, Boolean> entry : definitions.entrySet()) {
				ObjectTagDefinition definition = t().getObject(ObjectTagDefinition.class, entry.getKey());
				String name = definition != null ? definition.getName() : null;
				String shortName = name != null && name.startsWith("object.") ? name.substring("object.".length()) : name;

				if (name != null && !entry.getValue()) {
					loadedObjectTags.remove(shortName);
				} else if (name != null && !loadedObjectTags.containsKey(shortName)) {
					ObjectTag tag = new ObjectTag();

					tag.setConstructId(ObjectTransformer.getInteger(definition.getField("construct_id"), 0));
					tag.setName(name);
					tag.setEnabled(false);
					tag.setInheritable(ObjectTransformer.getBoolean(definition.getField("inheritable"), false));
					tag.setRequired(ObjectTransformer.getBoolean(definition.getField("required"), false));
					loadedObjectTags.put(shortName, tag);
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
	 * Set the description
	 * @param description description
	 * @return the former description
	 */
	public String setDescription(String description) {
		String old = getDescription();

		setField("description", description);
		return old;
	}

	/**
	 * Columns, that a copy does not take from the copied object: identity, creation, lock, wastebin and publish state
	 */
	private final static List<String> NOT_COPIED = Arrays.asList("id", "uuid", "cdate", "edate", "creator", "editor", "udate", "locked", "locked_by",
			"deleted", "deletedby", "online", "modified", "planned", "status", "pdate", "publisher", "time_pub", "time_off", "pub_queue", "time_pub_queue",
			"off_queue", "time_off_queue");

	/**
	 * Make a copy of the object, that is not stored yet: it has the column values of the object
	 * (except its identity, creation, lock, wastebin and publish state) and is stored by {@link #save()}
	 * @return copy
	 * @throws NodeException
	 */
	public AbstractContentObject copy() throws NodeException {
		AbstractContentObject copy = t().createObject(getClass());

		copy.modifiedData.putAll(data);
		copy.modifiedData.putAll(modifiedData);
		copy.modifiedData.keySet().removeAll(NOT_COPIED);
		// a copy is the master of a new channel set
		copy.modifiedData.remove("channelset_id");
		copy.modifiedData.remove("is_master");
		return copy;
	}

	/**
	 * Put copies of the object tags (with their values) into the object tags of a copy
	 * @param source object tags of the object
	 * @param target object tags of the copy
	 * @throws NodeException
	 */
	protected static void copyObjectTags(Map<String, ObjectTag> source, Map<String, ObjectTag> target) throws NodeException {
		for (Map.Entry<String, ObjectTag> entry : source.entrySet()) {
			ObjectTag tagCopy = new ObjectTag();

			tagCopy.copyFrom(entry.getValue());
			target.put(entry.getKey(), tagCopy);
		}
	}

	/**
	 * Alternate URLs set on the object, that {@link #save()} stores
	 */
	private Set<String> alternateUrls;

	/**
	 * Get the nice URL
	 * @return nice URL or null
	 */
	public String getNiceUrl() {
		return ObjectTransformer.getString(getField("nice_url"), null);
	}

	/**
	 * Set the nice URL
	 * @param niceUrl nice URL, null for none
	 */
	public void setNiceUrl(String niceUrl) {
		setField("nice_url", niceUrl);
	}

	/**
	 * Get the alternate URLs of the object (table alternate_url)
	 * @return alternate URLs (sorted)
	 * @throws NodeException
	 */
	public Set<String> getAlternateUrls() throws NodeException {
		if (alternateUrls != null) {
			return Collections.unmodifiableSet(alternateUrls);
		}
		return DBUtils.select("SELECT url FROM alternate_url WHERE obj_table = ? AND obj_id = ?", st -> {
			st.setString(1, getTableName());
			st.setInt(2, isEmptyId(id) ? 0 : id);
		}, rs -> {
			Set<String> urls = new TreeSet<String>();

			while (rs.next()) {
				urls.add(rs.getString("url"));
			}
			return urls;
		});
	}

	/**
	 * Set the alternate URLs of the object, stored by {@link #save()}
	 * @param urls alternate URLs
	 */
	public void setAlternateUrls(String... urls) {
		alternateUrls = new TreeSet<String>(Arrays.asList(urls));
	}

	/**
	 * Get the versions of the object (table nodeversion), the current version first
	 * @param ttype T_TYPE of the object
	 * @return versions
	 * @throws NodeException
	 */
	protected NodeObjectVersion[] loadVersions(int ttype) throws NodeException {
		List<NodeObjectVersion> versions = DBUtils.select("SELECT nodeversion, timestamp, published FROM nodeversion WHERE o_type = ? AND o_id = ? ORDER BY timestamp DESC, id DESC",
				st -> {
					st.setInt(1, ttype);
					st.setInt(2, isEmptyId(id) ? 0 : id);
				}, rs -> {
					List<NodeObjectVersion> found = new ArrayList<NodeObjectVersion>();

					while (rs.next()) {
						found.add(new NodeObjectVersion().setNumber(rs.getString("nodeversion")).setDate(rs.getInt("timestamp")).setCurrent(found.isEmpty())
								.setPublished(rs.getInt("published") != 0));
					}
					return found;
				});

		return versions.toArray(new NodeObjectVersion[versions.size()]);
	}

	/**
	 * Make a copy of the tag with copies of its values, that is not stored yet
	 * @param tag tag
	 * @return copy
	 * @throws NodeException
	 */
	@SuppressWarnings("unchecked")
	protected static <T extends Tag> T copyTag(T tag) throws NodeException {
		T copy = (T) tag.copy();

		tag.copyValuesTo(copy);
		return copy;
	}

	/**
	 * Check whether the user may move the object into the folder: localized and inherited objects are not moved,
	 * the user needs permission to delete the object and to create objects of its class in the folder
	 * @param target target folder
	 * @param language language of the object, may be null
	 * @return result
	 * @throws NodeException
	 */
	protected OpResult checkMove(Folder target, ContentLanguage language) throws NodeException {
		if (this instanceof LocalizableNodeObject) {
			LocalizableNodeObject<?> object = (LocalizableNodeObject<?>) this;

			if (object.isInherited() || !object.isMaster()) {
				return OpResult.fail(this + " is inherited or localized and cannot be moved");
			}
		}
		PermHandler permHandler = t().getPermHandler();

		if (!permHandler.canDelete(this) || !permHandler.canCreate(target, getClass(), language)) {
			return OpResult.fail("No permission to move " + this + " into " + target);
		}
		return OpResult.OK;
	}

	/**
	 * Load the object anew from the database
	 * @return the object as stored now, null if it no longer exists
	 * @throws NodeException
	 */
	public NodeObject reload() throws NodeException {
		return NodeObject.super.reload();
	}

	/**
	 * Get the creation date
	 * @return date (timestamp 0 if unknown)
	 */
	public ContentNodeDate getCDate() {
		return new ContentNodeDate(ObjectTransformer.getInt(getField("cdate"), 0));
	}

	/**
	 * Get the date of the last change
	 * @return date (timestamp 0 if unknown)
	 */
	public ContentNodeDate getEDate() {
		return new ContentNodeDate(ObjectTransformer.getInt(getField("edate"), 0));
	}

	/**
	 * Get the creator
	 * @return user or null
	 * @throws NodeException
	 */
	public SystemUser getCreator() throws NodeException {
		return t().getObject(SystemUser.class, getField("creator"));
	}

	/**
	 * Get the user, who changed the object last
	 * @return user or null
	 * @throws NodeException
	 */
	public SystemUser getEditor() throws NodeException {
		return t().getObject(SystemUser.class, getField("editor"));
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
	 * Delete the object: put it into the wastebin, if objects of its class are put there and the feature
	 * wastebin is activated, else delete it at once
	 * @throws NodeException
	 */
	public void delete() throws NodeException {
		if (isWastebinType() && !isDeleted() && Feature.WASTEBIN.isActivated()) {
			putIntoWastebin();
		} else {
			performDelete();
		}
	}

	/**
	 * Delete the row of the object at once
	 * @throws NodeException
	 */
	protected void performDelete() throws NodeException {
		if (this instanceof NodeObjectWithAlternateUrls) {
			DBUtils.executeUpdate("DELETE FROM alternate_url WHERE obj_table = ? AND obj_id = ?", getTableName(), id);
		}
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
		if (isEmptyId(id)) {
			return obj == this;
		}
		return obj != null && obj.getClass().equals(getClass()) && id.equals(((AbstractContentObject) obj).id);
	}

	@Override
	public int hashCode() {
		return isEmptyId(id) ? System.identityHashCode(this) : id.hashCode();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " {" + id + "}";
	}
}
