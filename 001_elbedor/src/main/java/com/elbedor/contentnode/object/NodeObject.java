package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;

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
				globalId = new GlobalId(java.util.UUID.randomUUID().toString());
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
