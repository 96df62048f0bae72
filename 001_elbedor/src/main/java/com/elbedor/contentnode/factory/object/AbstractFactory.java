package com.elbedor.contentnode.factory.object;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.ObjectFactory;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.Wastebin;
import com.elbedor.contentnode.object.AbstractContentObject;
import com.elbedor.contentnode.object.NodeObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the object factories: each provided class is loaded from one table, by its id, with a
 * loader that builds the object from the row.
 */
public abstract class AbstractFactory implements ObjectFactory {

	/**
	 * Configuration key
	 */
	protected String configKey;

	/**
	 * Provided classes with their T_TYPE
	 */
	private Map<Class<? extends NodeObject>, Integer> providedClasses = new LinkedHashMap<Class<? extends NodeObject>, Integer>();

	/**
	 * Table of each provided class
	 */
	private Map<Class<?>, String> tables = new HashMap<Class<?>, String>();

	/**
	 * Loader of each provided class
	 */
	private Map<Class<?>, RowLoader> loaders = new HashMap<Class<?>, RowLoader>();

	/**
	 * Create the factory
	 * @param configKey configuration key
	 */
	protected AbstractFactory(String configKey) {
		this.configKey = configKey;
	}

	/**
	 * Declare a provided class
	 * @param clazz class
	 * @param ttype T_TYPE
	 * @param table table the objects are stored in
	 * @param loader builds an object from a row of the table
	 */
	protected void provide(Class<? extends NodeObject> clazz, int ttype, String table, RowLoader loader) {
		providedClasses.put(clazz, ttype);
		tables.put(clazz, table);
		loaders.put(clazz, loader);
	}

	public Map<Class<? extends NodeObject>, Integer> getProvidedClasses() {
		return providedClasses;
	}

	public String getTable(Class<?> clazz) {
		Class<?> provided = clazz;

		while (provided != null && !tables.containsKey(provided)) {
			provided = provided.getSuperclass();
		}
		return provided != null ? tables.get(provided) : null;
	}

	public <T extends NodeObject> T loadObject(Class<T> clazz, Integer id, Transaction t) throws NodeException {
		Class<?> provided = clazz;

		while (provided != null && !loaders.containsKey(provided)) {
			provided = provided.getSuperclass();
		}
		if (provided == null) {
			throw new NodeException("Factory " + getClass().getSimpleName() + " does not provide {" + clazz.getName() + "}");
		}
		PreparedStatement st = null;
		ResultSet rs = null;

		try {
			st = t.prepareStatement("SELECT * FROM " + tables.get(provided) + " WHERE id = ?");
			st.setInt(1, id);
			rs = st.executeQuery();
			if (!rs.next()) {
				return null;
			}
			NodeObject object = loaders.get(provided).load(rs);
			Wastebin wastebin = Wastebin.get();

			// objects, that may be in the wastebin, are loaded as the wastebin handling of the thread says
			if (object instanceof AbstractContentObject && ((AbstractContentObject) object).isWastebinType()
					&& (object.isDeleted() ? wastebin == Wastebin.EXCLUDE : wastebin == Wastebin.ONLY)) {
				return null;
			}
			return clazz.isInstance(object) ? clazz.cast(object) : null;
		} catch (SQLException e) {
			throw new NodeException("Error while loading {" + clazz.getSimpleName() + "} {" + id + "}", e);
		} finally {
			t.closeResultSet(rs);
			t.closeStatement(st);
		}
	}

	/**
	 * Builds an object from a row
	 */
	public interface RowLoader {

		/**
		 * Build the object
		 * @param rs result set positioned on the row
		 * @return object
		 * @throws SQLException
		 */
		NodeObject load(ResultSet rs) throws SQLException;
	}

	/**
	 * Set the global id of the object with the local id in the table
	 * @param globalId global id
	 * @param table table name
	 * @param localId local id
	 * @throws NodeException
	 */
	public static void synchronizeGlobalId(NodeObject.GlobalId globalId, String table, int localId) throws NodeException {
		DBUtils.executeUpdate("UPDATE " + table + " SET uuid = ? WHERE id = ?", globalId.toString(), localId);
	}
}
