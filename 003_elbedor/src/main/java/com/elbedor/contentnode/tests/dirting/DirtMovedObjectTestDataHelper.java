package com.elbedor.contentnode.tests.dirting;

import com.elbedor.api.lib.cache.PortalCache;
import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.connector.PortalConnectorFactory;
import com.elbedor.contentnode.etc.ContentNodeHelper;
import com.elbedor.contentnode.events.TransactionalTriggerEvent;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.tests.rendering.ContentNodeTestContext;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.lib.etc.NodePreferences;
import com.elbedor.lib.log.ActionLogger;
import com.elbedor.sandboxmanager.api.model.SandboxException;
import com.elbedor.testutils.GenericTestUtils;
import com.elbedor.testutils.database.SQLUtils;
import com.elbedor.testutils.database.SQLUtilsFactory;
import com.elbedor.testutils.infrastructure.TestEnvironment;
import com.elbedor.testutils.sandbox.GCNSandbox;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.junit.Assert;

/**
 * Helper class for test data
 */
public class DirtMovedObjectTestDataHelper {
	public Properties contextProperties;
	public Properties sandboxProperties;

	protected GCNSandbox sandbox;
	protected SQLUtils dbUtils;
	protected ContentNodeTestContext context;

	protected File pubDir;

	/**
	 * Provide Test parameters (all possible combinations of NONE, FILESYSTEM, CONTENTREPOSITORY and BOTH for source and
	 * destination node)
	 * @return test parameters
	 */
	public static Collection<Object[]> getTestParameters() {
		// Each row is one {source, destination} pair; with four targets this yields 4 x 4 = 16
		// parameter sets, including NONE to NONE.
		Collection<Object[]> testData = new Vector<Object[]>();
		for (PublishTarget source : PublishTarget.values()) {
			for (PublishTarget destination : PublishTarget.values()) {
				testData.add(new Object[] {source, destination});
			}
		}
		return testData;
	}

	/**
	 * Prepare the sandbox
	 * @throws Exception
	 */
	public void prepareSandbox() throws Exception {
		// to be able to use ContentNodeTestContext, we must set the following properties from default test values
		GenericTestUtils.initConfigPathForCache();
		GenericTestUtils.initLog4j();

		contextProperties = new Properties();
		contextProperties.setProperty("contentnode.db.settings.url",
				"jdbc:mysql://db.example:3305/dirting_tests_autocreate?characterEncoding=UTF8");
		contextProperties.setProperty("contentnode.db.settings.login", "root");

		// The random suffix gives each run its own directories under /tmp, so concurrent or
		// repeated runs do not share published files.
		String suffix = "random_" + TestEnvironment.getRandomHash(5);
		contextProperties.setProperty("config.dbfiles", "/tmp/" + suffix + "dirtingtest/content/dbfiles");
		contextProperties.setProperty("filepath", "/tmp/" + suffix + "dirtingtest");
		contextProperties.setProperty("contentnode.nodepath", "/tmp/" + suffix + "dirtingtest");
		contextProperties.setProperty("contentnode.feature.symlink_files", "False");

		// we need to update the context properties with the GCN sandbox properties
		sandbox = new GCNSandbox();
		// The sandbox must be reserved and set up before its properties can replace the database
		// URL and login set above.
		sandbox.reserve();
		sandboxProperties = sandbox.setupGCNBare();

		sandbox.transferLocalGCNChangelog();
		sandbox.executeGCNChangelog();
		// The snapshot is taken after the changelog has run, so every later restore returns to a
		// migrated schema.
		sandbox.createGCNSnapshot();

		// This overwrites the initial URL and login, so the test context always connects to the
		// sandbox database.
		contextProperties.setProperty("contentnode.db.settings.url", sandboxProperties.getProperty("url") + "?characterEncoding=UTF8");
		contextProperties.setProperty("contentnode.db.settings.login", sandboxProperties.getProperty("username"));
		contextProperties.setProperty("gcnConfigKey", "http://" + sandbox.getHostname() + "/.Node/?do=24");
		contextProperties.setProperty("contentnode.global.config.contentrepository_driverclass", "__GTX__ARRAY__ mysql,hsql");
		contextProperties.setProperty("contentnode.global.config.contentrepository_driverclass.mysql", "com.mysql.jdbc.Driver");
		contextProperties.setProperty("contentnode.global.config.contentrepository_driverclass.hsql", "org.hsqldb.jdbcDriver");
		contextProperties.setProperty("contentnode.feature.tag_image_resizer", "false");

		// The snapshot is restored before the object cache is cleared, so no cached object
		// survives from before the restore.
		sandbox.restoreGCNSnapshot();

		// clear the elbedor-nodeobjects cache
		PortalCache.getCache("elbedor-nodeobjects").clear();

		dbUtils = SQLUtilsFactory.getSQLUtils(sandboxProperties);
		dbUtils.connectDatabase();

		// The context is built only after the sandbox database is connected and the properties are
		// final.
		context = new ContentNodeTestContext(true, contextProperties);
		ContentNodeHelper.setLanguageId(1);
		NodePreferences prefs = context.getNodeConfig().getDefaultPreferences();
		// Published files are expected under filepath/content/publish/pub, which
		// assertPageInFilesystem builds on.
		pubDir = new File(prefs.getProperty("filepath") + File.separator + "content" + File.separator + "publish" + File.separator + "pub"
				+ File.separator);
	}

