package com.elbedor.contentnode.tests.mftagmap;

import com.elbedor.api.lib.cache.PortalCache;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.lib.etc.NodeConfig;
import com.elbedor.contentnode.events.DependencyManager;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.lib.log.ActionLogger;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.publish.CnMapPublisher;
import com.elbedor.contentnode.publish.PagePublisher;
import com.elbedor.contentnode.publish.PublishQueue;
import com.elbedor.lib.render.RenderResult;
import com.elbedor.contentnode.tests.rendering.ContentNodeTestContext;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.testutils.GenericTestUtils;
import com.elbedor.testutils.database.SQLUtils;
import com.elbedor.testutils.database.SQLUtilsFactory;
import com.elbedor.testutils.infrastructure.TestEnvironment;
import com.elbedor.testutils.sandbox.Sandbox;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Ignore;
import org.junit.Test;

/**
 * Test for mftagmap
 */
@Ignore("This test is ignored because it unspecific and old")
public class MftagmapPublishSandboxTest {

	public final static int NODE_1_ID = 2;

	public final static int NODE_1_TESTFOLDER_ID = 20;

	public final static int NODE_1_TESTPAGE_ID = 36;

	public final static int NODE_2_ID = 3;

	public final static int NODE_2_TESTFOLDER_ID = 22;

	public final static int NODE_2_TESTPAGE_ID = 37;

	public final static int NODE_2_TESTFILE_ID = 9;

	/** filename of the properties file for the content repository 1 database connection settings */
	public final static String CR1DB_PROPERTIES_FILENAME = "cr1.properties";

	/** filename of the properties file for the content repository 2 database connection settings */
	public final static String CR2DB_PROPERTIES_FILENAME = "cr2.properties";

	/** basic db properties for content repository 1 database connections */
	public static Properties cr1DBProperties;

	/** basic db properties for content repository 2 database connections */
	public static Properties cr2DBProperties;

	/** basic context properties for content node content repositories */
	public static Properties contextProperties;

	public static Properties sandboxProperties;

	/** the sandbox whose database settings are sandboxProperties */
	protected static Sandbox sandbox;

	static {
		// initialize the path
		try {
			GenericTestUtils.initConfigPathForCache();
			// fill the context properties
			// we put all of our test-data in a folder with a random name
			contextProperties = new Properties();
			// A random prefix gives each run its own directories, e.g. "/tmp/random_" plus five
			// hash characters plus "MultichannellingTest".
			String prefix = "random_" + TestEnvironment.getRandomHash(5);
			contextProperties.setProperty("config.dbfiles", "/tmp/" + prefix + "MultichannellingTest/content/dbfiles");
			contextProperties.setProperty("filepath", "/tmp/" + prefix + "MultichannellingTest");
			contextProperties.setProperty("contentnode.nodepath", "/tmp/" + prefix + "MultichannellingTest");
			contextProperties.setProperty("contentnode.db.settings.login", "node");
			contextProperties.setProperty("contentnode.feature.symlink_files", "False");
			contextProperties.setProperty("contentnode.feature.persistentscheduler", "True");
			contextProperties.setProperty("contentnode.global.config.mailhost", "mail.example");
			contextProperties.setProperty("contentnode.feature.inbox_to_email_optional", "false");
			contextProperties.setProperty("contentnode.feature.inbox_to_email", "false");
			// load the database properties for both content repositories
			cr1DBProperties = new Properties();
			try (InputStream in = MftagmapPublishSandboxTest.class.getResourceAsStream(CR1DB_PROPERTIES_FILENAME)) {
				cr1DBProperties.load(in);
			}
			cr2DBProperties = new Properties();
			try (InputStream in = MftagmapPublishSandboxTest.class.getResourceAsStream(CR2DB_PROPERTIES_FILENAME)) {
				cr2DBProperties.load(in);
			}
		} catch (IOException e) {
			// Failing inside the static initializer aborts class loading, so no test in this class
			// runs.
			Assert.fail("Error while loading db settings - properties:" + e.getCause());
		}
	}

	/**
	 * Test context
	 */
	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	/** utils for database management of content repository 1 */
	public SQLUtils cr1DBUtils;

	/** utils for database management of content repository 2 */
	public SQLUtils cr2DBUtils;

	/** test folder for publish in which content node created static files */
	public File pubDir;

