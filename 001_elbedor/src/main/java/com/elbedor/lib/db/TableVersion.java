package com.elbedor.lib.db;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.TransactionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Versioning of the rows of a table: the rows selected by an id (through the where part, on the
 * table with the alias elbedor_main, optionally joined with another table) are copied into the
 * table &lt;table&gt;_nodeversion, with the time (nodeversiontimestamp), the user
 * (nodeversion_user), the flag of the latest version (nodeversionlatest) and, for rows that were
 * removed, the time of removal (nodeversionremoved). A version can be restored; restore
 * processors are called before and after.
 */
public class TableVersion {

	/**
	 * Alias of the versioned table in the SQL
	 */
	public final static String MAIN_ALIAS = "elbedor_main";

	/**
	 * Columns of the version table that hold the version information
	 */
	protected final static List<String> VERSION_COLUMNS = List.of("nodeversiontimestamp", "nodeversion_user", "nodeversionlatest", "nodeversionremoved");

	/**
	 * True to work on the connection of the current transaction, false for the handle
	 */
	protected boolean useTransaction;

	/**
	 * Database handle (when not working in the current transaction)
	 */
	protected DBHandle handle;

	/**
	 * Versioned table
	 */
	protected String table;

	/**
	 * Joined table, its column and the column of the versioned table it is joined on
	 */
	protected String joinTable;

	protected String joinColumn;

	protected String mainJoinColumn;

	/**
	 * Where part selecting the rows by the id (one parameter)
	 */
	protected String wherePart;

	/**
	 * Restore processors
	 */
	protected List<TableVersionRestoreProcessor> restoreProcessors = new ArrayList<>();

	/**
	 * Create an instance
	 * @param useTransaction true to work on the connection of the current transaction, false to work on the handle
	 */
	public TableVersion(boolean useTransaction) {
		this.useTransaction = useTransaction;
	}

	/**
	 * Set the database handle
	 * @param handle handle
	 */
	public void setHandle(DBHandle handle) {
		this.handle = handle;
	}

	/**
	 * Set the versioned table
	 * @param table table name
	 */
	public void setTable(String table) {
		this.table = table;
	}

	/**
	 * Get the versioned table
	 * @return table name
	 */
	public String getTable() {
		return table;
	}

	/**
	 * Join another table
	 * @param joinTable joined table
	 * @param joinColumn column of the joined table
	 * @param mainJoinColumn column of the versioned table
	 */
	public void setJoin(String joinTable, String joinColumn, String mainJoinColumn) {
		this.joinTable = joinTable;
		this.joinColumn = joinColumn;
		this.mainJoinColumn = mainJoinColumn;
	}

	/**
	 * Set the where part selecting the rows by the id (with one parameter)
	 * @param wherePart where part
	 */
	public void setWherePart(String wherePart) {
		this.wherePart = wherePart;
	}

	/**
	 * Add a restore processor
	 * @param processor processor
	 */
	public void addRestoreProcessor(TableVersionRestoreProcessor processor) {
		restoreProcessors.add(processor);
	}

	/**
	 * Create a version of the rows selected by the id, when they differ from the latest version
	 * @param id id
	 * @param timestamp time of the version
	 * @param user user
	 * @return true when a version was created
	 * @throws NodeException
	 */
	public boolean createVersion(Object id, int timestamp, String user) throws NodeException {
		try {
			Connection conn = getConnection();
			try {
				List<String> columns = getCommonColumns(conn);
				Map<Integer, Map<String, Object>> current = rowsById(query(conn, "SELECT " + MAIN_ALIAS + ".* " + getFromWhere(table), id));
				Map<Integer, Map<String, Object>> latest = rowsById(query(conn, "SELECT " + MAIN_ALIAS + ".* " + getFromWhere(table + "_nodeversion")
						+ " AND " + MAIN_ALIAS + ".nodeversionlatest = 1 AND " + MAIN_ALIAS + ".nodeversionremoved = 0", id));
				// latest versions of rows that no longer exist
				Map<Integer, Map<String, Object>> removed = new LinkedHashMap<>(latest);
				removed.keySet().removeAll(current.keySet());
				boolean created = false;

				for (Map.Entry<Integer, Map<String, Object>> row : current.entrySet()) {
					Map<String, Object> version = latest.get(row.getKey());
					if (version != null && equal(columns, row.getValue(), version)) {
						continue;
					}
					update(conn, "UPDATE " + table + "_nodeversion SET nodeversionlatest = 0 WHERE id = ?", row.getKey());
					insertVersion(conn, columns, row.getValue(), timestamp, user, 0);
					created = true;
				}
				for (Map.Entry<Integer, Map<String, Object>> row : removed.entrySet()) {
					update(conn, "UPDATE " + table + "_nodeversion SET nodeversionlatest = 0 WHERE id = ?", row.getKey());
					insertVersion(conn, columns, row.getValue(), timestamp, user, timestamp);
					created = true;
				}
				return created;
			} finally {
				returnConnection(conn);
			}
		} catch (SQLException e) {
			throw new NodeException("Error while creating a version of {" + table + "} for {" + id + "}", e);
		}
	}

