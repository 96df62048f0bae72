package com.elbedor.contentnode.db;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.lib.db.SQLExecutor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Static helpers that run SQL on the connection of the current transaction.
 */
public class DBUtils {

	/**
	 * Reads the ids of the first column into a set
	 */
	public final static HandleSelectResultSet<Set<Integer>> IDS = rs -> {
		Set<Integer> ids = new HashSet<Integer>();

		while (rs.next()) {
			ids.add(rs.getInt(1));
		}
		return ids;
	};

	/**
	 * Reads the ids of the first column into a list, in the order of the rows
	 */
	public final static HandleSelectResultSet<List<Integer>> IDLIST = rs -> {
		List<Integer> ids = new ArrayList<Integer>();

		while (rs.next()) {
			ids.add(rs.getInt(1));
		}
		return ids;
	};

	/**
	 * Get a handler that reads the int column of the first row (0 if there is no row)
	 * @param column column name
	 * @return handler
	 */
	public static HandleSelectResultSet<Integer> firstInt(String column) {
		return rs -> rs.next() ? rs.getInt(column) : 0;
	}

	/**
	 * Run a statement: the executor binds the parameters and reads the result set, if any
	 * @param sql SQL
	 * @param executor executor
	 * @throws NodeException
	 */
	public static void executeStatement(String sql, SQLExecutor executor) throws NodeException {
		executeStatement(sql, executor, SELECT);
	}

	/**
	 * Type of statements that only read
	 */
	public final static int SELECT = 1;

	/**
	 * Type of statements that insert
	 */
	public final static int INSERT = 2;

	/**
	 * Type of statements that update or delete
	 */
	public final static int UPDATE = 3;

	/**
	 * Run an update statement: the executor binds the parameters and reads the result set, if any
	 * @param sql SQL
	 * @param executor executor
	 * @throws NodeException
	 */
	public static void executeUpdateStatement(String sql, SQLExecutor executor) throws NodeException {
		executeStatement(sql, executor, UPDATE);
	}

	/**
	 * Run a statement of the given type ({@link #SELECT}, {@link #INSERT} or {@link #UPDATE}): the executor binds
	 * the parameters and reads the result set, if any
	 * @param sql SQL
	 * @param executor executor
	 * @param type statement type
	 * @throws NodeException
	 */
	public static void executeStatement(String sql, SQLExecutor executor, int type) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		PreparedStatement st = null;
		ResultSet rs = null;