	/**
	 * The static block has already loaded cr1 and cr2 properties; here their url is taken from the
	 * sandbox url by replacing the first "node_utf8", e.g. ".../node_utf8" becomes
	 * ".../contentrepository1".
	 */
	@BeforeClass
	public static void setUpOnce() throws Exception {

		// reserve and set up a sandbox
		sandbox = new Sandbox();
		sandboxProperties = sandbox.setup("qa-ref-small");

		// adapt properties of content repository databases accordingly
		cr1DBProperties.setProperty("url", sandboxProperties.getProperty("url").replaceFirst("node_utf8", "contentrepository1"));
		cr2DBProperties.setProperty("url", sandboxProperties.getProperty("url").replaceFirst("node_utf8", "contentrepository2"));
	}

	/**
	 * Initialize Test
	 * @throws Exception
	 */
	@Before
	public void setUp() throws Exception {

		// make sure the content node cache is empty
		PortalCache.getCache("elbedor-nodeobjects").clear();

		// create utils for databases
		// prepare and create databases
		cr1DBUtils = SQLUtilsFactory.getSQLUtils(cr1DBProperties);
		cr1DBUtils.connectDatabase();
		// Connecting must come first; a fresh repository schema is created for every test.
		cr1DBUtils.createCRDatabase(getClass());
		cr2DBUtils = SQLUtilsFactory.getSQLUtils(cr2DBProperties);
		cr2DBUtils.connectDatabase();
		cr2DBUtils.createCRDatabase(getClass());


		// Points the repository entries to the databases just created, so the publisher writes
		// where the assertions read.
		testContext.getDBSQLUtils().executeQueryManipulation("UPDATE contentrepository SET url = '" + cr1DBProperties.getProperty("url") + "' WHERE name = 'MFTagMapTest1'");
		testContext.getDBSQLUtils().executeQueryManipulation("UPDATE contentrepository SET url = '" + cr2DBProperties.getProperty("url") + "' WHERE name = 'MFTagMapTest2'");
		// Ids 2 and 3 are NODE_1_ID and NODE_2_ID; both nodes must publish into a contentmap.
		testContext.getDBSQLUtils().executeQueryManipulation("UPDATE node SET publish_contentmap = 1 WHERE id IN (2,3)");

	}