	/**
	 * Get the rows of the version valid at the time
	 * @param id id
	 * @param timestamp time
	 * @return rows of the version
	 * @throws NodeException
	 */
	public SimpleResultProcessor getVersionData(Object id, int timestamp) throws NodeException {
		try {
			Connection conn = getConnection();
			try {
				SimpleResultProcessor data = new SimpleResultProcessor();
				try (PreparedStatement st = conn.prepareStatement("SELECT v.* FROM " + table + "_nodeversion v WHERE v.id = ? AND v.nodeversiontimestamp = "
						+ "(SELECT MAX(v2.nodeversiontimestamp) FROM " + table + "_nodeversion v2 WHERE v2.id = v.id AND v2.nodeversiontimestamp <= ?)"
						+ " AND v.nodeversionremoved = 0 ORDER BY v.id")) {
					for (Integer rowId : rowIds(conn, id)) {
						st.setInt(1, rowId);
						st.setInt(2, timestamp);
						try (ResultSet rs = st.executeQuery()) {
							data.process(rs);
						}
					}
				}
				return data;
			} finally {
				returnConnection(conn);
			}
		} catch (SQLException e) {
			throw new NodeException("Error while reading the version of {" + table + "} for {" + id + "}", e);
		}
	}

	/**
	 * Restore the version of the rows selected by the id, that was valid at the time: current rows
	 * that are not in the version are deleted, the others get the values of the version
	 * @param id id
	 * @param timestamp time
	 * @throws NodeException
	 */
	public void restoreVersion(Object id, int timestamp) throws NodeException {
		SimpleResultProcessor data = getVersionData(id, timestamp);
		for (TableVersionRestoreProcessor processor : restoreProcessors) {
			processor.preRestore(this, data);
		}
		try {
			Connection conn = getConnection();
			try {
				List<String> columns = getCommonColumns(conn);
				List<Integer> keep = new ArrayList<>();
				for (SimpleResultRow row : data) {
					keep.add(row.getInt("id"));
				}
				for (Integer currentId : rowsById(query(conn, "SELECT " + MAIN_ALIAS + ".* " + getFromWhere(table), id)).keySet()) {
					if (!keep.contains(currentId)) {
						update(conn, "DELETE FROM `" + table + "` WHERE id = ?", currentId);
					}
				}
				for (SimpleResultRow row : data) {
					StringBuilder sql = new StringBuilder("INSERT INTO `" + table + "` (" + String.join(", ", columns) + ") VALUES (");
					StringBuilder set = new StringBuilder();
					Object[] params = new Object[columns.size()];
					for (int i = 0; i < columns.size(); i++) {
						sql.append(i > 0 ? ", ?" : "?");
						set.append(i > 0 ? ", " : "").append(columns.get(i)).append(" = VALUES(").append(columns.get(i)).append(")");
						params[i] = row.getObject(columns.get(i));
					}
					// columns that are not versioned keep their values
					update(conn, sql.append(") ON DUPLICATE KEY UPDATE ").append(set).toString(), params);
				}
			} finally {
				returnConnection(conn);
			}
		} catch (SQLException e) {
			throw new NodeException("Error while restoring the version of {" + table + "} for {" + id + "}", e);
		}
		for (TableVersionRestoreProcessor processor : restoreProcessors) {
			processor.postRestore(this, data);
		}
	}

	/**
	 * Get the ids of all rows (current or versioned) selected by the id
	 * @param conn connection
	 * @param id id
	 * @return row ids
	 * @throws SQLException
	 */
	protected List<Integer> rowIds(Connection conn, Object id) throws SQLException {
		List<Integer> ids = new ArrayList<>(rowsById(query(conn, "SELECT DISTINCT " + MAIN_ALIAS + ".id " + getFromWhere(table + "_nodeversion"), id)).keySet());
		for (Integer currentId : rowsById(query(conn, "SELECT " + MAIN_ALIAS + ".id " + getFromWhere(table), id)).keySet()) {
			if (!ids.contains(currentId)) {
				ids.add(currentId);
			}
		}
		return ids;
	}

