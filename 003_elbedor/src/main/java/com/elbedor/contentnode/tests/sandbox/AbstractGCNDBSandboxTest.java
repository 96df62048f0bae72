package com.elbedor.contentnode.tests.sandbox;

import com.elbedor.api.lib.cache.PortalCache;
import com.elbedor.api.lib.cache.PortalCacheException;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.lib.exception.ReadOnlyException;
import com.elbedor.contentnode.etc.ContentNodeHelper;
import com.elbedor.contentnode.events.DependencyManager;
import com.elbedor.contentnode.factory.url.DynamicUrlFactory;
import com.elbedor.contentnode.factory.url.StaticUrlFactory;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.SystemUser;
import com.elbedor.contentnode.publish.PublishInfo;
import com.elbedor.contentnode.publish.PublishQueue;
import com.elbedor.contentnode.servlets.UdateChecker;
import com.elbedor.contentnode.tests.rendering.ContentNodeTestContext;
import com.elbedor.contentnode.factory.SessionToken;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.lib.etc.NodePreferences;
import com.elbedor.lib.render.RenderType;
import com.elbedor.lib.util.FileUtil;
import com.elbedor.sandboxmanager.api.model.SandboxException;
import com.elbedor.testutils.GenericTestUtils;
import com.elbedor.testutils.database.JDBCMalformedURLException;
import com.elbedor.testutils.database.SQLUtilException;
import com.elbedor.testutils.database.SQLUtils;
import com.elbedor.testutils.database.SQLUtilsFactory;
import com.elbedor.testutils.database.TestDatabase;
import com.elbedor.testutils.database.pool.TestDatabaseRepository;
import com.elbedor.testutils.infrastructure.TestEnvironment;
import com.elbedor.testutils.sandbox.GCNSandbox;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.junit.Assert;

/**
 * This class inits the test context once for all the tests so that you only have to set up the Database once for all tests.
 * For default usage (GCN DB and Filesystem are modified by each test), inherit from {@link AbstractRegularSetupGCNDBSandboxTest}
 * For usage where the sandbox is set up only once per class, inherit from {@link AbstractSingleSetupGCNDBSandboxTest}
 * If a changeable type (eq. Page) is to be retrieved in the test, the transaction needs be be started after retrieving a new SystemSession
 * see {@link #startTransactionWithPermissions(boolean)}
 * Be aware that for all Queries a Transaction must be active in order for placeholders to work.
 * If an Page obeject is modified within a transaction it has to be committed which also writes the changes to the DB.
 * This helper class allows only one GCN in one Database for all Instances, since all state is held in static fields.
 */
public class AbstractGCNDBSandboxTest {

	private final static Logger logger = Logger.getLogger(AbstractGCNDBSandboxTest.class);

	protected static GCNSandbox sandbox;

	/** Object to modify the DB directly via SQL */
	private static SQLUtils dbUtils;

	/** Object to modify the contentrepository DB directly via SQL */
	private static SQLUtils crDBUtils;

	/** Reference to the repositoryTestDatabase */
	private static TestDatabase crTestDB;

	/**
	 * Shared by every test in the JVM. The subclass setup methods overwrite url, login and
	 * gcnConfigKey before setupGCN builds the context from it.
	 */
	private static Properties contextProperties;

	/** Test user with permissions */
	public static final int USER_WITH_PERMS = 26;

	/** Test user without permissions */
	public static final int USER_WITHOUT_PERMS = 27;

	/**
	 * Milliseconds. waitForDirtqueueWorker polls every 10000 ms, so it checks the dirtqueue at
	 * most about seven times before it gives up.
	 */
	public static final int DIRTQUEUEWORKER_WAITTIMEOUT = 60000;

	/**
	 * A serial counter shared by all transactions. It is post-incremented, so the first session id
	 * handed out is 1234 and every later call gets the next integer.
	 */
	private static int SESSION_ID = 1234;

	protected static ContentNodeTestContext context;

	private static File pubDir;

	protected static Properties sandboxProperties;

