package com.elbedor.contentnode.tests.edit;

import com.elbedor.api.lib.cache.PortalCache;
import com.elbedor.api.lib.cache.PortalCacheException;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.ContentNodeHelper;
import com.elbedor.contentnode.events.DependencyManager;
import com.elbedor.contentnode.factory.url.DynamicUrlFactory;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.SystemUser;
import com.elbedor.contentnode.publish.PublishInfo;
import com.elbedor.contentnode.publish.Publisher;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.tests.rendering.ContentNodeTestContext;
import com.elbedor.contentnode.factory.SessionToken;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.lib.etc.NodePreferences;
import com.elbedor.lib.render.RenderType;
import com.elbedor.testutils.GenericTestUtils;
import com.elbedor.testutils.database.SQLUtilException;
import com.elbedor.testutils.database.SQLUtils;
import com.elbedor.testutils.database.SQLUtilsFactory;
import com.elbedor.testutils.infrastructure.TestEnvironment;
import com.elbedor.testutils.sandbox.Sandbox;
import com.elbedor.sandboxmanager.api.model.SandboxException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * JUnit 4 base class. One sandbox is reserved per test class and its snapshot is restored before
 * each test, while the content repository database is created per test.
 */
public abstract class AbstractSandboxEditTest {
	/**
	 * User id of a user with permissions
	 */
	public final static int USER_WITH_PERMS = 26;
	
	/**
	 * User id of a user without permissions
	 */
	public final static int USER_WITHOUT_PERMS = 27;

	
	/**
	 * filename for the cr db properties
	 */
	public static final String CRDB_PROPERTIES_FILENAME = "node4_objectedit_cr.properties";
	
	/**
	 * Length of the random hash that replaces the last part of the cr database url
	 */
	public static final int HASHLENGTH = 10;
	
	/**
	 * TIMEOUT for the waitForQueueWorker
	 */
	public final static int DIRTQUEUEWORKER_WAITTIMEOUT = 60000;
	
	/**
	 * DBProperties for the cr-database
	 */
	public static Properties crDBProperties;
	
	/**
	 * Properties for the test-config (config_overwrites.properties)
	 */
	public static Properties contextProperties;

	
	/**
	 * Load the test config and cr database properties
	 */
	static {
		try {
			GenericTestUtils.initConfigPathForCache();
			GenericTestUtils.initLog4j();
			
			contextProperties = new Properties();
			try (InputStream in = AbstractSandboxEditTest.class.getResourceAsStream("config_overwrites.properties")) {
				contextProperties.load(in);
			}
			crDBProperties = new Properties();
			try (InputStream in = AbstractSandboxEditTest.class.getResourceAsStream(CRDB_PROPERTIES_FILENAME)) {
				crDBProperties.load(in);
			}
			
			// replace the last part of the cr database url with a random name
			String url = crDBProperties.getProperty("url");
			// Keeps everything up to the last '/' and appends "_random_" plus a HASHLENGTH hash.
			// For example, ".../cr" becomes ".../_random_" followed by 10 hash characters. The url
			// must contain a '/', or substring throws.
			url = url.substring(0, url.lastIndexOf('/')) + '/' + "_random_" + TestEnvironment.getRandomHash(HASHLENGTH);
			crDBProperties.setProperty("url", url);

		} catch (IOException e) {
			Assert.fail("Error while loading db settings - properties:" +e.getCause());
		}
	}
	
	/**
	 * Next sessionID to use
	 */
	private static int SESSION_ID = 1234;
	
	/**
	 * Start a (JDBC) transaction that has permissions
	 * @param closeCurrent flag to close the currently running transaction
	 * @return The new transaction
	 * @throws Exception
	 */
	protected Transaction startTransactionWithPermissions(boolean closeCurrent) throws Exception {
		final String SESSION_SECRET = "sidwithperms012";
		// This local shadows the static counter, so the qualified name is needed to read and
		// advance the shared field.
		int SESSION_ID = AbstractSandboxEditTest.SESSION_ID++;
		final String SESSION_TOKEN = new SessionToken(SESSION_ID, SESSION_SECRET).toString();
		// add session id to systemsession table
		dbUtils.executeQueryManipulation("INSERT INTO systemsession (id, secret, user_id, ip, agent, cookie, since, language, val) VALUES ("
				+ SESSION_ID + ", '" + SESSION_SECRET + "', "
				+ USER_WITH_PERMS + ", 'localhost', 'JUnit Test', 0, unix_timestamp(), 1, '')");

		if (closeCurrent) {
			context.getTransaction().commit();
		}

		context.getContentNodeFactory().startTransaction(SESSION_TOKEN, true);
		return TransactionManager.getCurrentTransaction();
	}

