package com.elbedor.lib.etc;

import com.elbedor.api.contentnode.publish.CnMapPublishException;
import com.elbedor.contentnode.factory.TransactionException;
import com.elbedor.lib.datasource.CNWriteableDatasource;
import com.elbedor.lib.datasource.SQLHandle;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A content map: the content repository that objects are published into, written over the
 * connection of its SQL handle, in one database transaction when updateContentMap is set.
 */
public class ContentMap {

	protected String id;

	protected CNWriteableDatasource targetDS;

	protected boolean updateMapFiles;

	protected SQLHandle handle;

	protected boolean updateContentMap;

	/**
	 * Connection of the running transaction
	 */
	protected Connection connection;

	/**
	 * Create the content map; the transaction starts with {@link #startTransaction()}
	 * @param id transaction id
	 * @param targetDS target datasource
	 * @param updateMapFiles whether files are published
	 * @param handle SQL handle of the content repository
	 * @param updateContentMap whether a database transaction is used
	 */
	public ContentMap(String id, CNWriteableDatasource targetDS, boolean updateMapFiles, SQLHandle handle, boolean updateContentMap) {
		this.id = id;
		this.targetDS = targetDS;
		this.updateMapFiles = updateMapFiles;
		this.handle = handle;
		this.updateContentMap = updateContentMap;
	}

	/**
	 * Open the connection and start the transaction
	 * @throws SQLException
	 * @throws TransactionException
	 * @throws CnMapPublishException if there is no database handle
	 */
	public void startTransaction() throws SQLException, TransactionException, CnMapPublishException {
		if (handle == null || handle.getDBHandle() == null) {
			throw new CnMapPublishException("The content map {" + id + "} has no database handle");
		}
		connection = handle.getDBHandle().getConnection();
		connection.setAutoCommit(!updateContentMap);
	}

	/**
	 * Get the connection of the running transaction
	 * @return connection, null outside a transaction
	 */
	public Connection getConnection() {
		return connection;
	}

	public String getId() {
		return id;
	}

	public CNWriteableDatasource getTargetDS() {
		return targetDS;
	}

	public boolean isUpdateMapFiles() {
		return updateMapFiles;
	}

	/**
	 * Commit the transaction and close the connection
	 * @throws SQLException
	 */
	public void commit() throws SQLException {
		end(true);
	}

	/**
	 * Roll the transaction back and close the connection
	 * @throws SQLException
	 */
	public void rollback() throws SQLException {
		end(false);
	}

	/**
	 * End the transaction
	 * @param commit true to commit, false to roll back
	 * @throws SQLException
	 */
	private void end(boolean commit) throws SQLException {
		if (connection == null) {
			return;
		}
		try {
			if (updateContentMap) {
				if (commit) {
					connection.commit();
				} else {
					connection.rollback();
				}
				connection.setAutoCommit(true);
			}
		} finally {
			connection.close();
			connection = null;
		}
	}
}