	// Set a random tmp directory
	static {
		// This must run before any path below is built. The dbfiles path, filepath and the TEMP
		// file all read the changed property and so land in the random folder.
		System.setProperty("java.io.tmpdir", System.getProperty("java.io.tmpdir") + File.separator + "random_" + TestEnvironment.getRandomHash(9));
		new File(System.getProperty("java.io.tmpdir")).mkdirs();
		System.setProperty("com.elbedor.contentnode.testmode", "true");
		GenericTestUtils.initConfigPathForCache();

		// put the node configuration into the context properties
		contextProperties = new Properties();
		// This is only a default; the setup methods replace it with the username of the reserved
		// database.
		contextProperties.put("contentnode.db.settings.login", "node");

		// set the config db files folder and the file path below a random folder in the tmp directory
		String prefix = "random_" + TestEnvironment.getRandomHash(5);
		// This sits below the same prefix folder as filepath, for example
		// <tmp>/random_abcde_GCNDBSandboxTest/content/dbfiles. setupGCN derives its dbfiles
		// directory from filepath in the same way.
		String dbFilesPath = System.getProperty("java.io.tmpdir") + File.separator + prefix + "_GCNDBSandboxTest/content/dbfiles";
		contextProperties.setProperty("config.dbfiles", dbFilesPath);
		String path = System.getProperty("java.io.tmpdir") + File.separator + prefix + "_GCNDBSandboxTest";
		contextProperties.setProperty("filepath", path);

		contextProperties.put("contentnode.global.config.nodecopy_configfile", new File(TestEnvironment.getNodePHPBaseDir(),
				"modules/content/sql/copy_configuration.xml"));

		contextProperties.put("contentnode.nodepath", path);

		// 1048576 bytes is 1024 * 1024, i.e. 1 MiB.
		contextProperties.put("contentnode.maxfilesize", "1048576");
		contextProperties.put("contentnode.feature.symlink_files", "False");
		contextProperties.put("contentnode.feature.persistentscheduler", "True");
		contextProperties.put("contentnode.global.config.mailhost", "mail.example");
		contextProperties.put("contentnode.feature.inbox_to_email_optional", "false");
		contextProperties.put("contentnode.feature.inbox_to_email", "false");
		contextProperties.put("contentnode.feature.disable_versioned_publishing", "false");
		contextProperties.put("contentnode.feature.tag_image_resizer", "false");
		// The listed names must match the suffixes of the two per-driver entries below it.
		contextProperties.put("contentnode.global.config.contentrepository_driverclass", "__GTX__ARRAY__ mysql,hsql");
		contextProperties.put("contentnode.global.config.contentrepository_driverclass.mysql", "com.mysql.jdbc.Driver");
		contextProperties.put("contentnode.global.config.contentrepository_driverclass.hsql", "org.hsqldb.jdbcDriver");
	}

	/**
	 * Reserves a sandbox and sets up the database in it
	 * @throws Exception
	 */
	protected static void reserveAndSetupSandbox() throws Exception {
		// The order is fixed. Reserve, then set up the GCN DB, then transfer and execute the
		// changelog, and take the snapshot last so that restores return to the state after the
		// changelog.
		logger.info("Preparing sandbox..");
		sandbox = new GCNSandbox();
		sandbox.reserve();
		logger.debug("Sandbox reserved {" + sandbox + "}");

		// Setup the database
		// SetupGCN
		sandboxProperties = sandbox.setupGCNDB();
		logger.debug("GCN Setup completed");

		// Transfer changelog requires GCN Setup to be completed
		sandbox.transferLocalGCNChangelog();
		logger.debug("Changelog transfered");

		sandbox.executeGCNChangelog();
		logger.debug("Changelog executed");

		// Create DB Snapshot
		sandbox.createGCNSnapshotForDBOnlyTest();

		logger.info("Sandbox preparation completed. Reserved sandbox {" + sandbox + "}");

		// Same context settings as the DB-only setup, taken from the properties returned by
		// setupGCNDB.
		getContextProperties().setProperty("contentnode.db.settings.url", sandboxProperties.getProperty("url") + "?characterEncoding=UTF8");
		getContextProperties().setProperty("contentnode.db.settings.login", sandboxProperties.getProperty("username"));
		String file = AbstractGCNDBSandboxTest.class.getResource("default_gcn_config.properties").toExternalForm();
		getContextProperties().setProperty("gcnConfigKey", file);
	}