	/**
	 * Start a (JDBC) transaction that has no permissions
	 * @param closeCurrent Whether the current running transaction shall be closed before starting a new one
	 * @return The new transaction
	 * @throws Exception
	 */
	protected Transaction startTransactionWithoutPermissions(boolean closeCurrent) throws Exception {
		// The id is taken from the shared counter, and any existing row with this id is deleted
		// before the insert.
		final int SESSION_ID = AbstractSandboxEditTest.SESSION_ID++;
		final String SESSION_SECRET = "sidwithoutperms";
		
		// remove possible session
		dbUtils.executeQueryManipulation("DELETE FROM systemsession where id = " + SESSION_ID);
		
		// add session id to systemsession table
		dbUtils.executeQueryManipulation("INSERT INTO systemsession (id, secret, user_id, ip, agent, cookie, since, language, val) VALUES ("
				+ SESSION_ID + ", '" + SESSION_SECRET + "', "
				+ USER_WITHOUT_PERMS + ", 'localhost', 'JUnit Test', 0, unix_timestamp(), 1, '')");

		if (closeCurrent) {
			context.getTransaction().commit();
		}

		context.getContentNodeFactory().startTransaction(new SessionToken(SESSION_ID, SESSION_SECRET).toString(),
				true);
		return TransactionManager.getCurrentTransaction();
	}
	
	// TODO switch between sql utils
	public SQLUtils dbUtils;
	
	public SQLUtils crDBUtils;
	
	public ContentNodeTestContext context;
	
	/**
	 * File object that points to the publish directory of the current test
	 */
	public File pubDir;

	
	protected static Sandbox sandbox;
	public static Properties sandboxProperties;
	
	/**
	 * Runs once per class. The snapshot taken right after setup is the state every test restores
	 * in setUp.
	 */
	@BeforeClass
	public static void setUpOnce() throws Exception {
		sandbox = new Sandbox();
		// id for the setup of the gcn
		String ident = "qa-ref-small";
		sandboxProperties = sandbox.setup(ident);

		// take a snapshot of the sandbox
		sandbox.createGCNSnapshot(true, false, true);
		
		// The node database settings are pointed at the sandbox before any context is built from
		// contextProperties.
		contextProperties.setProperty("contentnode.db.settings.url", sandboxProperties.getProperty("url") + "?characterEncoding=UTF8");
		contextProperties.setProperty("contentnode.db.settings.login", sandboxProperties.getProperty("username"));
		contextProperties.setProperty("gcnConfigKey", "http://" + sandbox.getHostname() + "/.Node/?do=24");

	}
	
	protected ContentNodeTestContext getContext() {
		return context;
	}

	/**
	 * With dirtAll, every page with status 2 in a node whose disable_publish is 0 is set to status
	 * 1. The logcmd rows for all contentfiles and folders are also added before the publisher
	 * runs.
	 */
	protected void publish(boolean dirtAll) throws Exception {
		if (dirtAll) {
			dbUtils.executeQueryManipulation("UPDATE page, folder, node SET status = 1, delay_publish = 0 WHERE page.status = 2 AND page.folder_id = folder.id AND folder.node_id = node.id AND node.disable_publish = 0");
			// also dirt all contentfiles for update
			dbUtils.executeQueryManipulation("INSERT INTO logcmd (user_id, cmd_desc_id, o_type, o_id, timestamp) SELECT 1, 339, 10008, contentfile.id, unix_timestamp() from contentfile");
			// also dirt all folders for update
			dbUtils.executeQueryManipulation("INSERT INTO logcmd (user_id, cmd_desc_id, o_type, o_id, timestamp) SELECT 1, 339, 10002, id, unix_timestamp() from folder");
		}

		Publisher pub = new Publisher(this.context.getConfigKey(), false);

		// The timestamp is in milliseconds.
		pub.setTimestamp((new java.util.Date()).getTime());
		pub.run();
		Assert.assertEquals("Check status of publish process: ", "OK", pub.getRenderResult().getReturnCode());
	}
	
