package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.lib.base.object.NodeObjectInfo;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * A business object of the content server, stored in a table with an id and a global id (uuid).
 */
public interface NodeObject {

	/**
	 * Get the local id
	 * @return id
	 */
	Integer getId();

	/**
	 * Get the global id
	 * @return global id
	 */
	GlobalId getGlobalId();

	/**
	 * Delete the object
	 * @throws NodeException
	 */
	void delete() throws NodeException;

	/**
	 * Get the T_TYPE of the object, as registered with the object factories
	 * @return T_TYPE (0 if unknown)
	 */
	default Integer getTType() {
		try {
			return TransactionManager.getCurrentTransaction().getTType(getClass());
		} catch (NodeException e) {
			return 0;
		}
	}

	/**
	 * Load the object anew from the database
	 * @return the object as stored now, null if it no longer exists
	 * @throws NodeException
	 */
	@SuppressWarnings("unchecked")
	default <T extends NodeObject> T reload() throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();

		return (T) t.getObjectFactory(getClass()).loadObject(getClass(), getId(), t);
	}

	/**
	 * Check whether the object is in the wastebin
	 * @return true if deleted
	 */
	default boolean isDeleted() {
		return false;
	}

	/**
	 * Get information on the object type
	 * @return object info
	 */
	default NodeObjectInfo getObjectInfo() {
		return () -> getClass();
	}

	/**
	 * Delete the object
	 * @param force true to delete it at once (instead of putting it into the wastebin)
	 * @throws NodeException
	 */
	default void delete(boolean force) throws NodeException {
		delete();
	}

	/**
	 * Set the global id of an object that is not stored yet
	 * @param globalId global id
	 * @throws NodeException if the object cannot take a global id
	 */
	default void setGlobalId(GlobalId globalId) throws NodeException {
		throw new NodeException("The global id of " + this + " cannot be set");
	}

	/**
	 * Global id of an object, which is the same in every installation. It is stored in the
	 * uuid column of the object's table.
	 */
	public static class GlobalId implements Serializable {

		/**
		 * Serial version UID
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Pattern of global ids: a prefix, a dot and a local part
		 */
		private static final Pattern GLOBALID_PATTERN = Pattern.compile("^[A-Za-z0-9]+\\.[A-Za-z0-9\\-]+$");

		/**
		 * The global id
		 */
		private String globalId;

		/**
		 * Create an instance
		 * @param globalId global id string
		 */
		public GlobalId(String globalId) {
			this.globalId = globalId;
		}

		/**
		 * Create an instance of the global prefix and the numeric local part
		 * @param globalPrefix global prefix
		 * @param localId local part
		 */
		public GlobalId(String globalPrefix, int localId) {
			this(globalPrefix + "." + localId);
		}

		/**
		 * Get the local id of the object of the class with this global id
		 * @param clazz object class
		 * @return local id or null if there is no such object
		 * @throws NodeException
		 */
		public Integer getLocalId(Class<? extends NodeObject> clazz) throws NodeException {
			String table = TransactionManager.getCurrentTransaction().getTable(clazz);

			return DBUtils.select("SELECT id FROM `" + table + "` WHERE uuid = ?", st -> st.setString(1, globalId), rs -> rs.next() ? rs.getInt("id") : null);
		}

		/**
		 * Get the global id of the object with the given id in the given table, read from its
		 * uuid column within the current transaction
		 * @param table table name
		 * @param id local id
		 * @return global id or null if the object has none
		 * @throws NodeException
		 */
		public static GlobalId getGlobalId(String table, Integer id) throws NodeException {
			String uuid = DBUtils.select("SELECT uuid FROM " + table + " WHERE id = ?", st -> st.setObject(1, id), rs -> rs.next() ? rs.getString("uuid") : null);

			return uuid != null ? new GlobalId(uuid) : null;
		}

		/**
		 * Get the global id of the object with the given id in the given table
		 * @param table table name
		 * @param id local id
		 * @param id2 second local id of cross table entries, -1 for none
		 * @param generate true to generate a global id for an object that has none
		 * @return global id or null if the object has none (and none was generated)
		 * @throws NodeException
		 */
		public static GlobalId getGlobalId(String table, int id, int id2, boolean generate) throws NodeException {
			GlobalId globalId = getGlobalId(table, id);

			if (globalId == null && generate) {
				globalId = new GlobalId(DBUtils.select("SELECT CONCAT((SELECT textvalue FROM nodesetup WHERE name = ?), '.', generateMappedGlobalId()) uuid",
						st -> st.setString(1, "globalprefix"), rs -> rs.next() ? rs.getString("uuid") : null));
				DBUtils.executeUpdate("UPDATE " + table + " SET uuid = ? WHERE id = ?", globalId.toString(), id);
			}
			return globalId;
		}

		/**
		 * Check whether the string has the form of a global id
		 * @param id string
		 * @return true if it is a global id
		 */
		public static boolean isGlobalId(String id) {
			return id != null && GLOBALID_PATTERN.matcher(id).matches();
		}

		@Override
		public String toString() {
			return globalId;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof GlobalId && String.valueOf(globalId).equals(String.valueOf(((GlobalId) obj).globalId));
		}

		@Override
		public int hashCode() {
			return String.valueOf(globalId).hashCode();
		}
	}
}