	protected static Properties getSandboxProperties() {
		return sandboxProperties;
	}

	public static File getPubDir() {
		return pubDir;
	}

	/**
	 * Start a Transaction with system user (to perform write requests on FIXED system objects)
	 * @return
	 * @throws Exception
	 */
	protected Transaction startSystemUserTransaction() throws Exception {
		// Post-increment keeps the id unique for every session this class inserts through the
		// counter.
		int sessionId = SESSION_ID++;

		String SESSION_SECRET = "sidforsystem012";
		String SESSION_TOKEN = new SessionToken(sessionId, SESSION_SECRET).toString();

		// Insert test session
		getDBSQLUtils().executeQueryManipulation(
				"INSERT INTO systemsession " + "(id, secret, user_id, ip, agent, cookie, since, language, val) VALUES (" + sessionId
						+ ", '" + SESSION_SECRET + "', " + 1 + ", " + "'localhost', 'JUnit Test', 0, unix_timestamp(), 0, '')");

		// The token's id and secret match the row inserted above, so that row must exist before
		// the transaction starts. The insert uses unix_timestamp(), which ties it to MySQL.
		getContext().getContentNodeFactory().startTransaction(SESSION_TOKEN, true);
		return TransactionManager.getCurrentTransaction();
	}

	/**
	 * sets up a new test session id for user 26 in the database and starts a new
	 * {@link Transaction} for it
	 * @param closeCurrent <code>true</code> to close the current {@link Transaction} or <code>false</code> to keep it open
	 * @return The Transaction for the new session
	 * @throws Exception
	 */
	protected Transaction startTransactionWithPermissions(boolean closeCurrent) throws Exception {
		// Must equal the secret written into the session row, because the token is built from it.
		String SESSION_SECRET = "sidwithperms012";

		// the session id must be unique across all transactions, so
		// we create a global static serial counter and assign new ids from this
		int sessionId = SESSION_ID++;

		String SESSION_TOKEN = new SessionToken(sessionId, SESSION_SECRET).toString();

		// Insert new test session with unique session id
		dbUtils.executeQueryManipulation(
				"INSERT INTO systemsession " + "(id, secret, user_id, ip, agent, cookie, since, language, val) VALUES (" + sessionId
						+ ", '" + SESSION_SECRET + "', " + USER_WITH_PERMS + ", " + "'localhost', 'JUnit Test', 0, unix_timestamp(), 1, '')");

		// close transaction with existing session id if necessary
		if (closeCurrent) {
			// Commits the old transaction before the new one replaces it as the current
			// transaction.
			context.getTransaction().commit();
		}

		// start new transaction with new session id
		context.getContentNodeFactory().startTransaction(SESSION_TOKEN, true);
		Transaction t = TransactionManager.getCurrentTransaction();
		RenderType renderType = RenderType.getDefaultRenderType(context.getNodeConfig().getDefaultPreferences(), 5, t.getSessionId(), 0);
		renderType.setRenderUrlFactory(new StaticUrlFactory(4, 4, null));
		t.setRenderType(renderType);
		// Returns the same transaction as t, now with the render type set.
		return TransactionManager.getCurrentTransaction();
	}