	/**
	 * Get the FROM and WHERE part selecting the rows of the table (the versioned table or its version table)
	 * @param tableName table name
	 * @return SQL part
	 */
	protected String getFromWhere(String tableName) {
		StringBuilder sql = new StringBuilder("FROM ").append(tableName).append(" ").append(MAIN_ALIAS);
		if (joinTable != null) {
			sql.append(" JOIN ").append(joinTable).append(" ON ").append(joinTable).append(".").append(joinColumn).append(" = ").append(MAIN_ALIAS)
					.append(".").append(mainJoinColumn);
		}
		return sql.append(" WHERE ").append(wherePart).toString();
	}

	/**
	 * Get the columns that the table and its version table have in common
	 * @param conn connection
	 * @return column names
	 * @throws SQLException
	 */
	protected List<String> getCommonColumns(Connection conn) throws SQLException {
		List<String> versionColumns = columns(conn, table + "_nodeversion");
		List<String> common = new ArrayList<>();
		for (String column : columns(conn, table)) {
			if (versionColumns.contains(column)) {
				common.add(column);
			}
		}
		return common;
	}

	/**
	 * Get the columns of the table
	 * @param conn connection
	 * @param tableName table name
	 * @return column names (lower case)
	 * @throws SQLException
	 */
	protected List<String> columns(Connection conn, String tableName) throws SQLException {
		List<String> columns = new ArrayList<>();
		try (PreparedStatement st = conn.prepareStatement("SELECT * FROM " + tableName + " WHERE 1 = 0"); ResultSet rs = st.executeQuery()) {
			ResultSetMetaData meta = rs.getMetaData();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				columns.add(meta.getColumnName(i).toLowerCase());
			}
		}
		return columns;
	}

	/**
	 * Insert a version row
	 * @param conn connection
	 * @param columns columns
	 * @param row row values
	 * @param timestamp time of the version
	 * @param user user
	 * @param removed time of removal, 0 for none
	 * @throws SQLException
	 */
	protected void insertVersion(Connection conn, List<String> columns, Map<String, Object> row, int timestamp, String user, int removed)
			throws SQLException {
		StringBuilder sql = new StringBuilder("INSERT INTO " + table + "_nodeversion (" + String.join(", ", columns) + ", "
				+ String.join(", ", VERSION_COLUMNS) + ") VALUES (");
		Object[] params = new Object[columns.size() + 3];
		for (int i = 0; i < columns.size(); i++) {
			sql.append("?, ");
			params[i] = row.get(columns.get(i));
		}
		sql.append("?, ?, 1, ?)");
		params[columns.size()] = timestamp;
		params[columns.size() + 1] = user;
		params[columns.size() + 2] = removed;
		update(conn, sql.toString(), params);
	}

	/**
	 * Check whether the row equals the version in the columns
	 * @param columns columns
	 * @param row row
	 * @param version version
	 * @return true when equal
	 */
	protected boolean equal(List<String> columns, Map<String, Object> row, Map<String, Object> version) {
		for (String column : columns) {
			if (!Objects.equals(ObjectTransformer.getString(row.get(column), null), ObjectTransformer.getString(version.get(column), null))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Query rows
	 * @param conn connection
	 * @param sql SQL with at most one parameter
	 * @param param parameter, null for none
	 * @return rows
	 * @throws SQLException
	 */
	protected List<Map<String, Object>> query(Connection conn, String sql, Object param) throws SQLException {
		List<Map<String, Object>> rows = new ArrayList<>();
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			if (param != null) {
				st.setObject(1, param);
			}
			try (ResultSet rs = st.executeQuery()) {
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next()) {
					Map<String, Object> row = new HashMap<>();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	/**
	 * Map rows by their id
	 * @param rows rows
	 * @return rows by id
	 */
	protected Map<Integer, Map<String, Object>> rowsById(List<Map<String, Object>> rows) {
		Map<Integer, Map<String, Object>> result = new LinkedHashMap<>();
		for (Map<String, Object> row : rows) {
			result.put(ObjectTransformer.getInt(row.get("id"), 0), row);
		}
		return result;
	}

	/**
	 * Run an update
	 * @param conn connection
	 * @param sql SQL
	 * @param params parameters
	 * @throws SQLException
	 */
	protected void update(Connection conn, String sql, Object... params) throws SQLException {
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				st.setObject(i + 1, params[i]);
			}
			st.executeUpdate();
		}
	}

	/**
	 * Get the connection (of the current transaction or of the handle)
	 * @return connection
	 * @throws SQLException
	 * @throws NodeException
	 */
	protected Connection getConnection() throws SQLException, NodeException {
		if (useTransaction || handle == null) {
			return TransactionManager.getCurrentTransaction().getConnection();
		}
		return handle.getConnection();
	}

	/**
	 * Give back a connection of the handle
	 * @param conn connection
	 * @throws SQLException
	 */
	protected void returnConnection(Connection conn) throws SQLException {
		if (!useTransaction && handle != null) {
			conn.close();
		}
	}
}