	/**
	 * Reset the sandbox to snapshot (and disable publishing for all nodes)
	 * @throws Exception
	 */
	public void restoreSnapshot() throws Exception {
		sandbox.restoreGCNSnapshot();
		// After a restore, all nodes have publishing switched off and the action log is emptied,
		// so each test starts with no pending logged changes.
		dbUtils.executeQueryManipulation("UPDATE node SET disable_publish = 1, publish_fs = 0, publish_contentmap = 0");
		dbUtils.executeQueryManipulation("DELETE FROM logcmd");
	}

	/**
	 * Destroy the Sandbox
	 * @throws Exception
	 */
	public void destroySandbox() throws Exception {
		if (context != null) {
			context.clearNodeObjectCache();
		}
		if (dbUtils != null) {
			dbUtils.disconnectDatabase();
		}
		// The context cache and the DB connection are released before this check, so they are
		// closed even when no sandbox was reserved.
		if (null == sandbox) {
			throw new SandboxException("Could not free sandbox. This may be happening when the sandbox could not reserved during the setuponce.");
		}
		sandbox.restoreGCNSnapshot();
		sandbox.free();
	}

	/**
	 * tested publish targets
	 */
	public enum PublishTarget {
		/**
		 * No publish target
		 */
		NONE(false, false),

		/**
		 * Filesystem publishing
		 */
		FILESYSTEM(true, false),

		/**
		 * CR publishing
		 */
		CONTENTREPOSITORY(false, true),

		/**
		 * Filesystem and CR publishing
		 */
		BOTH(true, true);

		private boolean fs = false;
		private boolean cr = false;

		private PublishTarget(boolean fs, boolean cr) {
			this.fs = fs;
			this.cr = cr;
		}

		/**
		 * Check whether publishing to the filesystem
		 * @return true to enable filesystem,
		 *         false if no filesystem publishing is enabled
		 */
		public boolean isPublishFS() {
			return fs;
		}

		/**
		 * Check whether publishing to the CR
		 * @return true to enable CR publishing,
		 *         false if no CR publishing is enabled
		 */
		public boolean isPublishCR() {
			return cr;
		}
	}

	/**
	 * Create a node with given hostname and folder name, publishing in the desired modes
	 * @param hostname hostname of the node (used as name of the CR database, if required)
	 * @param name name of the folder and CR
	 * @param publish publish target
	 * @return created node
	 * @throws Exception
	 */
	public Node createNode(String hostname, String name, PublishTarget publish) throws Exception {
		// The hostname must be unique per node: it names the in-memory HSQL database and the
		// node's publish directory.
		Transaction t = TransactionManager.getCurrentTransaction();
		Node node = t.createObject(Node.class);
		node.setHostname(hostname);
		node.setPublishDir("/");
		node.setPublishFilesystem(publish.isPublishFS());
		node.setPublishContentmap(publish.isPublishCR());
		Folder root = t.createObject(Folder.class);
		node.setFolder(root);
		root.setName(name);
		root.setPublishDir("/");
		node.save();
		// The node is committed first so it has an ID, which createDatasource uses as the map key.
		t.commit(false);

		if (publish.isPublishCR()) {
			// create the datasource
			Map<String, String> handle = createDatasource(node);

			// create cr
			ContentRepository cr = t.createObject(ContentRepository.class);
			cr.setName(name);
			cr.setInstantPublishing(false);
			cr.save();

			// link cr to the node
			node.setPublishContentmap(true);
			node.setContentrepositoryId(cr.getId());
			node.save();
			// The CR connection settings are written with a direct SQL update after this commit,
			// pointing the CR at the same in-memory database as the datasource.
			t.commit(false);

			// set the correct properties:
			DBUtils.executeUpdate("UPDATE contentrepository SET dbtype = ?, url = ?, username = ?, password = ? WHERE id = ?",
					new Object[] {"hsql", handle.get("url"), "sa", "", cr.getId() });
		}
		// The node is reloaded so the returned object reflects the committed CR link.
		return t.getObject(Node.class, node.getId());
	}

