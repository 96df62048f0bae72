package com.elbedor.contentnode.tests.publish.mccr;

import com.elbedor.api.lib.cache.PortalCache;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.connector.PortalConnectorFactory;
import com.elbedor.contentnode.etc.ContentNodeHelper;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.TagmapEntry;
import com.elbedor.contentnode.tests.rendering.ContentNodeTestContext;
import com.elbedor.contentnode.tests.sandbox.AbstractGCNDBSandboxTest;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.lib.datasource.mccr.MCCRDatasource;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.testutils.GenericTestUtils;
import com.elbedor.testutils.database.SQLUtils;
import com.elbedor.testutils.database.SQLUtilsFactory;
import com.elbedor.testutils.database.TestDatabase;
import com.elbedor.testutils.database.pool.TestDatabaseRepository;
import com.elbedor.testutils.infrastructure.TestEnvironment;
import com.elbedor.testutils.sandbox.GCNSandbox;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.junit.Assert;

/**
 * Holds the sandbox, the content repository database, the master and channel nodes and one shared
 * MCCR datasource. The assertion methods pick which node to view by setting the channel on that
 * datasource.
 */
public class DirectObjectDirtingTestDataHelper {

	/**
	 * Settings for the "working node"
	 */
	public static enum WorkingNodeSettings {
		MASTER, CHANNEL
	}

	/**
	 * Provide test parameters (one call for each {@link WorkingNodeSettings}).
	 * @return test parameters
	 */
	static Collection<Object[]> getTestParameters() {
		// One Object[] per enum value, in declaration order, so a parameterized run gets two
		// cases: MASTER and CHANNEL.
		Collection<Object[]> testData = new Vector<Object[]>();
		for (WorkingNodeSettings workingNodeSettings : WorkingNodeSettings.values()) {
			testData.add(new Object[] {workingNodeSettings});
		}
		return testData;
	}

	/**
	 * Base path where the content repository will be created.
	 */
	public static final String CR_BASE_PATH = "/tmp/elbedor/CR/";

	// sandbox / context data
	public Properties contextProperties;

	public Properties sandboxProperties;

	protected GCNSandbox sandbox;

	protected SQLUtils dbUtils;

	protected SQLUtils testDbUtils;

	protected ContentNodeTestContext context;

	protected MCCRDatasource datasource;

	// test data
	protected Node master;

	protected Node channel;

	protected TestDatabase testDatabase;

