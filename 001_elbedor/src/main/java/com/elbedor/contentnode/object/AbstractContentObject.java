package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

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