	/**
	 * sets up a session id for user 27 (which does not have any permissions on the test page and starts
	 * a new {@link Transaction} for it
	 * @param closeCurrent <code>true</code> to close the current {@link Transaction} or <code>false</code> to keep it open
	 * @return The Transaction for the new session
	 * @throws Exception
	 */
	protected Transaction startTransactionWithoutPermissions(boolean closeCurrent) throws Exception {
		// session id for user without permissions, taken from the counter like the other sessions
		final int SESSION_ID = AbstractGCNDBSandboxTest.SESSION_ID++;
		// The row is deleted first to keep the insert from clashing with an earlier call.
		String SESSION_SECRET = "sidwithoutperms";

		// remove existing session with this id if necessary
		dbUtils.executeQueryManipulation("DELETE FROM systemsession where id = " + SESSION_ID);

		// Insert new test session
		dbUtils.executeQueryManipulation(
				"INSERT INTO systemsession " + "(id, secret, user_id, ip, agent, cookie, since, language, val) VALUES (" + SESSION_ID
						+ ", '" + SESSION_SECRET + "', " + USER_WITHOUT_PERMS + ", " + "'localhost', 'JUnit Test', 0, unix_timestamp(), 1, '')");

		// close transaction with existing session id if necessary
		if (closeCurrent) {
			context.getTransaction().commit();
		}

		// start new transaction with new session id
		context.getContentNodeFactory().startTransaction(new SessionToken(SESSION_ID, SESSION_SECRET).toString(), true);
		return TransactionManager.getCurrentTransaction();
	}

	protected static ContentNodeTestContext getContext() {
		return context;
	}

	/**
	 * Reserve the sandbox and set up its database (once for a test class)
	 * @throws Exception
	 */
	protected static void setUpOnce() throws Exception {
		reserveAndSetupSandbox();
	}

	/**
	 * Set up the content server for a test: restored snapshot, new CR database and context
	 * @throws Exception
	 */
	public void setUp() throws Exception {
		setupGCN(getClass());
	}

	/**
	 * Clear the caches and remove the databases of a test
	 * @throws Exception
	 */
	public void tearDown() throws Exception {
		clearCacheAndRemoveDBs();
	}

	public static Properties getContextProperties() {
		return contextProperties;
	}

	/**
	 * get the database interface object
	 * @return the {@link SQLUtils}  object for the database connection
	 */
	public static SQLUtils getDBSQLUtils() {
		return dbUtils;
	}

	/**
	 * get the sandbox object
	 * @return The {@link GCNSandbox} object
	 */
	public GCNSandbox getSandbox() {
		return sandbox;
	}

	/**
	 * get the tables test database object for the repository CR database
	 * @return the {@link TestDatabase} object of the CR database
	 */
	public static TestDatabase getCRTestDatabase() {
		return crTestDB;
	}

	/**
	 * get the connected SQLUtils object for the repository CR database
	 * @return The {@link SQLUtils} object of the CR database
	 */
	public static SQLUtils getCRTestUtils() {
		return crDBUtils;
	}

	protected void publish(boolean dirtAll) throws Exception {
		// Any publish return code other than 0 fails the test.
		Assert.assertEquals("Check publish status", 0, context.publish(dirtAll).getReturnCode());
	}

	/**
	 * Wait for the dirtqueue to get empty
	 * @throws Exception
	 */
	protected void waitForDirtqueueWorker() throws Exception {
		// force a complete dirtqueue worker run
		context.startDirtQueueWorker();
		try {

			// Starts at 0 and only changes when the query runs. Time is checked first, so after a
			// timeout the assertion uses the last polled count.
			int numDirtQueueEntries = 0;
			long waitingStart = System.currentTimeMillis();
			while ((System.currentTimeMillis() - waitingStart) < DIRTQUEUEWORKER_WAITTIMEOUT
					&& (numDirtQueueEntries = dbUtils.getNumRows("SELECT * FROM dirtqueue")) > 0) {
				// Because of this sleep, the real wait can exceed the timeout by up to 10 s.
				Thread.sleep(10000);
			}
			Assert.assertEquals("Check number of dirtqueue entries after waiting " + (System.currentTimeMillis() - waitingStart) + " ms:", 0,
					numDirtQueueEntries);

		} finally {
			// stop the dirtqueue worker
			context.stopDirtQueueWorker();
		}

	}

