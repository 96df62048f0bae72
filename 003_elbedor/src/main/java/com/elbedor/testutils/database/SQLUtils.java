package com.elbedor.testutils.database;

import com.elbedor.testutils.database.utils.SQLDumpUtils;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * JDBC helper for a test database: connects to the server, creates, cleans and removes the
 * database, fills it with the schemas shipped with the program and runs statements on it.
 */
public class SQLUtils {

	/**
	 * Classpath resource of the content server schema
	 */
	public final static String NODE_SCHEMA = "/db/contentnode.sql";

	/**
	 * Classpath resource of the content repository schema
	 */
	public final static String CR_SCHEMA = "/db/contentrepository.sql";

	/**
	 * Database descriptor
	 */
	protected TestDatabase database;

	/**
	 * Open connection (null if not connected)
	 */
	protected Connection connection;

	/**
	 * Statements of result sets handed out, closed on disconnect
	 */
	protected List<Statement> openStatements = new ArrayList<>();

	/**
	 * Create an instance for the database
	 * @param database database
	 */
	public SQLUtils(TestDatabase database) {
		this.database = database;
	}

	/**
	 * Get the test database
	 * @return test database
	 */
	public TestDatabase getTestDatabase() {
		return database;
	}

	/**
	 * Connect to the database (which must exist)
	 * @throws SQLUtilException
	 */
	public void connectDatabase() throws SQLUtilException {
		connect(true);
	}

	/**
	 * Connect to the server without selecting the database
	 * @throws SQLUtilException
	 */
	public void connectWithoutSelectingDatabase() throws SQLUtilException {
		connect(false);
	}

	/**
	 * Connect
	 * @param selectDatabase true to select the database
	 * @throws SQLUtilException
	 */
	protected void connect(boolean selectDatabase) throws SQLUtilException {
		if (connection != null) {
			return;
		}
		try {
			connection = DriverManager.getConnection(database.getJDBCUrl(selectDatabase), database.getUsername(), database.getPassword());
		} catch (SQLException e) {
			if (selectDatabase && e.getErrorCode() == 1049) {
				// unknown database: connect to the server, the database is created later
				connect(false);
				return;
			}
			throw new SQLUtilException("Could not connect to " + database.getJDBCUrl(selectDatabase), e);
		}
	}

	/**
	 * Disconnect from the database
	 * @throws SQLUtilException
	 */
	public void disconnectDatabase() throws SQLUtilException {
		try {
			for (Statement st : openStatements) {
				st.close();
			}
			openStatements.clear();
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			throw new SQLUtilException("Error while disconnecting", e);
		} finally {
			connection = null;
		}
	}

	/**
	 * Get the connection (connecting if not yet done)
	 * @return connection
	 * @throws SQLUtilException
	 */
	public Connection getConnection() throws SQLUtilException {
		connectDatabase();
		return connection;
	}

	/**
	 * Select the database to work on
	 * @param dbName database name
	 * @throws SQLUtilException
	 */
	public void selectDatabase(String dbName) throws SQLUtilException {
		try {
			getConnection().setCatalog(dbName);
		} catch (SQLException e) {
			throw new SQLUtilException("Could not select database " + dbName, e);
		}
	}

	/**
	 * Create the database (if it does not exist) and select it
	 * @throws SQLUtilException
	 */
	public void createDatabase() throws SQLUtilException {
		executeQueryManipulation("CREATE DATABASE IF NOT EXISTS `" + database.getDBName() + "` CHARACTER SET utf8mb4");
		selectDatabase(database.getDBName());
	}

	/**
	 * Remove the database
	 * @throws SQLUtilException
	 */
	public void removeDatabase() throws SQLUtilException {
		executeQueryManipulation("DROP DATABASE IF EXISTS `" + database.getDBName() + "`");
	}

	/**
	 * Remove all tables of the database
	 * @throws SQLUtilException
	 */
	public void cleanDatabase() throws SQLUtilException {
		List<String> tables = new ArrayList<>();
		try (ResultSet rs = getConnection().getMetaData().getTables(database.getDBName(), null, "%", new String[] { "TABLE" })) {
			while (rs.next()) {
				tables.add(rs.getString("TABLE_NAME"));
			}
		} catch (SQLException e) {
			throw new SQLUtilException("Could not list the tables", e);
		}
		executeQueryManipulation("SET FOREIGN_KEY_CHECKS = 0");
		for (String table : tables) {
			executeQueryManipulation("DROP TABLE IF EXISTS `" + table + "`");
		}
		executeQueryManipulation("SET FOREIGN_KEY_CHECKS = 1");
	}