	/**
	 * Creates the basic sandbox data
	 * @throws Exception
	 */
	public void prepareSandbox() throws Exception {
		GenericTestUtils.initConfigPathForCache();
		GenericTestUtils.initLog4j();
		contextProperties = new Properties();

		// prepare content directory
		String prefix = "random_" + TestEnvironment.getRandomHash(5);
		// The random prefix keeps the paths of separate runs apart, e.g. "/tmp/random_" + 5-char
		// hash + "DirectObjectDirtingTestDataHelper/content/dbfiles".
		contextProperties.setProperty("config.dbfiles", "/tmp/" + prefix + "DirectObjectDirtingTestDataHelper/content/dbfiles");
		contextProperties.setProperty("filepath", "/tmp/" + prefix + "DirectObjectDirtingTestDataHelper");
		contextProperties.setProperty("contentnode.nodepath", "/tmp/" + prefix + "DirectObjectDirtingTestDataHelper");

		/* Add database configuration */
		contextProperties.put("contentnode.db.settings.url", "jdbc:mysql://db-host.example:35059/multichannelling_tests_autocreate?characterEncoding=UTF8");
		contextProperties.put("contentnode.db.settings.login", "node");
		contextProperties.put("contentnode.maxfilesize", "1048576");
		contextProperties.put("contentnode.feature.symlink_files", "False");
		contextProperties.put("contentnode.feature.persistentscheduler", "True");
		contextProperties.put("contentnode.global.config.mailhost", "mail.example");
		contextProperties.put("contentnode.feature.inbox_to_email_optional", "false");
		contextProperties.put("contentnode.feature.inbox_to_email", "false");
		contextProperties.put("contentnode.feature.multichannelling", "true");

		// The sandbox must be reserved before setupGCNBare, and its properties are needed below to
		// rewrite the connection settings.
		sandbox = new GCNSandbox();
		sandbox.reserve();

		sandboxProperties = sandbox.setupGCNBare();

		sandbox.transferLocalGCNChangelog();
		sandbox.executeGCNChangelog();

		// The snapshot is taken after the changelog has run, so every later restoreGCNSnapshot
		// returns to this migrated state.
		sandbox.createGCNSnapshot(false, false, false);

		/* Rewrite the url to use UTF8 encoding */
		contextProperties.setProperty("contentnode.db.settings.url", sandboxProperties.getProperty("url") + "?characterEncoding=UTF8");
		// Both the url and the login are replaced here with the sandbox's own connection, so the
		// values put earlier do not reach the context.
		contextProperties.setProperty("contentnode.db.settings.login", sandboxProperties.getProperty("username"));

		// Use the default gcn config
		String file = AbstractGCNDBSandboxTest.class.getResource("default_gcn_config.properties").toExternalForm();
		contextProperties.setProperty("gcnConfigKey", file);

		// The two following keys supply one driver class for each name listed here, mysql and
		// hsql.
		contextProperties.setProperty("contentnode.global.config.contentrepository_driverclass", "__GTX__ARRAY__ mysql,hsql");
		contextProperties.setProperty("contentnode.global.config.contentrepository_driverclass.mysql", "com.mysql.jdbc.Driver");
		contextProperties.setProperty("contentnode.global.config.contentrepository_driverclass.hsql", "org.hsqldb.jdbcDriver");

		// reset snapshot
		sandbox.restoreGCNSnapshot();

		// clear the cache
		PortalCache.getCache("elbedor-nodeobjects").clear();

		// db utils to retrieve results
		dbUtils = SQLUtilsFactory.getSQLUtils(sandboxProperties);
		// The connection must be open before the DELETE below and before createRealDBFiles uses
		// dbUtils.
		dbUtils.connectDatabase();

		dbUtils.executeQueryManipulation("DELETE FROM logcmd");

		// Created only after all context properties are final.
		context = new ContentNodeTestContext(true, contextProperties);
		ContentNodeHelper.setLanguageId(1);

		context.createRealDBFiles(dbUtils, sandbox);

	}

	/**
	 * Destroy the sandbox.
	 * @throws Exception
	 */
	public void destroySandbox() throws Exception {
		// The null checks let cleanup run after a partly failed prepareSandbox.
		if (context != null) {
			context.clearNodeObjectCache();
		}
		if (dbUtils != null) {
			dbUtils.disconnectDatabase();
		}

		// reset cmss snapshot
		sandbox.restoreGCNSnapshot();

		sandbox.free();
	}

	/**
	 * Create the test data.
	 * @param runPublishProcess not used
	 * @param instantPublishing whether instant publishing is desired
	 * @throws Exception
	 */
	public void setUpTestData(boolean runPublishProcess, boolean instantPublishing) throws Exception {
		// create db for content repository
		testDatabase = TestDatabaseRepository.getMySQLNewStableDatabase();
		// The database name is randomized before createDatabase, and selectDatabase must follow
		// creation.
		testDbUtils = SQLUtilsFactory.getSQLUtils(testDatabase);
		testDbUtils.connectDatabase();

		testDatabase.setRandomDatabasename(this.getClass().getSimpleName());
		testDbUtils.createDatabase();
		testDbUtils.selectDatabase(testDatabase.getDBName());

		// reset snapshot
		sandbox.restoreGCNSnapshot();

		// The snapshot restore above resets the data, so logcmd is emptied again afterwards.
		dbUtils.executeQueryManipulation("DELETE FROM logcmd");

		// create nodes (with datasources and content repositories)
		master = createNode("masterNode", "masterNode", instantPublishing, false);
		// The master must exist first, because the channel's root folder is linked to the master's
		// root folder.
		channel = createChannel(master, "channelNode", "channelNode", instantPublishing, false);
	}

