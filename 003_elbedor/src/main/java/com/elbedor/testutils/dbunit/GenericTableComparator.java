package com.elbedor.testutils.dbunit;

import com.elbedor.lib.log.NodeLogger;
import com.elbedor.testutils.database.SQLUtilException;
import com.elbedor.testutils.database.SQLUtils;
import com.elbedor.testutils.database.SQLUtilsFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Properties;

import org.dbunit.DatabaseUnitException;
import org.dbunit.database.DatabaseConnection;
import org.dbunit.database.IDatabaseConnection;
import org.dbunit.database.QueryDataSet;
import org.dbunit.dataset.DataSetException;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.ITable;
import org.dbunit.dataset.xml.FlatXmlDataSet;
import org.dbunit.dataset.xml.FlatXmlDataSetBuilder;
import org.junit.Assert;

/**
 * Base of the comparators of a database table with a reference recorded before (as DBUnit flat
 * XML file). The database is given by the settings (url, login/username, pw/password).
 */
public class GenericTableComparator extends Assert {

	/**
	 * Name of the compared table in the data sets
	 */
	protected final static String TABLE = "compared";

	/**
	 * Logger
	 */
	protected NodeLogger logger = NodeLogger.getNodeLogger(getClass());

	/**
	 * Utils of the database
	 */
	protected SQLUtils sqlUtils;

	/**
	 * Reference file
	 */
	protected File referenceFile;

	/**
	 * Reference table (after {@link #loadReference()})
	 */
	protected ITable reference;

	/**
	 * Actual table (after {@link #loadActualTableByQuery(String)})
	 */
	protected ITable actual;

	/**
	 * Create an instance
	 * @param config database settings
	 * @param referenceFileName name of the reference file
	 */
	public GenericTableComparator(Properties config, String referenceFileName) {
		this(config, new File(referenceFileName));
	}

	/**
	 * Create an instance
	 * @param config database settings
	 * @param referenceFile reference file
	 */
	public GenericTableComparator(Properties config, File referenceFile) {
		this.sqlUtils = SQLUtilsFactory.getSQLUtils(config);
		this.referenceFile = referenceFile;
	}

	/**
	 * Get a DBUnit connection to the database
	 * @return connection
	 * @throws SQLException
	 */
	protected IDatabaseConnection getDatabaseConnection() throws SQLException {
		try {
			return new DatabaseConnection(sqlUtils.getConnection());
		} catch (SQLUtilException | DatabaseUnitException e) {
			throw new SQLException("Could not connect to the database", e);
		}
	}

	/**
	 * Load the reference table from the reference file
	 * @throws SQLException
	 * @throws IOException
	 * @throws DataSetException
	 */
	public void loadReference() throws SQLException, IOException, DataSetException {
		try (InputStream in = new FileInputStream(referenceFile)) {
			IDataSet dataSet = new FlatXmlDataSetBuilder().setColumnSensing(true).build(in);
			reference = dataSet.getTable(TABLE);
		}
	}

	/**
	 * Load the actual table by the query
	 * @param sql query
	 * @throws SQLException
	 * @throws DataSetException
	 */
	public void loadActualTableByQuery(String sql) throws SQLException, DataSetException {
		QueryDataSet dataSet = new QueryDataSet(getDatabaseConnection());
		dataSet.addTable(TABLE, sql);
		actual = dataSet.getTable(TABLE);
	}

	/**
	 * Record the result of the query as reference into the file
	 * @param sql query
	 * @param file reference file
	 * @throws SQLException
	 * @throws DataSetException
	 * @throws IOException
	 */
	public void saveRefrenceBySQL(String sql, File file) throws SQLException, DataSetException, IOException {
		QueryDataSet dataSet = new QueryDataSet(getDatabaseConnection());
		dataSet.addTable(TABLE, sql);
		try (OutputStream out = new FileOutputStream(file)) {
			FlatXmlDataSet.write(dataSet, out);
		}
	}

	/**
	 * Record the result of the query as reference into the named file
	 * @param sql query
	 * @param fileName name of the reference file
	 * @throws SQLException
	 * @throws DataSetException
	 * @throws IOException
	 */
	public void saveRefrenceBySQL(String sql, String fileName) throws SQLException, DataSetException, IOException {
		saveRefrenceBySQL(sql, new File(fileName));
	}

	/**
	 * Compare the actual table with the reference
	 * @param comparator comparator
	 * @return true if equal
	 */
	public boolean doCompare(SimpleStringTableComparator comparator) {
		if (reference == null || actual == null) {
			logger.error("Reference or actual table not loaded");
			return false;
		}
		try {
			boolean equal = comparator.compare(reference, actual);
			for (String difference : comparator.getDifferences()) {
				logger.error(difference);
			}
			return equal;
		} catch (DataSetException e) {
			logger.error("Error while comparing", e);
			return false;
		}
	}

	/**
	 * Disconnect from the database
	 */
	public void disconnect() {
		try {
			sqlUtils.disconnectDatabase();
		} catch (SQLUtilException e) {
			logger.error("Error while disconnecting", e);
		}
	}
}
