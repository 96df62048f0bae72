package com.elbedor.contentnode.nodecopy;

import com.elbedor.lib.cmd.dbcopy.DBObject;
import com.elbedor.lib.cmd.dbcopy.ExcludedObject;
import com.elbedor.lib.cmd.dbcopy.StructureCopy;
import com.elbedor.lib.cmd.dbcopy.StructureCopyException;
import com.elbedor.lib.cmd.dbcopy.Table;
import com.elbedor.lib.db.DB;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads objects of the configured tables from the node database.
 */
public class ObjectHelper {

	/**
	 * Get the object with the given id from the node db
	 * @param copy structure copy
	 * @param table table
	 * @param id id (MultiReferenceKey for cross tables)
	 * @param referenceName reference that led to the object (may be null)
	 * @param referencingObject object that led to the object (may be null)
	 * @param checkForExclusions true to return an {@link ExcludedObject} for excluded objects
	 * @return object or null if not found
	 * @throws StructureCopyException
	 */
	public static DBObject getObjectFromNodeDBByID(StructureCopy copy, Table table, Object id, String referenceName, DBObject referencingObject,
			boolean checkForExclusions) throws StructureCopyException {
		Connection conn = copy.getConnection();
		PreparedStatement st = null;
		ResultSet res = null;

		try {
			Object[] params;
			String where;

			if (table.isCrossTable()) {
				params = ((Table.MultiReferenceKey) id).getReferences();
				StringBuffer buf = new StringBuffer();
				String[] cols = table.getCrossTableId();

				for (int i = 0; i < cols.length; i++) {
					buf.append(i > 0 ? " AND " : "").append(cols[i]).append(" = ?");
				}
				where = buf.toString();
			} else {
				params = new Object[] { id };
				where = table.getIdcol() + " = ?";
			}
			st = conn.prepareStatement("SELECT * FROM " + table.getName() + " WHERE " + where);
			for (int i = 0; i < params.length; i++) {
				st.setObject(i + 1, params[i]);
			}
			res = st.executeQuery();
			if (!res.next()) {
				return null;
			}
			if (checkForExclusions && copy.getCopyController().isExcluded(copy, table, id) != 0) {
				ExcludedObject excluded = new ExcludedObject(table, table.isCrossTable() ? null : resolveObjectName(conn, copy, table, res.getInt(table.getIdcol())));

				excluded.setOriginalId(id);
				return excluded;
			}
			return new DBObject(table, id, res, referenceName, referencingObject, false);
		} catch (SQLException e) {
			throw new StructureCopyException("Error while reading object {" + id + "} from table {" + table.getName() + "}", e);
		} finally {
			DB.close(res);
			DB.close(st);
		}
	}

	/**
	 * Get the objects of the table matching the restriction from the node db. Objects not yet collected are added
	 * to allObjects and their links are collected.
	 * @param copy structure copy
	 * @param table table
	 * @param fromClause additional from clause (may be null)
	 * @param restriction where clause (may be null)
	 * @param params parameters of the where clause
	 * @param allObjects collected objects
	 * @param referenceName reference that led to the objects
	 * @param referencedObject object that led to the objects
	 * @return list of objects
	 * @throws StructureCopyException
	 */
	public static List getObjectsFromNodeDB(StructureCopy copy, Table table, String fromClause, String restriction, Object[] params, Map allObjects,
			String referenceName, DBObject referencedObject) throws StructureCopyException {
		Connection conn = copy.getConnection();
		PreparedStatement st = null;
		ResultSet res = null;
		List result = new ArrayList();
		List newObjects = new ArrayList();

		try {
			st = conn.prepareStatement("SELECT " + table.getName() + ".* FROM " + table.getName() + (fromClause != null ? " " + fromClause : "")
					+ (restriction != null ? " WHERE " + restriction : ""));
			for (int i = 0; params != null && i < params.length; i++) {
				st.setObject(i + 1, params[i]);
			}
			res = st.executeQuery();
			while (res.next()) {
				Object id;

				if (table.isCrossTable()) {
					String[] cols = table.getCrossTableId();
					Object[] refs = new Object[cols.length];

					for (int i = 0; i < cols.length; i++) {
						refs[i] = res.getObject(cols[i]);
					}
					id = new Table.MultiReferenceKey(refs);
				} else {
					id = res.getObject(table.getIdcol());
				}
				StructureCopy.ObjectKey key = StructureCopy.ObjectKey.getObjectKey(table, id);
				DBObject object = allObjects != null ? (DBObject) allObjects.get(key) : null;

				if (object == null) {
					if (copy.getCopyController().isExcluded(copy, table, id) != 0) {
						object = new ExcludedObject(table, null);
						object.setOriginalId(id);
					} else {
						object = new DBObject(table, id, res, referenceName, referencedObject, true);
					}
					if (allObjects != null) {
						allObjects.put(key, object);
						newObjects.add(object);
					}
				}
				result.add(object);
			}
		} catch (SQLException e) {
			throw new StructureCopyException("Error while reading objects from table {" + table.getName() + "}", e);
		} finally {
			DB.close(res);
			DB.close(st);
		}
		for (Iterator i = newObjects.iterator(); i.hasNext();) {
			table.getObjectLinks(copy, conn, allObjects, (DBObject) i.next(), true);
		}
		return result;
	}

	/**
	 * Resolve the name of the object with the given id in the table with the given id
	 * @param conn connection
	 * @param copy structure copy
	 * @param tableId id of the table
	 * @param id id of the object
	 * @return name or null
	 * @throws StructureCopyException
	 */
	public static String resolveObjectName(Connection conn, StructureCopy copy, String tableId, int id) throws StructureCopyException {
		Table table = copy.getTables().getTable(tableId);

		if (table == null) {
			table = copy.getTables().getTableWithProperty("tablename", tableId);
		}
		return table != null ? resolveObjectName(conn, copy, table, id) : null;
	}

	/**
	 * Resolve the name of the object: from the column named by the table property namecolumn, or from the dicuser
	 * entry (language 1 first) referenced by the column named by the property namereference
	 * @param conn connection
	 * @param copy structure copy
	 * @param table table
	 * @param id id of the object
	 * @return name or null
	 * @throws StructureCopyException
	 */
	public static String resolveObjectName(Connection conn, StructureCopy copy, Table table, int id) throws StructureCopyException {
		String nameColumn = table.getProperty("namecolumn");
		String nameReference = table.getProperty("namereference");
		String sql;

		if (nameColumn != null) {
			sql = "SELECT " + nameColumn + " FROM " + table.getName() + " WHERE " + table.getIdcol() + " = ?";
		} else if (nameReference != null) {
			sql = "SELECT d.value FROM " + table.getName() + " t JOIN dicuser d ON d.output_id = t." + nameReference + " WHERE t." + table.getIdcol()
					+ " = ? ORDER BY d.language_id LIMIT 1";
		} else {
			return null;
		}
		PreparedStatement st = null;
		ResultSet res = null;

		try {
			st = conn.prepareStatement(sql);
			st.setInt(1, id);
			res = st.executeQuery();
			return res.next() ? res.getString(1) : null;
		} catch (SQLException e) {
			throw new StructureCopyException("Error while resolving the name of {" + table.getId() + "/" + id + "}", e);
		} finally {
			DB.close(res);
			DB.close(st);
		}
	}
}