	/**
	 * Destroy the test data.
	 * @throws Exception
	 */
	public void destroyTestData() throws Exception {
		if (testDbUtils != null) {
			// Reconnects because the connection may have been closed since setUpTestData.
			testDbUtils.connectDatabase();
			testDbUtils.removeDatabase();
			testDbUtils.disconnectDatabase();
		}

		// Releases the datasources registered through PortalConnectorFactory in createDatasource.
		PortalConnectorFactory.destroy();
	}

	/**
	 * Run the publishprocess (for one master and one channel)
	 * @throws Exception
	 */
	public void runPublishProcess() throws Exception {
		// start the publish process
		context.startTransaction();
		// A transaction is started first; a return code of 0 counts as a successful publish run.
		Assert.assertEquals("Check publish status", 0L, context.publish(false).getReturnCode());
	}

	/**
	 * Create an mccr datasource (according to the db-credentials) and register it using the {@link PortalConnectorFactory}.
	 * @return datasource properties
	 * @throws Exception
	 */
	private Map<String, String> createDatasource() throws Exception {
		// These handle properties also feed the raw SQL update in createNode, so the key names
		// "url", "username" and "passwd" must stay as they are.
		Map<String, String> handleProperties = testDatabase.getSettingsMap();
		handleProperties.put("type", "jdbc");

		// create the datasource
		Map<String, String> dsProperties = new HashMap<String, String>(handleProperties);
		dsProperties.put("autorepair2", "true");
		dsProperties.put("sanitycheck2", "true");
		dsProperties.put("multichannelling", "true");
		// Uses the same directory as the content repository's basepath, so the filesystem
		// attributes written on publish are found by the datasource.
		dsProperties.put("attribute.path", getBasePath());

		// Overwrites the field on every createNode call; only the master creates one, and the
		// channel is read through it.
		datasource = (MCCRDatasource)PortalConnectorFactory.createMultichannellingDatasource(handleProperties, dsProperties);
		Assert.assertNotNull("Check whether datasource was created", datasource);

		return dsProperties;
	}

	/**
	 * Create a (master) node with a contentrepository
	 * @param hostName
	 * @param name
	 * @param instantPublishing whether the contentrepository should support instant publishing
	 * @param publishDisabled whether publish is disabled for the node
	 * @return node
	 * @throws Exception
	 */
	public Node createNode(String hostName, String name, boolean instantPublishing, boolean publishDisabled) throws Exception {
		// The caller must already have an open current transaction.
		Transaction t = TransactionManager.getCurrentTransaction();

		// create the node
		Node node = t.createObject(Node.class);
		node.setHostname(hostName);
		node.setPublishDir("/");
		node.setPublishFilesystem(true);
		node.setPublishDisabled(publishDisabled);

		// create the root node (as specified by the API)
		Folder rootFolder = t.createObject(Folder.class);
		node.setFolder(rootFolder);

		rootFolder.setName(name);
		rootFolder.setPublishDir("/");
		node.save();

		// Commits the node and root folder before the content repository is built, so the node has
		// an id.
		t.commit(false);

		// create tagmap entries (object types: 10007 page, 10008 file, 10002 folder)
		TagmapEntry contentEntry = t.createObject(TagmapEntry.class);
		contentEntry.setMapname("content");
		contentEntry.setObject(10007);
		// Content and binary content are stored on the filesystem below the basepath, not in the
		// database.
		contentEntry.setFilesystem(true);
		contentEntry.setAttributeTypeId(5);

		TagmapEntry binaryContentEntry = t.createObject(TagmapEntry.class);
		binaryContentEntry.setMapname("binarycontent");
		binaryContentEntry.setObject(10008);
		binaryContentEntry.setFilesystem(true);
		binaryContentEntry.setAttributeTypeId(6);

		TagmapEntry pageNameEntry = t.createObject(TagmapEntry.class);
		pageNameEntry.setMapname("name");
		pageNameEntry.setTagname("page.name");
		pageNameEntry.setObject(10007);
		// Name attributes are marked optimized for all three object types.
		pageNameEntry.setOptimized(true);
		pageNameEntry.setAttributeTypeId(1);

		TagmapEntry fileNameEntry = t.createObject(TagmapEntry.class);
		fileNameEntry.setMapname("name");
		fileNameEntry.setTagname("file.name");
		fileNameEntry.setObject(10008);
		fileNameEntry.setOptimized(true);
		fileNameEntry.setAttributeTypeId(1);

		TagmapEntry folderNameEntry = t.createObject(TagmapEntry.class);
		folderNameEntry.setMapname("name");
		folderNameEntry.setTagname("folder.name");
		folderNameEntry.setObject(10002);
		folderNameEntry.setOptimized(true);
		folderNameEntry.setAttributeTypeId(1);

		// Created before the content repository so that its connection data can be copied into the
		// contentrepository row.
		Map<String, String> handleProperties = createDatasource();

		// create and configure the cr
		ContentRepository cr = t.createObject(ContentRepository.class);
		cr.setName(name);
		cr.setInstantPublishing(instantPublishing);
		cr.setMultichannelling(true);
		cr.setBasepath(getBasePath());

		List<TagmapEntry> entries = cr.getEntries();
		entries.add(contentEntry);
		entries.add(binaryContentEntry);
		entries.add(pageNameEntry);
		entries.add(fileNameEntry);
		entries.add(folderNameEntry);
		cr.save();

		/* Assign the content repository to the node and save it */
		node.setPublishContentmap(true);
		// cr.getId() is valid here because cr.save() has run.
		node.setContentrepositoryId(cr.getId());
		node.save();

		t.commit(false);

		// configure the content repository
		DBUtils.executeUpdate("UPDATE contentrepository SET dbtype = ?, url = ?, username = ?, password = ? WHERE id = ?",
				new Object[] {"mysql", handleProperties.get("url"), handleProperties.get("username"), handleProperties.get("passwd"), cr.getId()});

		// The connection data is written with raw SQL after the commit, then the node is loaded
		// again by id.
		return t.getObject(Node.class, node.getId());
	}