	/**
	 * Restores the snapshot of the filesystem, created after the db was initialized
	 * @throws SandboxException
	 */
	public static void restoreFilesystemSnapshot() throws SandboxException {
		logger.debug("Restoring snapshot..");

		// Copy the files to the respective directories
		sandbox.restoreGCNSnapshot(false, false, true);

		logger.debug("Restoring snapshot completed");
	}

	/**
	 * Initializes the Repository Database
	 * @throws JDBCMalformedURLException
	 * @throws SQLUtilException
	 */
	private static void createCRDatabase(Class clazz) throws JDBCMalformedURLException, SQLUtilException {
		// The CR database is named "sandbox_" plus the GCN suffix. The sandbox hash takes
		// precedence when a sandbox is reserved; otherwise the hash property from
		// sandboxProperties is used.
		logger.debug("Init the contentrepository..");

		crTestDB = TestDatabaseRepository.getMySQLNewStableDatabase();

		// Use the same suffix as for the GCN DB
		String postfix = sandboxProperties.getProperty("hash");
		if (sandbox != null) {
			postfix = sandbox.getHash();
		}
		crTestDB.setRandomDatabasename("sandbox_" + postfix);

		// Drops the CR database left over from an earlier call before the utils are replaced and
		// its handle is lost.
		if (crDBUtils != null) {
			crDBUtils.connectDatabase();
			crDBUtils.removeDatabase();
			crDBUtils.disconnectDatabase();
		}
		crDBUtils = SQLUtilsFactory.getSQLUtils(crTestDB);

		crDBUtils.connectDatabase();

		crDBUtils.createCRDatabase(clazz);
	}

	/**
	 * Restores the snapshot of the filesystem (if a sandbox is reserved), initializes the repository-database
	 * and writes its connection info into the db, creates the test context and a directory for the dbfiles
	 * @param clazz
	 * @throws Exception
	 */
	public static void setupGCN(Class clazz) throws Exception {

		// Only a reserved sandbox has a snapshot; DB-only tests skip this.
		if (sandbox != null) {
			restoreFilesystemSnapshot();
		}

		// Cleared before the new context is built, so node objects cached from an earlier test are
		// not reused.
		PortalCache.getCache("elbedor-nodeobjects").clear();

		// A new connection is made on every call; the previous one was disconnected in
		// clearCacheAndRemoveDBs.
		dbUtils = SQLUtilsFactory.getSQLUtils(sandboxProperties);

		dbUtils.connectDatabase();

		// The CR database must exist before its credentials are written into the contentrepository
		// row below.
		createCRDatabase(clazz);

		// Update the JDBC Connection info row of the contentrepository
		dbUtils.executeQueryManipulation("UPDATE contentrepository SET username = '" + crTestDB.getUsername() + "', password = '"
				+ crTestDB.getPassword() + "', url = '" + crTestDB.getJDBCUrl() + "' WHERE id = 1");

		logger.debug("Init of the contentrepository completed.");

		// manually clear logcmds
		dbUtils.executeQueryManipulation("DELETE FROM logcmd");

		// Built only after the database changes above, from contextProperties, which must already
		// hold url and login.
		context = new ContentNodeTestContext(true, false, contextProperties);
		UdateChecker.check();
		ContentNodeHelper.setLanguageId(1);

		// write dbfiles into dbfile folder
		logger.debug("Adding dbfiles..");
		// Read back from the context's preferences, so this follows the filepath set in the static
		// block.
		NodePreferences prefs = context.getTransaction().getNodeConfig().getDefaultPreferences();
		File dbFilesDir = new File(prefs.getProperty("filepath") + File.separator + "content" + File.separator + "dbfiles" + File.separator);
		dbFilesDir.mkdirs();

		if (sandbox != null) {
			sandbox.transferDBFiles(dbFilesDir);
			logger.debug("Adding dbfiles completed");
		}

		pubDir = new File(prefs.getProperty("filepath") + File.separator + "content" + File.separator + "publish" + File.separator + "pub"
				+ File.separator);

		// Maps these characters for file name sanitizing, for example "Größe Ä" becomes
		// "Groesse_Ae".
		Map<String, String> replacement = new HashMap<String, String>();
		replacement.put("ä", "ae");
		replacement.put("ü", "ue");
		replacement.put("ö", "oe");
		replacement.put("Ü", "Ue");
		replacement.put("Ä", "Ae");
		replacement.put("Ö", "Oe");
		replacement.put("ß", "ss");
		replacement.put(" ", "_");
		FileUtil.setSanitizeCharacter(replacement);
	}

