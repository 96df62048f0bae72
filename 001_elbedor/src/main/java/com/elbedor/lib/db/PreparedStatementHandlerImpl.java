package com.elbedor.lib.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Prepares statements on a given connection.
 */
public class PreparedStatementHandlerImpl {

	protected Connection connection;

	/**
	 * Create an instance working on the connection
	 * @param connection connection
	 */
	public PreparedStatementHandlerImpl(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Prepare a statement
	 * @param sql SQL
	 * @return prepared statement
	 * @throws SQLException
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return connection.prepareStatement(sql);
	}

	/**
	 * Close the statement
	 * @param st statement
	 */
	public void closeStatement(PreparedStatement st) {
		DB.close(st);
	}
}