	/**
	 * test
	 * @throws Exception
	 */
	@Test
	public void testPublish() throws Exception {

		// The publish transaction is started before any publisher is created.
		DependencyManager.startPublishTransaction(testContext.getContext().getContentNodeFactory());
		Transaction t ;
		NodeConfig config = testContext.getContext().getNodeConfig();
		// begin first publish
		CnMapPublisher cnMapPublisher = new CnMapPublisher(config, null);
		cnMapPublisher.init(null);
		PagePublisher pagePublisher = PagePublisher.getPagePublisher(config, cnMapPublisher, testContext.getContext().getContentNodeFactory(), null, null);
		pagePublisher.initialize(1000, null);
		cnMapPublisher.initializeWorkPhases();

		// Objects are published and committed before pages, so the folder and file rows exist in
		// the repositories.
		cnMapPublisher.publishObjects(null);
		cnMapPublisher.commit();

		RenderResult renderResult = new RenderResult();

		// Publish all pages
		t = testContext.getContext().getTransaction();
		t.getObject(Page.class, NODE_1_TESTPAGE_ID, true).publish();
		t.getObject(Page.class, NODE_2_TESTPAGE_ID, true).publish();
		// Commits the page publish state so the dirted page ids below include both pages; t is
		// used again later for statements.
		t.commit(false);
		// Pages are collected per node, one call for each of the two nodes.
		publishPages(testContext.getContext(), pagePublisher, renderResult, PublishQueue.getDirtedObjectIds(Page.class, false, t.getObject(Node.class, Integer.valueOf(NODE_1_ID)), new PublishQueue.Action[0]));
		publishPages(testContext.getContext(), pagePublisher, renderResult, PublishQueue.getDirtedObjectIds(Page.class, false, t.getObject(Node.class, Integer.valueOf(NODE_2_ID)), new PublishQueue.Action[0]));

		pagePublisher.finish();
		cnMapPublisher.setLastMapUpdate();
		// 666: publish command
		ActionLogger.logCmd(666, 0, new Integer(0), new Integer(0), "Test Publish completed. {" + System.currentTimeMillis() + "}");

		// Check Content-Repositories
		testContext.getContext().getTransaction().setTimestamp(testContext.getContext().getTransaction().getTimestamp() + 1000);

		Connection testrepository1 = cr1DBUtils.getConnection();
		Connection testrepository2 = cr2DBUtils.getConnection();

		// the folder "TestFolder1" should be linked in cr1
		Assert.assertEquals("Check that test_folder_id is an object link", "10002." + NODE_1_TESTFOLDER_ID, getValueFromCR(testrepository1, "10002.20", "test_folder_id", "value_text"));

		// test_folder_id must be string(!)
		Assert.assertEquals("Check that test_folder_id is just a text", "" + NODE_2_TESTFOLDER_ID, getValueFromCR(testrepository2, "10002." + NODE_2_TESTFOLDER_ID, "test_folder_id", "value_text"));

		// test_name is mapped to cr1
		Assert.assertEquals("Check test_name of folder", "TestFolder1", getValueFromCR(testrepository1, "10002." + NODE_1_TESTFOLDER_ID, "test_name", "value_text"));

		// test_name is not mapped to cr2
		Assert.assertNull("Check test_name is not in testrepository2", getValueFromCR(testrepository2, "10002." + NODE_2_TESTFOLDER_ID, "test_name", "value_text"));

		// test_path is not mapped to cr1
		Assert.assertNull("check that no test_path is in testrepository1", getValueFromCR(testrepository1, "10002." + NODE_1_TESTFOLDER_ID, "test_path", "value_text"));

		// test_path is in cr2
		Assert.assertEquals("Check test_path is correct", "/test2folder1/", getValueFromCR(testrepository2, "10002." + NODE_2_TESTFOLDER_ID, "test_path", "value_text"));

		// check the existence of a page in cr2
		Assert.assertEquals("check optimized test_pagename", "Test2Seite1", getValueFromContentMap(testrepository2, "10007." + NODE_2_TESTPAGE_ID, "quick_test_pagename"));

		// Selecting a column that cr1's contentmap lacks makes the query throw SQLException, which
		// is the passing outcome; any returned value, even null, fails the test.
		try {
			Object val = getValueFromContentMap(testrepository1, "10007." + NODE_1_TESTPAGE_ID, "quick_test_pagename");

			Assert.fail("there must not be a quick_test_pagename column!! but got {" + val + "}");
		} catch (SQLException e) {
			// we expect this to throw an exception
		}
		// A null here means no contentmap row in cr1 for node 2's page, so each node's pages stay
		// in their own repository.
		Assert.assertNull("check page does not exist in testrepository1", getValueFromContentMap(testrepository1, "10007." + NODE_2_TESTPAGE_ID, "contentid"));

		Assert.assertNotNull("file must exist in cr2", getValueFromContentMap(testrepository2, "10008." + NODE_2_TESTFILE_ID, "contentid"));
		Assert.assertNull("file must not exist in cr1", getValueFromContentMap(testrepository1, "10008." + NODE_2_TESTFILE_ID, "contentid"));

		// create a subfolder in node 1
		Statement st2 = t.getStatement();

		// Removes a folder left by an earlier run so the '/deleteme/' insert below is the only
		// one.
		st2.execute("DELETE FROM folder where pub_dir = '/deleteme/'");
		t.closeStatement(st2);

		Statement st3 = t.getStatement();

		// The second argument 1 is Statement.RETURN_GENERATED_KEYS, without which getGeneratedKeys
		// would return no id for the new folder.
		st3.executeUpdate("INSERT INTO folder (mother, name, type_id, pub_dir, node_id) values (" + NODE_1_TESTFOLDER_ID + ", 'Folder during test', 10002, '/deleteme/', " + NODE_1_ID + ")", 1);
		ResultSet keys = st3.getGeneratedKeys();

		keys.next();

		// Yields null if the generated key cannot be read as an integer, and the contentid below
		// would then end in "null".
		Integer folderId = ObjectTransformer.getInteger(keys.getObject(1), null);

		t.closeResultSet(keys);
		t.closeStatement(st3);
		// 350: folder created
		ActionLogger.log(350, Folder.class, folderId);

		// Each publish runs with the transaction timestamp 1000 later than before, so it sees a
		// later time than the run before it.
		testContext.getContext().getTransaction().setTimestamp(testContext.getContext().getTransaction().getTimestamp() + 1000);
		// The logged creation should make this publish write the new folder into cr1 only, because
		// its node is NODE_1_ID.
		runSecondPublish(config, renderResult);

		// check the folder in first cr
		String folderContentId = "10002." + folderId;

		Assert.assertNotNull("new folder '" + folderContentId + "' should be in cr1", getValueFromContentMap(testrepository1, folderContentId, "contentid"));
		Assert.assertNull("new folder '" + folderContentId + "' should not be in cr2", getValueFromContentMap(testrepository2, folderContentId, "contentid"));

		Statement st = t.getStatement();
		// The folder is changed by plain SQL; moving it under node 2 should make the next publish
		// take it out of cr1 and put it into cr2.
		st.execute("UPDATE folder SET mother = " + NODE_2_TESTFOLDER_ID + ", node_id = " + NODE_2_ID + " WHERE id = " + folderId);
		t.closeStatement(st);
		// 387: folder moved
		ActionLogger.log(387, Folder.class, folderId);

		// The cached Folder still has its old mother and node, so the cache is cleared for the
		// publish to load the moved row.
		PortalCache.getCache("elbedor-nodeobjects").clear();
		testContext.getContext().getTransaction().setTimestamp(testContext.getContext().getTransaction().getTimestamp() + 1000);
		runSecondPublish(config, renderResult);

		Assert.assertNull("new folder should not be in cr1", getValueFromContentMap(testrepository1, folderContentId, "contentid"));
		Assert.assertNotNull("new folder should be in cr2", getValueFromContentMap(testrepository2, folderContentId, "contentid"));

		st = t.getStatement();
		// After the delete and the removal log, the publish should drop the folder from both
		// repositories.
		st.execute("DELETE FROM folder WHERE id = " + folderId);
		t.closeStatement(st);
		// 340: folder removed
		ActionLogger.log(340, Folder.class, folderId);

		testContext.getContext().getTransaction().setTimestamp(testContext.getContext().getTransaction().getTimestamp() + 1000);
		runSecondPublish(config, renderResult);

		Assert.assertNull("new folder should not be in cr1", getValueFromContentMap(testrepository1, folderContentId, "contentid"));
		Assert.assertNull("new folder should not be in cr2", getValueFromContentMap(testrepository2, folderContentId, "contentid"));
	}