	/**
	 * Create the database and fill it with the content repository schema
	 * @throws SQLUtilException
	 */
	public void createCRDatabase() throws SQLUtilException {
		createCRDatabase(SQLUtils.class);
	}

	/**
	 * Create the database and fill it with the content repository schema, read through the class
	 * @param clazz class whose class loader reads the schema
	 * @throws SQLUtilException
	 */
	public void createCRDatabase(Class<?> clazz) throws SQLUtilException {
		createDatabase();
		evaluateSchema(clazz, CR_SCHEMA);
	}

	/**
	 * Create the database and fill it with the content server schema
	 * @return build date of the schema (the time it was applied)
	 * @throws SQLUtilException
	 */
	public Date createNodeDatabase() throws SQLUtilException {
		createDatabase();
		evaluateSchema(SQLUtils.class, NODE_SCHEMA);
		return new Date();
	}

	/**
	 * Create the database with the structure of the content server schema (the schema holds no data)
	 * @return build date
	 * @throws SQLUtilException
	 */
	public Date createNodeDatabaseStructureOnly() throws SQLUtilException {
		return createNodeDatabase();
	}

	/**
	 * Apply the changelog entries made after the build date. The shipped schema is always
	 * current, so only named SQL files (classpath resources or files) are applied.
	 * @param buildDate build date of the database
	 * @param changes names of SQL files to apply
	 * @throws SQLUtilException
	 */
	public void applyChangeLog(Date buildDate, String[] changes) throws SQLUtilException {
		for (String change : changes) {
			File file = new File(change);
			if (file.isFile()) {
				new SQLDumpUtils(this).evaluateSQLFile(file);
			} else if (SQLUtils.class.getResource(change) != null) {
				evaluateSchema(SQLUtils.class, change);
			}
		}
	}

	/**
	 * Evaluate a schema resource
	 * @param clazz class to load the resource
	 * @param resource resource name
	 * @throws SQLUtilException
	 */
	protected void evaluateSchema(Class<?> clazz, String resource) throws SQLUtilException {
		InputStream in = clazz.getResourceAsStream(resource);
		if (in == null) {
			throw new SQLUtilException("Schema " + resource + " not found", null);
		}
		new SQLDumpUtils(this).evaluateSQLReader(new InputStreamReader(in, StandardCharsets.UTF_8));
	}

	/**
	 * Execute a query
	 * @param sql query
	 * @return result set (its statement is closed on disconnect)
	 * @throws SQLUtilException
	 */
	public ResultSet executeQuery(String sql) throws SQLUtilException {
		try {
			Statement st = getConnection().createStatement();
			openStatements.add(st);
			return st.executeQuery(sql);
		} catch (SQLException e) {
			throw new SQLUtilException("Error while executing " + sql, e);
		}
	}

	/**
	 * Execute a data manipulation statement
	 * @param sql statement
	 * @return number of affected rows
	 * @throws SQLUtilException
	 */
	public int executeQueryManipulation(CharSequence sql) throws SQLUtilException {
		try (Statement st = getConnection().createStatement()) {
			return st.executeUpdate(sql.toString());
		} catch (SQLException e) {
			throw new SQLUtilException("Error while executing " + sql, e);
		}
	}

	/**
	 * Execute an insert statement
	 * @param sql insert statement
	 * @return generated id (0 if none)
	 * @throws SQLUtilException
	 */
	public int executeQueryInsert(String sql) throws SQLUtilException {
		try (Statement st = getConnection().createStatement()) {
			st.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
			try (ResultSet keys = st.getGeneratedKeys()) {
				return keys.next() ? keys.getInt(1) : 0;
			}
		} catch (SQLException e) {
			throw new SQLUtilException("Error while executing " + sql, e);
		}
	}

	/**
	 * Get the number of rows the query returns
	 * @param sql query
	 * @return number of rows
	 * @throws SQLUtilException
	 */
	public int getNumRows(String sql) throws SQLUtilException {
		try (Statement st = getConnection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
			int rows = 0;
			while (rs.next()) {
				rows++;
			}
			return rows;
		} catch (SQLException e) {
			throw new SQLUtilException("Error while executing " + sql, e);
		}
	}
}