		try {
			st = type == UPDATE ? t.prepareUpdateStatement(sql) : type == INSERT ? t.prepareInsertStatement(sql) : t.prepareStatement(sql);
			executor.prepareStatement(st);
			if (st.execute()) {
				rs = st.getResultSet();
				executor.handleResultSet(rs);
			}
		} catch (SQLException e) {
			throw new NodeException("Error while executing {" + sql + "}", e);
		} finally {
			t.closeResultSet(rs);
			t.closeStatement(st);
		}
	}

	/**
	 * Run a statement of the given type without parameters and result
	 * @param sql SQL
	 * @param type statement type
	 * @throws NodeException
	 */
	public static void executeStatement(String sql, int type) throws NodeException {
		executeStatement(sql, type, null, null);
	}

	/**
	 * Run a statement of the given type
	 * @param sql SQL
	 * @param type statement type ({@link #SELECT}, {@link #INSERT} or {@link #UPDATE})
	 * @param prepare binds the parameters (may be null)
	 * @param handler reads the result set, if there is one (may be null)
	 * @throws NodeException
	 */
	public static void executeStatement(String sql, int type, PrepareStatement prepare, HandleResultSet handler) throws NodeException {
		executeStatement(sql, new SQLExecutor() {
			@Override
			public void prepareStatement(PreparedStatement stmt) throws SQLException {
				if (prepare != null) {
					try {
						prepare.prepare(stmt);
					} catch (NodeException e) {
						throw new SQLException(e);
					}
				}
			}

			@Override
			public void handleResultSet(ResultSet rs) throws SQLException, NodeException {
				if (handler != null) {
					handler.handle(rs);
				}
			}
		}, type);
	}

	/**
	 * Run an update statement with parameters
	 * @param sql SQL
	 * @param params parameters
	 * @return number of changed rows
	 * @throws NodeException
	 */
	public static int executeUpdate(String sql, Object... params) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		PreparedStatement st = null;

		try {
			st = t.prepareUpdateStatement(sql);
			bind(st, params);
			return st.executeUpdate();
		} catch (SQLException e) {
			throw new NodeException("Error while executing {" + sql + "}", e);
		} finally {
			t.closeStatement(st);
		}
	}

	/**
	 * Run an update statement with parameters
	 * @param sql SQL
	 * @param params parameters
	 * @return number of changed rows
	 * @throws NodeException
	 */
	public static int update(String sql, Object... params) throws NodeException {
		return executeUpdate(sql, params);
	}

	/**
	 * Run an insert statement with parameters
	 * @param sql SQL
	 * @param params parameters
	 * @return generated keys
	 * @throws NodeException
	 */
	public static List<Integer> executeInsert(String sql, Object[] params) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		PreparedStatement st = null;
		ResultSet keys = null;

		try {
			st = t.prepareInsertStatement(sql);
			bind(st, params);
			st.executeUpdate();
			keys = st.getGeneratedKeys();
			return IDLIST.handle(keys);
		} catch (SQLException e) {
			throw new NodeException("Error while executing {" + sql + "}", e);
		} finally {
			t.closeResultSet(keys);
			t.closeStatement(st);
		}
	}

	/**
	 * Run a query and read its result with the handler
	 * @param sql SQL
	 * @param handler result set handler
	 * @return handler's result
	 * @throws NodeException
	 */
	public static <R> R select(String sql, HandleSelectResultSet<R> handler) throws NodeException {
		return select(sql, null, handler);
	}

	/**
	 * Run a query with parameters and read its result with the handler
	 * @param sql SQL
	 * @param prepare binds the parameters, may be null
	 * @param handler result set handler
	 * @return handler's result
	 * @throws NodeException
	 */
	public static <R> R select(String sql, PrepareStatement prepare, HandleSelectResultSet<R> handler) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		PreparedStatement st = null;
		ResultSet rs = null;

		try {
			st = t.prepareStatement(sql);
			if (prepare != null) {
				prepare.prepare(st);
			}
			rs = st.executeQuery();
			return handler.handle(rs);
		} catch (SQLException e) {
			throw new NodeException("Error while executing {" + sql + "}", e);
		} finally {
			t.closeResultSet(rs);
			t.closeStatement(st);
		}
	}

	/**
	 * Bind the parameters to the statement
	 * @param st statement
	 * @param params parameters, may be null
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
	 * Binds the parameters of a statement
	 */
	@FunctionalInterface
	public interface PrepareStatement {

		/**
		 * Bind the parameters
		 * @param st statement
		 * @throws SQLException
		 * @throws NodeException
		 */
		void prepare(PreparedStatement st) throws SQLException, NodeException;
	}

	/**
	 * Reads a result set without returning a result
	 */
	@FunctionalInterface
	public interface HandleResultSet {

		/**
		 * Read the result set
		 * @param rs result set
		 * @throws SQLException
		 * @throws NodeException
		 */
		void handle(ResultSet rs) throws SQLException, NodeException;
	}

	/**
	 * Reads a result set
	 * @param <R> result type
	 */
	@FunctionalInterface
	public interface HandleSelectResultSet<R> {

		/**
		 * Read the result set
		 * @param rs result set
		 * @return result
		 * @throws SQLException
		 * @throws NodeException
		 */
		R handle(ResultSet rs) throws SQLException, NodeException;
	}

	/**
	 * Select the ids given in the list with selectSql (which ends with "WHERE id IN") and delete the selected rows
	 * from the table
	 * @param table table name
	 * @param selectSql select statement, the id list is appended
	 * @param ids ids
	 * @param handler handler preparing the statements
	 * @return number of deleted rows
	 * @throws java.sql.SQLException
	 */
	public static int selectAndDelete(String table, String selectSql, List ids, com.elbedor.lib.db.PreparedStatementHandlerImpl handler) throws java.sql.SQLException {
		if (ids == null || ids.isEmpty()) {
			return 0;
		}
		String in = " (" + String.join(", ", java.util.Collections.nCopies(ids.size(), "?")) + ")";
		List<Object> selected = new java.util.ArrayList<>();
		java.sql.PreparedStatement st = handler.prepareStatement(selectSql + in);

		try {
			for (int i = 0; i < ids.size(); i++) {
				st.setObject(i + 1, ids.get(i));
			}
			try (java.sql.ResultSet res = st.executeQuery()) {
				while (res.next()) {
					selected.add(res.getObject(1));
				}
			}
		} finally {
			handler.closeStatement(st);
		}
		if (selected.isEmpty()) {
			return 0;
		}
		st = handler.prepareStatement("DELETE FROM " + table + " WHERE id IN (" + String.join(", ", java.util.Collections.nCopies(selected.size(), "?")) + ")");
		try {
			for (int i = 0; i < selected.size(); i++) {
				st.setObject(i + 1, selected.get(i));
			}
			return st.executeUpdate();
		} finally {
			handler.closeStatement(st);
		}
	}
}