	/**
	 * Run a second publish process
	 * @throws Exception
	 */
	private void runSecondPublish(NodeConfig config, RenderResult renderResult) throws Exception {

		// Every run uses a new CnMapPublisher, unlike the first publish it gets the shared
		// renderResult and publishes no pages.
		CnMapPublisher cnMapPublisher = new CnMapPublisher(config, null);

		cnMapPublisher.init(renderResult);
		cnMapPublisher.initializeWorkPhases();
		cnMapPublisher.publishObjects(null);
		cnMapPublisher.commit();
		cnMapPublisher.setLastMapUpdate();
		ActionLogger.logCmd(666, 0, new Integer(0), new Integer(0), "Test Publish completed. {" + System.currentTimeMillis() + "}");
	}

	/**
	 * Publish pages in the testrepository
	 * @param testContext
	 * @param pagePublisher
	 * @param renderResult
	 * @param publishPageIds
	 * @throws NodeException
	 */
	private void publishPages(ContentNodeTestContext testContext, PagePublisher pagePublisher, RenderResult renderResult, List<Integer> publishPageIds) throws NodeException, java.sql.SQLException {
		// An empty id list publishes nothing; each page is loaded through the factory before being
		// updated.
		Iterator<Integer> iter = publishPageIds.iterator();

		while (iter.hasNext()) {
			Integer pageId = iter.next();
			NodeObject page = testContext.getContentNodeFactory().getObject(Page.class, pageId);

			pagePublisher.update(renderResult, (Page) page, false);
		}

	}

	/**
	 * Get a value in contentmap
	 * @param conn
	 * @param contentid
	 * @param col
	 * @return
	 * @throws Exception
	 */
	private Object getValueFromContentMap(Connection conn, String contentid, String col) throws Exception {
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// Only the contentid is bound; the column name is put into the SQL as given. Null is
			// returned both for a missing row and for a null value.
			stmt = conn.prepareStatement("SELECT " + col + " from contentmap where contentid = ?");
			stmt.setString(1, contentid);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			return rs.getObject(1);
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			if (rs != null) {
				rs.close();
			}
		}
	}

	/**
	 * Get a value from a content repository
	 * @param conn
	 * @param contentid
	 * @param attributename
	 * @param valuecol
	 * @return
	 * @throws Exception
	 */
	private Object getValueFromCR(Connection conn, String contentid, String attributename, String valuecol) throws Exception {
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// As in getValueFromContentMap, null means either no attribute row or a null value in
			// valuecol.
			stmt = conn.prepareStatement("SELECT " + valuecol + " from contentattribute where contentid = ? and name = ?");
			stmt.setString(1, contentid);
			stmt.setString(2, attributename);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			return rs.getObject(1);
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			if (rs != null) {
				rs.close();
			}
		}
	}

	/**
	 * Clean up test
	 * @throws Exception
	 */
	@After
	public void tearDown() throws Exception {
		// disconnect from the databases
		if (cr1DBUtils != null) {
			// The utils may be null when setUp failed before creating them.
			cr1DBUtils.disconnectDatabase();
		}
		if (cr2DBUtils != null) {
			cr2DBUtils.disconnectDatabase();
		}
	}

	/**
	 * Free the sandbox
	 * @throws Exception
	 */
	@AfterClass
	public static void tearDownOnce() throws Exception {
		// null when setUpOnce could not reserve a sandbox
		if (sandbox != null) {
			sandbox.free();
		}
	}
}
