package com.elbedor.lib.db;

import com.elbedor.contentnode.runtime.RuntimeConfiguration;
import com.elbedor.lib.log.NodeLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Static helpers to run SQL on a database handle and to close JDBC resources.
 */
public class DB {

	/**
	 * Logger
	 */
	private static NodeLogger logger = NodeLogger.getNodeLogger(DB.class);

	/**
	 * Run a query on the system wide database pool of the runtime configuration
	 * @param sql SQL
	 * @param processor processor of the result
	 * @throws SQLException
	 */
	public static void query(String sql, ResultProcessor processor) throws SQLException {
		query(new DBHandle("backend", RuntimeConfiguration.getBackendDB()), sql, processor);
	}

	/**
	 * Get a connection from the pool of the database handle (close it to give it back)
	 * @param handle database handle
	 * @return pool connection
	 * @throws SQLException
	 */
	public static PoolConnection getPoolConnection(DBHandle handle) throws SQLException {
		return new PoolConnection(handle, handle.getConnection());
	}

	/**
	 * Run a query on the database handle
	 * @param handle database handle
	 * @param sql SQL
	 * @param processor processor of the result
	 * @throws SQLException
	 */
	public static void query(DBHandle handle, String sql, ResultProcessor processor) throws SQLException {
		query(handle, sql, null, processor);
	}

	/**
	 * Run a query with parameters on the database handle
	 * @param handle database handle
	 * @param sql SQL
	 * @param params parameters or null
	 * @param processor processor of the result
	 * @throws SQLException
	 */
	public static void query(DBHandle handle, String sql, Object[] params, ResultProcessor processor) throws SQLException {
		try (Connection conn = handle.getConnection();
				PreparedStatement st = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			bind(st, params);
			try (ResultSet rs = st.executeQuery()) {
				processor.process(rs);
			}
		}
	}

	/**
	 * Run an update with parameters on the database handle
	 * @param handle database handle
	 * @param sql SQL
	 * @param params parameters or null
	 * @return number of changed rows
	 * @throws SQLException
	 */
	public static int update(DBHandle handle, String sql, Object[] params) throws SQLException {
		try (Connection conn = handle.getConnection(); PreparedStatement st = conn.prepareStatement(sql)) {
			bind(st, params);
			return st.executeUpdate();
		}
	}

	/**
	 * Bind the parameters to the statement
	 * @param st statement
	 * @param params parameters or null
	 * @throws SQLException
	 */
	private static void bind(PreparedStatement st, Object[] params) throws SQLException {
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				st.setObject(i + 1, params[i]);
			}
		}
	}

	/**
	 * Close the result set, if not null. Errors are logged.
	 * @param rs result set
	 */
	public static void close(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				logger.warn("Error while closing result set", e);
			}
		}
	}

	/**
	 * Close the statement, if not null. Errors are logged.
	 * @param st statement
	 */
	public static void close(Statement st) {
		if (st != null) {
			try {
				st.close();
			} catch (SQLException e) {
				logger.warn("Error while closing statement", e);
			}
		}
	}
}