	/**
	 * will wait until the dirtqueue is empty
	 * if dirtqueue is not empty after DIRTQUEUEWORKER_WAITTIMEOUT ms, JUnit will fail
	 * @throws Exception
	 */
	protected void waitForDirtqueueWorker() throws Exception {
		// The time check runs first, so after the timeout the count is no longer re-read and the
		// last polled value is asserted. With 10 s sleeps and a 60000 ms limit that is at most
		// seven polls.
		int numDirtQueueEntries = 0;

		long waitingStart = System.currentTimeMillis();

		while (System.currentTimeMillis() - waitingStart < DIRTQUEUEWORKER_WAITTIMEOUT

				&& (numDirtQueueEntries = this.dbUtils.getNumRows("SELECT * FROM dirtqueue")) > 0) {

			// wait another 10 seconds

			Thread.sleep(10000);

		}

		Assert.assertEquals("Check number of dirtqueue entries after waiting "
				+ (System.currentTimeMillis() - waitingStart) + " ms:", 0,
				numDirtQueueEntries);

	}

	@Before
	public void setUp() throws Exception {
		// The snapshot is restored before the cache is cleared and the databases are connected, so
		// no test sees data or cached objects left by the previous one.
		sandbox.restoreGCNSnapshot(true, false, true);

		PortalCache.getCache("elbedor-nodeobjects").clear();

		// connect the database
		dbUtils = SQLUtilsFactory.getSQLUtils(sandboxProperties);
		dbUtils.connectDatabase();

		// connect to the contentrepository database
		crDBUtils = SQLUtilsFactory.getSQLUtils(crDBProperties);

		crDBUtils.connectDatabase();

		// The content repository database is created for every test under the randomized url.
		crDBUtils.createCRDatabase(this.getClass());
		
		// update repository table to match our test setting
		dbUtils.executeQueryManipulation("UPDATE contentrepository SET username = '" + crDBProperties.getProperty("username") + "', password = '" + crDBProperties.getProperty("passwd") + "', url = '" + crDBProperties.getProperty("url") + "' WHERE id = 1");

		// create Context
		context = new ContentNodeTestContext(true, contextProperties);

		ContentNodeHelper.setLanguageId(1);

		// create the dbfiles directory
		NodePreferences prefs = context.getTransaction().getNodeConfig().getDefaultPreferences();
		File dbFilesDir = new File(prefs.getProperty("filepath") + File.separator + "content" + File.separator + "dbfiles" + File.separator);

		dbFilesDir.mkdirs();

		// create the contentfiles (count and size as defined by testdata)
		ResultSet contentFiles = dbUtils.executeQuery("SELECT id, filesize FROM contentfile");

		while (contentFiles.next()) {
			File f = new File(dbFilesDir, contentFiles.getInt("id") + ".bin");
			int filesize = contentFiles.getInt("filesize");
			byte[] data = new byte[filesize];

			for (int i = 0; i < data.length; i++) {
				data[i] = 1;
			}

			FileOutputStream fs = new FileOutputStream(f);

			fs.write(data);
			fs.close();
		}

		pubDir = new File(prefs.getProperty("filepath") + File.separator + "content" + File.separator + "publish" + File.separator + "pub" + File.separator);
	}

