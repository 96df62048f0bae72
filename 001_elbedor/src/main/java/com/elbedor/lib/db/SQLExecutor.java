package com.elbedor.lib.db;

import com.elbedor.api.lib.exception.NodeException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Callback for a statement run by DBUtils.executeStatement: it binds the parameters and
 * reads the result. Both methods do nothing unless overwritten.
 */
public class SQLExecutor {

	/**
	 * Bind the parameters of the statement
	 * @param stmt statement
	 * @throws SQLException
	 */
	public void prepareStatement(PreparedStatement stmt) throws SQLException {}

	/**
	 * Read the result set of the statement
	 * @param rs result set
	 * @throws SQLException
	 * @throws NodeException
	 */
	public void handleResultSet(ResultSet rs) throws SQLException, NodeException {}
}