	/**
	 * Create a channel of the given master
	 * @param master master node
	 * @param hostName
	 * @param name
	 * @param instantPublishing not used
	 * @param publishDisabled whether publish is disabled for the node
	 * @return channel node
	 * @throws Exception
	 */
	public Node createChannel(Node master, String hostName, String name, boolean instantPublishing, boolean publishDisabled) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// create the channel
		Node node = t.createObject(Node.class);
		node.setHostname(hostName);
		node.setPublishDir("/");
		node.setPublishFilesystem(true);
		// The channel gets no content repository of its own; it publishes into the master's
		// through the shared datasource.
		node.setPublishContentmap(true);
		node.setPublishDisabled(publishDisabled);

		// create the root node (as specified by the API)
		Folder rootFolder = t.createObject(Folder.class);
		node.setFolder(rootFolder);

		rootFolder.setName(name);
		rootFolder.setPublishDir("/");

		// make the root folder a channel of the master's root folder
		Folder masterRootFolder = master.getFolder();
		// This link is what makes the new node a channel of the master.
		rootFolder.setChannelMaster(masterRootFolder);

		node.save();
		t.commit(false);

		return t.getObject(Node.class, node.getId());
	}

	/**
	 * Assert whether the given file should exist in the contentrepository
	 * @param node node from where to obtain the right contentrepository datasource
	 * @param file file to check
	 * @param expected expected whether the file should exist (true) or not (false)
	 * @throws Exception
	 */
	public void assertFileInContentrepository(Node node, File file, boolean expected) throws Exception {
		Assert.assertNotNull(node + " has no datasource", datasource);
		// Selects the node's view in the shared datasource; a node id that cannot be converted
		// becomes channel 0.
		datasource.setChannel(ObjectTransformer.getInt(node.getId(), 0));

		// Content ids have the form "<object type>.<id>", e.g. "10008.42" for file 42.
		Resolvable crFile = PortalConnectorFactory.getContentObject(
				"10008." + file.getId(), datasource);

		if (expected) {
			Assert.assertNotNull("File " + file + " must exist in cr of " + node, crFile);
		} else {
			Assert.assertNull("File " + file + " must not exist in cr of " + node, crFile);
		}
	}

	/**
	 * Assert whether the given page should exist in the contentrepository
	 * @param node node from where to obtain the right contentrepository datasource
	 * @param page page to check
	 * @param expected expected whether the page should exist (true) or not (false)
	 * @return the page (if it exists)
	 * @throws Exception
	 */
	public Resolvable assertPageInContentrepository(Node node, Page page, boolean expected) throws Exception {
		datasource.setChannel(ObjectTransformer.getInt(node.getId(), 0));
		Assert.assertNotNull(node + " has no datasource", datasource);

		Resolvable crPage = PortalConnectorFactory.getContentObject(
				"10007." + page.getId(), datasource);
		if (expected) {
			Assert.assertNotNull("Page " + page + " must exist in cr of " + node, crPage);
		} else {
			Assert.assertNull("Page " + page + " must not exist in cr of " + node, crPage);
		}

		return crPage;
	}

	/**
	 * Assert whether the given folder should exist in the contentrepository
	 * @param node node from where to obtain the right contentrepository datasource
	 * @param folder folder to check
	 * @param expected expected whether the folder should exist (true) or not (false)
	 * @throws Exception
	 */
	public void assertFolderInContentrepository(Node node, Folder folder, boolean expected) throws Exception {
		Assert.assertNotNull(node + " has no datasource", datasource);
		datasource.setChannel(ObjectTransformer.getInt(node.getId(), 0));

		Resolvable crFolder = PortalConnectorFactory.getContentObject(
				"10002." + folder.getId(), datasource);

		if (expected) {
			Assert.assertNotNull("Folder " + folder + " must exist in cr of " + node, crFolder);
		} else {
			Assert.assertNull("Folder " + folder + " must not exist in cr of " + node, crFolder);
		}
	}

	/**
	 * Assert whether the page in the contentrepository contains the expected content
	 * @param node node from where to obtain the right contentrepository datasource
	 * @param page page to check
	 * @param expectedContent expected content
	 * @throws Exception
	 */
	public void assertPageContentInCR(Node node, Page page, String expectedContent) throws Exception {
		datasource.setChannel(ObjectTransformer.getInt(node.getId(), 0));
		Assert.assertNotNull(node + " has no datasource", datasource);
		Resolvable crPage = PortalConnectorFactory.getContentObject("10007." + page.getId(),
				datasource);
		Assert.assertEquals("Page content is not as expected.", expectedContent, crPage.get("content"));
	}

	/**
	 * Assert whether the file in the contentrepository contains the expected binary content
	 * @param node node from where to obtain the right contentrepository datasource
	 * @param file file to check
	 * @param expectedContent expected binary content
	 * @throws Exception
	 */
	public void assertFileBinaryContentInCR(Node node, File file, byte[] expectedContent) throws Exception {
		datasource.setChannel(ObjectTransformer.getInt(node.getId(), 0));
		Assert.assertNotNull(node + " has no datasource", datasource);
		Resolvable crPage = PortalConnectorFactory.getContentObject("10008." + file.getId(),
				datasource);
		Assert.assertTrue("File binarycontent is not as expected.",
				Arrays.equals(expectedContent, ObjectTransformer.getBinary(crPage.get("binarycontent"), null)));
	}

	/**
	 * Creates and returns the base path (create directories if necessary)
	 * @return base path
	 */
	public String getBasePath() {
		// need to create the contentrepository + handler basepath
		java.io.File diskBaseDir = new java.io.File(CR_BASE_PATH);
		// CR_BASE_PATH is fixed and shared across runs, unlike the randomized paths; it is created
		// only when missing, and the test fails if mkdirs cannot create it.
		if (!diskBaseDir.exists()) {
			Assert.assertTrue("Could not create directories for CR base directory", diskBaseDir.mkdirs());
		}

		return CR_BASE_PATH;
	}

	/**
	 * @return channel node
	 */
	public Node getChannel() {
		return channel;
	}

	/**
	 * @return master node
	 */
	public Node getMaster() {
		return master;
	}
}