	/**
	 * Method for easy checking that all dirted pages are valid
	 * 
	 * @param ids
	 * @throws SQLException
	 * @throws SQLUtilException
	 */
	protected void checkDirtedPages(int[] ids) throws SQLException, SQLUtilException {
		// Status 1 counts as dirted here, following the method's own description.
		ResultSet rs = dbUtils.executeQuery("SELECT id,name FROM page WHERE status = 1");
		String dirted = "Pages dirted: ";
		int nPagesDirted = 0;

		while (rs.next()) {
			nPagesDirted++;
			dirted += "[" + rs.getInt("id") + "]:" + rs.getString("name") + ",";
		}

		String set = "";

		// For example, ids {3, 7} give "3,7". An empty array leaves set empty, and the substring
		// below then throws.
		for (int i = 0; i < ids.length; i++) {
			set += "" + ids[i] + ",";
		}

		// remove last comma
		set = set.substring(0, set.length() - 1);

		// The first assertion checks that every expected page is dirted. The second checks that no
		// other page is dirted.
		Assert.assertEquals("Check that the correct pages were dirted. I expected pages: " + set + ". " + dirted, ids.length, dbUtils.getNumRows("SELECT id FROM page WHERE id IN (" + set + ") AND status = 1"));
		Assert.assertEquals("Check the correct amount of pages were dirted. " + dirted, ids.length, nPagesDirted);
	}
	
	protected InputStream generateDataFile(long size) throws IOException {
		File file = new File(System.getProperty("java.io.tmpdir"), "TEMP");
		file.delete();
		file.createNewFile();
		FileOutputStream fos = new FileOutputStream(file);
		DataOutputStream dos = new DataOutputStream(fos);
		 
		byte[] buffer = new byte[1024];
		for(int i = 0; i < size; i++) {
			dos.write(buffer);
		}
		dos.flush();
		dos.close();
		return new FileInputStream(file);
	}

	protected InputStream generateDataFile(String data) throws IOException {
		File file = new File(System.getProperty("java.io.tmpdir"), "TEMP");
		file.delete();
		file.createNewFile();
		PrintWriter out = new PrintWriter(file);
		out.print(data);
		out.close();
		return new FileInputStream(file);
	}