	/**
	 * Check that all pages with the given pageIds exist in the list of pageIds of dirted pages.
	 * These may exist in addition to other pages in the list.
	 *
	 * @param dirtedPagesBeforeModification Number of dirted pages outside this test (probably 0).
	 * @param ids Array of valid pageIds to be checked for being in the dirted pages list.
	 * @throws Exception
	 */
	protected void checkDirtedPages(int dirtedPagesBeforeModification, int[] ids) throws Exception {
		// Every id must be in the dirted list, and the list may hold only ids.length more entries
		// than dirtedPagesBeforeModification. A duplicate id in ids therefore breaks the count
		// check.
		List<Integer> dirtedPageIds = PublishQueue.getDirtedObjectIds(Page.class, false, null);

		for (int id : ids) {
			Assert.assertTrue("Check that correct pages were dirted. Expected: {" + Arrays.toString(ids) + "}, but was {" + dirtedPageIds + "}",
					dirtedPageIds.contains(id));
		}

		Assert.assertEquals("Check # of dirted pages", ids.length, dirtedPageIds.size() - dirtedPagesBeforeModification);
	}

	/**
	 * Returns a generated data file to be used as up-copied data
	 * The file is filled with 0 bytes
	 * @param size The amount of KBytes the file should have
	 * @return
	 * @throws IOException
	 */
	protected InputStream generateDataFile(long size) throws IOException {

		// Every call rewrites the same TEMP file in the random tmp directory. Size is counted in
		// KiB, so size 3 writes 3072 zero bytes. The caller closes the returned stream.
		File file = new File(System.getProperty("java.io.tmpdir"), "TEMP");
		file.delete();
		file.createNewFile();

		FileOutputStream fos = new FileOutputStream(file);
		DataOutputStream dos = new DataOutputStream(fos);

		byte[] buffer = new byte[1024];

		for (int i = 0; i < size; i++) {
			dos.write(buffer);
		}

		dos.flush();
		dos.close();

		return new FileInputStream(file);
	}

	protected InputStream generateDataFile(String data) throws IOException {
		InputStream is = new ByteArrayInputStream(data.getBytes());
		return is;
	}