	// Map of datasources used for node CRs
	protected Map<Integer, Datasource> datasources = new HashMap<Integer, Datasource>();

	/**
	 * Create a datasource for the given node
	 * @param node node
	 * @return handle for the datasource
	 * @throws Exception
	 */
	public Map<String, String> createDatasource(Node node) throws Exception {
		// The URL embeds the hostname, so host "src" gives "jdbc:hsqldb:mem:src".
		Map<String, String> handleProps = new HashMap<String, String>();
		handleProps.put("type", "jdbc");
		handleProps.put("driverClass", "org.hsqldb.jdbcDriver");
		handleProps.put("url", "jdbc:hsqldb:mem:" + node.getHostname());
		handleProps.put("shutDownCommand", "SHUTDOWN");

		Map<String, String> dsProps = new HashMap<String, String>();
		dsProps.put("sanitycheck2", "true");
		dsProps.put("autorepair2", "true");

		Datasource datasource = PortalConnectorFactory.createDatasource(handleProps, dsProps);
		Assert.assertNotNull("Check whether datasource was created", datasource);
		// A later datasource for the same node ID replaces the earlier one in the map.
		datasources.put(ObjectTransformer.getInteger(node.getId(), null), datasource);

		return handleProps;
	}

	/**
	 * Move the specified page into another folder, making sure that an appropriate dirt event is sent
	 * @param page page to be moved
	 * @param target target folder for the page
	 * @throws NodeException
	 */
	public void movePage(Page page, Folder target) throws NodeException {
		// The page row is changed with plain SQL, so the dirt events below must be added by hand;
		// without them nothing would be republished.
		Transaction t = TransactionManager.getCurrentTransaction();

		Folder source = page.getFolder();

		// move the page
		DBUtils.executeUpdate("UPDATE page SET folder_id = ? WHERE id = ?", new Object[] { target.getId(), page.getId() });

		// add a transactional event
		t.addTransactional(new TransactionalTriggerEvent(page, new String[] { ObjectTransformer.getString(source.getNode().getId(), null) },
				8));
		t.addTransactional(new TransactionalTriggerEvent(source, new String[] { "pages" }, 2));
		t.addTransactional(new TransactionalTriggerEvent(target, new String[] { "pages" }, 2));

		// log the change
		ActionLogger.logCmd(387, 10007, page.getId(), target.getId(), "Folder.move()");
		// Committing fires the queued events and stores the log entry together with the moved
		// folder_id.
		t.commit(false);
	}

	/**
	 * Assert that the given page exists or does not exist as HTML file on the filesystem (according to the expected flag)
	 * @param node node the page lives in
	 * @param page page to check
	 * @param expected true to assert the page has to exist, false to assert that it does not exist
	 * @throws Exception
	 */
	public void assertPageInFilesystem(Node node, Page page, boolean expected) throws Exception {
		Folder folder = page.getFolder();
		// Path is pubDir/hostname/nodePublishDir/folderPublishDir/filename; with all publish dirs
		// "/" a page "p.html" on host "src" resolves to pub/src/p.html.
		File nodeBaseDir = new File(pubDir, node.getHostname());
		File nodePubDir = new File(nodeBaseDir, node.getPublishDir());
		File folderPubDir = new File(nodePubDir, folder.getPublishDir());
		File publishedFile = new File(folderPubDir, page.getFilename());
		if (expected) {
			Assert.assertTrue("File " + publishedFile + " must exist", publishedFile.exists());
		} else {
			Assert.assertFalse("File " + publishedFile + " must not exist", publishedFile.exists());
		}
	}

	/**
	 * Assert that the given page exists or does not exist in the Contentrepository of the given node (according to the expected flag)
	 * @param node node the page lives in
	 * @param page page to check
	 * @param expected true to assert the page has to exist, false to assert that it does not exist
	 * @throws Exception
	 */
	public void assertPageInContentrepository(Node node, Page page, boolean expected) throws Exception {
		// get the datasource of the node
		Datasource datasource = datasources.get(node.getId());
		Assert.assertNotNull(node + " has no datasource", datasource);
		// The content ID is "10007." followed by the page ID, so page 42 is looked up as
		// "10007.42".
		Resolvable crPage = PortalConnectorFactory.getContentObject("10007." + page.getId(), datasource);
		if (expected) {
			Assert.assertNotNull("Page " + page + " must exist in cr of " + node, crPage);
		} else {
			Assert.assertNull("Page " + page + " must not exist in cr of " + node, crPage);
		}
	}
}