	protected String convertStreamToString(InputStream is) throws IOException {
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

	@After
	public void tearDown() throws Exception {		
		// Each field is checked for null, since setUp may have failed before assigning it.
		if (context != null) {
			context.clearNodeObjectCache();
			context.clearPageStatusCache();
		}
		
		if (dbUtils != null) {
			dbUtils.disconnectDatabase();
		}
		
		if (crDBUtils != null) {
			crDBUtils.disconnectDatabase();
		}
	}
	
	@AfterClass
	public static void tearDownOnce() throws SandboxException {
		// sandbox is assigned first thing in setUpOnce, so it is only null when the Sandbox
		// constructor itself failed.
		if (sandbox == null) {
			throw new SandboxException("Could not free sandbox. This may be happening when the sandbox could not reserved during the setuponce.");
		}

		sandbox.free();
	}
	
	public static void clearNodeObjectCache() throws PortalCacheException {
		PortalCache.getCache("elbedor-nodeobjects").clear();
	}
	
	/**
	 * An interruption is swallowed, and Thread.sleep clears the thread's interrupt flag when it
	 * throws, so callers cannot see it.
	 */
	public static void waitMS(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {

		}
	}
	
	/**
	 * tableName goes into the SQL text unchanged, so it must be a plain table name. The statement
	 * runs on the current context transaction's connection.
	 */
	protected void truncateTable(String tableName) throws SQLException, NodeException {
		Connection conn = getContext().getTransaction().getConnection();
		Statement st = null;
		try {
			st = conn.createStatement();
			st.executeUpdate("truncate " + tableName);
		} catch (SQLException e) {
			throw e;
		} finally {
			if (st != null)
				st.close();
		}
	}
	
	/**
	 * Sets status 2 on every page, not only on dirted ones.
	 */
	protected void markAllPagesAsPublished() throws SQLException, NodeException {
		Connection conn = getContext().getTransaction().getConnection();
		String sql = "UPDATE page set status = ?";
		PreparedStatement pSt = null;
		try {
			pSt = conn.prepareStatement(sql);
			pSt.setInt(1, 2);
			pSt.execute();
		} catch (SQLException e) {
			throw e;
		} finally {
			if (pSt != null)
				pSt.close();
		}
	}

	/**
	 * Set status for the given pages
	 * @param status new status
	 * @param pages pages
	 * @throws SQLException
	 * @throws NodeException
	 * @throws PortalCacheException
	 */
	protected void setPageStatus(int status, Page... pages) throws SQLException, NodeException, PortalCacheException {
		Transaction t = TransactionManager.getCurrentTransaction();
		// Dependency triggering is enabled only around the status changes. The commit and cache
		// clear afterwards make later reads load the new status.
		DependencyManager.initDependencyTriggering();
		SystemUser user = t.getObject(SystemUser.class, t.getUserId());

		for (Page page : pages) {
			page.setStatus(status, user);
		}
		DependencyManager.resetDependencyTriggering();
		t.commit(false);
		clearNodeObjectCache();
	}
	
	/**
	 * Assert that the response code is OK
	 * @param response response
	 * @throws Exception
	 */
	protected void assertOK(GenericResponse response) throws Exception {
		Assert.assertEquals("Check response code (message: " + response.getResponseInfo().getResponseMessage() + ")", ResponseCode.OK, response.getResponseInfo().getResponseCode());
	}
	
	/**
	 * The given pages will be dirted and published until all of them are published (at most 10 publish runs).
	 * @param context test context
	 * @param dbUtils sql utils for the node database
	 * @param pages The list of pages that need to be published
	 * @throws Exception
	 */
	public static void publishPage(ContentNodeTestContext context, SQLUtils dbUtils, Page... pages) throws Exception {
		// A null or empty argument returns at once, before any transaction is touched.
		if (ObjectTransformer.isEmpty(pages)) {
			return ;
		}
		Transaction t = TransactionManager.getCurrentTransaction();

		// The leading -1 keeps the IN list valid as ids are added. For example, pages 4 and 9 give
		// "IN (-1,4,9) AND status = 2".
		StringBuffer sql = new StringBuffer("SELECT count(*) c FROM page WHERE id IN (-1");
		SystemUser user = t.getObject(SystemUser.class, t.getUserId());
		
		DependencyManager.initDependencyTriggering();

		for (Page page : pages) {
			page.setStatus(1, user);
			sql.append(",").append(page.getId());
		}
		sql.append(") AND status = 2");
		DependencyManager.resetDependencyTriggering();
		t.commit(false);
		clearNodeObjectCache();
		// Waits for the dirt queue to be emptied before the first publish run.
		context.waitForDirtqueueWorker(dbUtils);
		int tryCount = 0;
		int pubPageNum = 0;

		// publish until all pages got published (or until max 10 tries of publishes)
		do {
			// Checked before each run, so at most 10 publish runs happen before the assertion
			// fails.
			if (tryCount >= 10) {
				Assert.fail("Not all pages were published after " + tryCount + " publish runs (successfully publishd " + pubPageNum + "/" + pages.length + " pages)");
			}

			// Sleeps one second between runs, never before the first.
			if (tryCount > 0) {
				// not first try, so sleep 1 sec
				Thread.sleep(1000);
			}

			PublishInfo publishInfo = context.publish(false);

			Assert.assertTrue("Check whether publish process succeeded", publishInfo.getReturnCode() == 0);

			ResultSet publishedPages = dbUtils.executeQuery(sql.toString());

			// count(*) always returns exactly one row, so next() is not checked.
			publishedPages.next();
			pubPageNum = publishedPages.getInt("c");
			tryCount++;
		} while (pubPageNum != pages.length);
	}
	
	/**
	 * Set up the render type for the current transaction.
	 * @param editMode edit mode (use constants from {@link RenderType})
	 * @throws Exception
	 */
	public static void setRenderType(int editMode) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		NodePreferences preferences = t.getNodeConfig().getDefaultPreferences();
		RenderType renderType = RenderType.getDefaultRenderType(preferences, editMode, t.getSessionId(), 0);
		renderType.setRenderUrlFactory(new DynamicUrlFactory(t.getSessionId()));
		// Only edit modes 8 and 9 get the add_script_includes parameter.
		if (editMode == 8 || editMode == 9) {
			renderType.setParameter("add_script_includes", true);
		}
		t.setRenderType(renderType);
	}
}
