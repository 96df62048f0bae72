package com.elbedor.lib.etc;

import com.elbedor.api.contentnode.publish.CnMapPublishException;
import com.elbedor.contentnode.factory.TransactionException;
import com.elbedor.lib.datasource.CNWriteableDatasource;
import com.elbedor.lib.datasource.SQLHandle;
import com.elbedor.lib.datasource.mccr.WritableMCCRDatasource;
import com.elbedor.lib.db.DBHandle;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A content map: the content repository that objects are published into, written over the
 * connection of its SQL handle, in one database transaction when updateContentMap is set.
 */
public class ContentMap {

	/**
	 * Attributes of folders with the ids of the groups that may view them (written when the content repository holds
	 * permission information)
	 */
	public final static String[] FOLDER_PERMISSION_ATTRIBUTES = { "perm_view" };

	/**
	 * Attributes of pages and files with the ids of the groups that may view them (the groups that may view their
	 * folder)
	 */
	public final static String[] PAGE_PERMISSION_ATTRIBUTES = { "perm_view" };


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
	 * Multichannelling datasource of a multichannelling content repository, null for others
	 */
	protected WritableMCCRDatasource mccrDatasource;

	/**
	 * Create the content map of a multichannelling content repository
	 * @param id transaction id
	 * @param mccrDatasource multichannelling datasource
	 * @param updateMapFiles whether files are published
	 * @param handle SQL handle of the content repository
	 * @param updateContentMap whether a database transaction is used
	 */
	public ContentMap(String id, WritableMCCRDatasource mccrDatasource, boolean updateMapFiles, SQLHandle handle, boolean updateContentMap) {
		this(id, (CNWriteableDatasource) null, updateMapFiles, handle, updateContentMap);
		this.mccrDatasource = mccrDatasource;
	}

	/**
	 * Check whether the content map is a multichannelling content repository
	 * @return true for multichannelling content repositories
	 */
	public boolean isMultichannelling() {
		return mccrDatasource != null;
	}

	/**
	 * Get the multichannelling datasource
	 * @return datasource, null if the content map is no multichannelling content repository
	 */
	public WritableMCCRDatasource getMCCRDatasource() {
		return mccrDatasource;
	}

	/**
	 * Get the datasource
	 * @return datasource, null for multichannelling content repositories
	 */
	public CNWriteableDatasource getDatasource() {
		return targetDS;
	}

	/**
	 * Get the database handle of the content repository
	 * @return database handle
	 */
	public DBHandle getHandle() {
		return handle.getDBHandle();
	}

	/**
	 * Get the SQL handle of the content repository
	 * @return SQL handle
	 */
	public SQLHandle getSQLHandle() {
		return handle;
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