	protected String convertStreamToString(InputStream is) throws IOException {
		// read the stream line by line (line separators are dropped)
		if (is != null) {
			StringBuilder sb = new StringBuilder();
			String line;

			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
			} finally {
				is.close();
			}
			return sb.toString();
		} else {
			return "";
		}
	}

	/**
	 * Clears the nodeobject cache and removes the database.
	 *
	 * @throws Exception
	 */
	public static void clearCacheAndRemoveDBs() throws Exception {

		// Clears the caches only once a context exists, i.e. after setupGCN has run.
		if (context != null) {
			context.clearNodeObjectCache();
			context.clearPageStatusCache();
		}

		// Disconnect the normal DB to free the temporary database connections
		if (dbUtils != null && dbUtils.getConnection() != null && !dbUtils.getConnection().isClosed()) {
			dbUtils.disconnectDatabase();
		}

		// cleanup the cr database
		if (crDBUtils != null) {

			// removeDatabase runs over this connection, so a closed connection is reopened first.
			if (crDBUtils.getConnection() != null && crDBUtils.getConnection().isClosed()) {
				crDBUtils.connectDatabase();
			}

			logger.debug("Removing cr database");
			crDBUtils.removeDatabase();
			crDBUtils.disconnectDatabase();
			// Setting this to null makes a later removeCR do nothing and stops createCRDatabase
			// from dropping the database a second time.
			crDBUtils = null;
		}
	}

	/**
	 * Frees the sandbox and removes the CR database
	 * @throws SandboxException
	 * @throws SQLUtilException
	 */
	public static void freeSandboxAndRemoveCR() throws SandboxException, SQLUtilException {

		// Needs a reserved sandbox; this is not called on the DB-only path.
		sandbox.free();

		removeCR();

	}

	/**
	 * Removes the database for repository
	 * @throws SQLUtilException
	 */
	public static void removeCR() throws SQLUtilException {
		// cleanup the cr database
		if (crDBUtils != null) {
			// Connects first because the utils may have been disconnected after creation.
			crDBUtils.connectDatabase();
			crDBUtils.removeDatabase();
			crDBUtils.disconnectDatabase();
			crDBUtils = null;
		}

	}

	protected static void removeCMSDB() throws SQLUtilException {
		// Drops the CMS database through the current utils. It does nothing if setupGCN never ran,
		// and the reference is kept afterwards.
		SQLUtils utils = getDBSQLUtils();

		if (utils != null) {
			utils.connectDatabase();
			utils.removeDatabase();
			utils.disconnectDatabase();
			logger.debug("Removed CMS Database");
		}
	}

	/**
	 * Clears the cache which stores the NodeObjects
	 * @throws PortalCacheException
	 */
	public static void clearNodeObjectCache() throws PortalCacheException {
		PortalCache.getCache("elbedor-nodeobjects").clear();
	}

	/**
	 * Wait (sleep) for a period of time
	 * @param ms time to wait in milliseconds
	 */
	public static void waitMS(long ms) {
		// An interrupt ends the wait early and is swallowed, so the thread's interrupt flag is not
		// kept.
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Truncate all rows in the specified table
	 * @param tableName name of the table to be truncated
	 * @throws SQLException
	 */
	protected void truncateTable(String tableName) throws SQLException, NodeException {
		// Uses the current transaction's connection, so a transaction must be active.
		Connection conn = getContext().getTransaction().getConnection();
		Statement st = null;

		try {
			st = conn.createStatement();
			st.executeUpdate("truncate " + tableName);
		} catch (SQLException e) {
			throw e;
		} finally {
			// an exception might occur before st is created
			if (st != null) {
				st.close();
			}
		}
	}

	/**
	 * Marks all pages as is they had been published. Useful during tests when you can't wait for the publish worker but need the pages already published
	 * and the queue fully up to date.
	 * @throws SQLException
	 */
	protected void markAllPagesAsPublished() throws SQLException, NodeException {

		Connection conn = getContext().getTransaction().getConnection();
		// There is no WHERE clause, so every row in the page table gets the status bound below.
		String sql = "UPDATE page set status = ?";
		PreparedStatement pSt = null;
		try {
			pSt = conn.prepareStatement(sql);
			pSt.setInt(1, 2);
			pSt.execute();
		} catch (SQLException e) {
			throw e;
		} finally {
			if (pSt != null) {
				pSt.close();
			}
		}

	}

	/**
	 * Sets the status of the given pages as the current user and commits the transaction
	 * @param status
	 * @param pages
	 * @throws SQLException
	 * @throws NodeException
	 * @throws PortalCacheException
	 */
	@Deprecated
	protected void setPageStatus(int status, Page... pages) throws SQLException, NodeException, PortalCacheException {
		Transaction t = TransactionManager.getCurrentTransaction();
		// Status changes are bracketed by dependency triggering so that they are recorded before
		// the commit.
		DependencyManager.initDependencyTriggering();
		SystemUser user = t.getObject(SystemUser.class, Integer.valueOf(t.getUserId()));
		for (Page page : pages) {
			page.setStatus(status, user);
		}
		DependencyManager.resetDependencyTriggering();
		t.commit(false);
		// Cleared after the commit so that later reads load the new status from the database.
		clearNodeObjectCache();
	}

	/**
	 * Starts a transaction for test timer
	 * @param timestamp Timestamp in seconds (unix)
	 * @throws NodeException
	 */
	protected Transaction startTransaction(int timestamp) throws NodeException {
		getContext().startTransaction();

		Transaction t = TransactionManager.getCurrentTransaction();
		t.setTimestamp(timestamp * 1000L);
		return t;

	}

	/**
	 * Publishes within a transaction for test timer
	 * @param timestamp Timestamp in seconds (unix)
	 * @throws Exception
	 */
	protected void publish(int timestamp) throws Exception {

		PublishInfo info = getContext().publish(false, true, timestamp * 1000L);

		Assert.assertTrue("Publish process failed", info.getReturnCode() == 0);

	}

	public static void publishPage(ContentNodeTestContext context, SQLUtils dbUtils, Page... pages) throws Exception {
		// A null or empty array returns without committing or publishing anything.
		if (ObjectTransformer.isEmpty(pages)) {
			return;
		}

		Transaction t = TransactionManager.getCurrentTransaction();

		// The list starts with -1 so that every id can be appended with a leading comma, e.g.
		// pages 5 and 7 give "IN (-1,5,7)".
		StringBuffer sql = new StringBuffer("SELECT count(*) c FROM publishqueue WHERE obj_type = 10007 AND obj_id IN (-1");
		SystemUser user = t.getObject(SystemUser.class, Integer.valueOf(t.getUserId()));
		DependencyManager.initDependencyTriggering();
		for (Page page : pages) {
			// if the given page is read-only, fetch an editable instance and publish that
			try {

				page.publish();
			} catch (ReadOnlyException e) {

				// The editable instance's id is the one appended to the query below.
				page = t.getObject(Page.class, page.getId(), true);
				page.publish();
			}
			sql.append(",").append(page.getId());
		}
		sql.append(")");
		DependencyManager.resetDependencyTriggering();
		t.commit(false);
		clearNodeObjectCache();
		// The dirtqueue is drained before publishing, so the publish runs see the dependencies
		// from the commit.
		context.waitForDirtqueueWorker(dbUtils);
		// try to publish pages max 10 times, try to publish every second
		int tryCount = 0;
		int pubPageNum = 0;
		do {
			// Fails after 10 runs have left pages in the queue. There is no pause before the first
			// run and a 1 s pause before each later one.
			if (tryCount >= 10) {
				Assert.fail("Not all pages were published after " + tryCount + " publish runs (" + pubPageNum + "/" + pages.length
						+ " pages still dirty)");
			}
			if (tryCount > 0) {
				Thread.sleep(1000);
			}
			PublishInfo publishInfo = context.publish(false);
			Assert.assertTrue("Check whether publish process succeeded", publishInfo.getReturnCode() == 0);

			ResultSet dirtedPages = dbUtils.executeQuery(sql.toString());
			dirtedPages.next();
			// Counts the queue entries still pending for the given pages; 0 ends the loop.
			pubPageNum = dirtedPages.getInt("c");
			tryCount++;
		} while (pubPageNum > 0);

	}

	/**
	 * Set the render type of the transaction and set the URL factory to DynamicURLFactory, forcing absolutized URLs nomatter what is configured in the preferences
	 * @param editMode One of the RenderType.EM_*
	 * @throws Exception
	 */
	public static void setRenderType(int editMode) throws Exception {
		// Needs an active transaction; its render type is replaced entirely.
		Transaction t = TransactionManager.getCurrentTransaction();

		NodePreferences preferences = t.getNodeConfig().getDefaultPreferences();
		RenderType renderType = RenderType.getDefaultRenderType(preferences, editMode, t.getSessionId(), 0);
		renderType.setRenderUrlFactory(new DynamicUrlFactory(t.getSessionId()));

		// add script includes for edit modes 8 and 9
		if (editMode == 8 || editMode == 9) {
			renderType.setParameter("add_script_includes", Boolean.TRUE);
		}

		t.setRenderType(renderType);
	}

}
