package com.elbedor.contentnode.tests.publish.mccr;

import com.elbedor.api.lib.cache.PortalCache;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.connector.PortalConnectorFactory;
import com.elbedor.contentnode.etc.ContentNodeHelper;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.TagmapEntry;
import com.elbedor.contentnode.tests.rendering.ContentNodeTestContext;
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
import com.elbedor.testutils.sandbox.Sandbox;
import com.elbedor.sandboxmanager.api.model.SandboxException;

import java.io.File;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.junit.Assert;

public class RenderingMCUpdatedPagesTestDataHelper {

	public final static String CR_BASE_PATH = "/tmp/elbedor/CR/";

	public Properties contextProperties;

	public Properties sandboxProperties;

	protected Sandbox sandbox;

	protected SQLUtils dbUtils;

	protected SQLUtils testDbUtils;

	protected ContentNodeTestContext context;

	protected MCCRDatasource datasource;

	protected Node master;

	protected Node channel;

	protected Node subChannel;

	protected TestDatabase testDatabase;

	private static int PART_TYPE_ID = 22334;

	/**
	 * Define page creation settings, specifying whether we
	 * create a master or channel page.
	 */
	public enum PageCreationSettings {
		MASTER, CHANNEL;
	};

	public enum ObjectType {
		PAGE("page"), IMAGE("image"), FILE("file"), FOLDER("folder");

		private String shortName;

		private ObjectType(String shortName) {
			this.shortName = shortName;
		}

		public String getShortName() {
			return shortName;
		}
	}

	/**
	 * Define settings how dependency types should be setup
	 */
	public enum DependencySettings {
		TEMPLATE, PAGE_URL, FILE_URL, OVERVIEW_PAGE, OVERVIEW_FILE, OVERVIEW_IMAGE, OVERVIEW_FOLDER, PAGE_TAG, TEMPLATE_TAG;
	}

	/**
	 * Define settings how dependency objects should be localized
	 */
	public enum DependencyLocalizationSettings {
		CHANNEL, SUBCHANNEL, BOTH;
	}

	/**
	 * Get a list of all test parameter combinations that are used for all tests in the test data helper.
	 * This can be used by the test jobs for their own jUnit parameter list.
	 *
	 * @return list of test parameter combinations
	 */
	static Collection<Object[]> getTestParameters() {
		// Cross product of all settings: 2 creation × 9 dependency × 3 localization × 2 update
		// flags gives 108 arrays. Each array is ordered {PageCreationSettings, DependencySettings,
		// DependencyLocalizationSettings, Boolean}.
		Collection<Object[]> testData = new Vector<Object[]>();
		for (PageCreationSettings creationSetting : PageCreationSettings.values()) {
			for (DependencySettings dependency : DependencySettings.values()) {
				for (DependencyLocalizationSettings localizationSetting : DependencyLocalizationSettings.values()) {
					for (Boolean updateInMaster : new Boolean[] { false, true }) {
						testData.add(new Object[] { creationSetting, dependency, localizationSetting, updateInMaster });
					}
				}
			}
		}
		return testData;
	}

	/**
	 * Prepare the sandbox for running the jobs.
	 * This must be called by your junit test job in its `@BeforeClass` method
	 *
	 * @throws Exception
	 */
	public void prepareSandbox() throws Exception {

		// initialize the config path for the cache and the logging
		GenericTestUtils.initConfigPathForCache();
		GenericTestUtils.initLog4j();

		// start with a fresh set of database settings
		contextProperties = new Properties();

		// A random prefix per run keeps the file paths of separate runs apart. It is joined to the
		// class name without a separator.
		String prefix = "random_" + TestEnvironment.getRandomHash(5);
		contextProperties.setProperty("config.dbfiles", "/tmp/" + prefix + "RenderingMCUpdatedPagesTestDataHelper/content/dbfiles");
		contextProperties.setProperty("filepath", "/tmp/" + prefix + "RenderingMCUpdatedPagesTestDataHelper");
		contextProperties.setProperty("contentnode.nodepath", "/tmp/" + prefix + "RenderingMCUpdatedPagesTestDataHelper");

		// set the default db settings
		contextProperties.put("contentnode.db.settings.url", "jdbc:mysql://dbhost.example:35059/multichannelling_tests_autocreate?characterEncoding=UTF8");
		contextProperties.put("contentnode.db.settings.login", "node");
		contextProperties.put("contentnode.maxfilesize", "1048576");
		contextProperties.put("contentnode.feature.symlink_files", "False");
		contextProperties.put("contentnode.feature.persistentscheduler", "True");
		contextProperties.put("contentnode.global.config.mailhost", "mail.example");
		contextProperties.put("contentnode.feature.inbox_to_email_optional", "false");
		contextProperties.put("contentnode.feature.inbox_to_email", "false");
		contextProperties.put("contentnode.feature.multichannelling", "true");

		// reserve a sandbox
		sandbox = new Sandbox();

		// setup the sandbox
		sandboxProperties = sandbox.setup("qa-ref-small", false, true);

		// overwrite the GCN DB settings
		contextProperties.setProperty("contentnode.db.settings.url", sandboxProperties.getProperty("url") + "?characterEncoding=UTF8");
		contextProperties.setProperty("contentnode.db.settings.login", sandboxProperties.getProperty("username"));

		contextProperties.setProperty("gcnConfigKey", "http://" + sandbox.getHostname() + "/.Node/?do=24");

		contextProperties.setProperty("contentnode.global.config.contentrepository_driverclass", "__GTX__ARRAY__ mysql,hsql");
		contextProperties.setProperty("contentnode.global.config.contentrepository_driverclass.mysql", "com.mysql.jdbc.Driver");
		contextProperties.setProperty("contentnode.global.config.contentrepository_driverclass.hsql", "org.hsqldb.jdbcDriver");

		// restore the db from a snapshot
		sandbox.restoreGCNSnapshot();

		// clear the whole cache
		PortalCache.getCache("elbedor-nodeobjects").clear();

		// connect to the database
		dbUtils = SQLUtilsFactory.getSQLUtils(sandboxProperties);
		dbUtils.connectDatabase();

		// reset all command log entries
		dbUtils.executeQueryManipulation("DELETE FROM logcmd");

		// get a new instance of the ContentNodeTestContext
		context = new ContentNodeTestContext(true, contextProperties);

		ContentNodeHelper.setLanguageId(1);

		// The context and language id must be set before the db files are created.
		context.createRealDBFiles(dbUtils, sandbox);
	}

	/**
	 * Destroy the sandbox after finishing the jobs.
	 * This must be called by your junit test job in its "@AfterClass" method
	 *
	 * @throws Exception
	 */
	public void destroySandbox() throws Exception {
		// clear the node object cache
		if (context != null) {
			context.clearNodeObjectCache();
		}

		// release the sandbox
		if (dbUtils != null) {
			dbUtils.disconnectDatabase();
		}
		// This check runs after the cache is cleared and the connection is closed, so those steps
		// still happen when no sandbox was reserved.
		if (sandbox == null) {
			throw new SandboxException(
					"Could not free sandbox. This may be happening when the sandbox could not reserved during the setuponce.");
		}
		// The snapshot is restored before freeing, so the sandbox is handed back in its initial
		// state.
		sandbox.restoreGCNSnapshot();
		sandbox.free();
	}

	/**
	 * Requires prepareSandbox() to have run first, because sandbox, context and dbUtils are used
	 * here. Each call creates a new, randomly named MySQL database, which destroyTestData()
	 * removes again.
	 */
	public void setUpTestData(boolean runPublishProcess, boolean instantPublishing) throws Exception {
		// create the test database
		testDatabase = TestDatabaseRepository.getMySQLNewStableDatabase();
		testDbUtils = SQLUtilsFactory.getSQLUtils(testDatabase);
		testDbUtils.connectDatabase();
		// The random name must be set before createDatabase() and selectDatabase(), which both use
		// it.
		testDatabase.setRandomDatabasename(this.getClass().getSimpleName());

		testDbUtils.createDatabase();
		testDbUtils.selectDatabase(testDatabase.getDBName());

		// restore the GCN database from snapshot
		sandbox.restoreGCNSnapshot();
		context.clearNodeObjectCache();

		// reset all command log entries
		dbUtils.executeQueryManipulation("DELETE FROM logcmd");

		// disable publishing and set marker values again for blocking the publisher during setup
		dbUtils.executeQueryManipulation("UPDATE node SET disable_publish = 1, publish_fs = 0, publish_contentmap = 0");

		// check if the required object types have been created for nodes
		String selectSql = "SELECT * FROM type WHERE id = " + PART_TYPE_ID;
		ResultSet res = dbUtils.executeQuery(selectSql);
		if (!res.next()) {
			StringBuilder sql = new StringBuilder("INSERT INTO type (id, name, description, auto, javaclass) VALUES (");
			sql.append(PART_TYPE_ID).append(", 'RenderingCounter', '', 0, '").append(RenderingCounterPartType.class.getName());
			sql.append("')");
			dbUtils.executeQueryInsert(sql.toString());
		}
		res.close();

		// create the initial folder structure with master/channel created
		master = createNode("masterNode", "masterNode", instantPublishing);
		channel = createChannel(master, "channelNode", "channelNode", instantPublishing);
		subChannel = createChannel(channel, "subChannelNode", "subChannelNode", instantPublishing);

		if (runPublishProcess) {
			runPublishProcess();
		}

	}

	/**
	 * Destroy the test database
	 * This must be called by your junit test job in its "@AfterClass" or "@After" method
	 *
	 * @throws Exception
	 */
	public void destroyTestData() throws Exception {
		// clean up: remove the test database again
		if (testDbUtils != null) {
			// Connects before removing the database and disconnects afterwards, regardless of the
			// current connection state.
			testDbUtils.connectDatabase();
			testDbUtils.removeDatabase();
			testDbUtils.disconnectDatabase();
		}

		// Releases the datasources created through the factory in createDatasource().
		PortalConnectorFactory.destroy();
	}

	public void runPublishProcess() throws Exception {
		// create a new transaction to use the publisher in the same transaction all
		// the other methods use
		context.startTransaction();

		// run the initial publish process
		Assert.assertEquals("Check publish status", 0L, context.publish(false).getReturnCode());
	}

	/**
	 * Helper Method to create the MCCR Datasource in the temporary test database
	 *
	 * @return handle properties used to create the datasource instance
	 * @throws Exception
	 */
	private Map<String, String> createDatasource() throws Exception {
		Map<String, String>  handleProperties = testDatabase.getSettingsMap();
		handleProperties.put("type", "jdbc");

		// create the datasource instance for the newly created CR
		Map<String, String>  dsProperties = new HashMap<String, String> (handleProperties);
		dsProperties.put("autorepair2", "true");
		dsProperties.put("sanitycheck2", "true");
		dsProperties.put("multichannelling", "true");
		dsProperties.put("attribute.path", getBasePath());
		// Overwrites the datasource field, so only the most recently created datasource is kept.
		datasource = (MCCRDatasource) PortalConnectorFactory.createMultichannellingDatasource(handleProperties, dsProperties);
		Assert.assertNotNull("Check whether datasource was created", datasource);
		return dsProperties;
	}

	public Node createNode(String hostName, String name, boolean instantPublishing) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node node = t.createObject(Node.class);
		node.setHostname(hostName);
		node.setPublishDir("/");
		node.setPublishFilesystem(true);
		Folder rootFolder = t.createObject(Folder.class);
		node.setFolder(rootFolder);
		rootFolder.setName(name);
		rootFolder.setPublishDir("/");

		node.save(); // save, so we get an id here, which we can use to map objectattributes
		t.commit(false);

		// create the tagmap entries for the contentrepository
		TagmapEntry contentEntry = t.createObject(TagmapEntry.class);
		contentEntry.setMapname("content");
		// Numbers passed to setObject() and setAttributeTypeId() are used as given.
		// assertPageRenderedContent() builds content ids with the same 10007 prefix, so the two
		// must stay in sync.
		contentEntry.setObject(10007);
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

		// The datasource is created before the content repository, so the base path directory
		// already exists when it is set on the repository.
		Map<String, String>  handleProperties = createDatasource();

		// create the ContentRepository instance
		ContentRepository cr = t.createObject(ContentRepository.class);
		cr.setName(name);
		cr.setInstantPublishing(instantPublishing);
		cr.setMultichannelling(true);
		cr.setBasepath(getBasePath());
		List<TagmapEntry> entries = cr.getEntries();
		// Entries are added to the repository's list before save(), so they are persisted together
		// with it.
		entries.add(contentEntry);
		entries.add(binaryContentEntry);
		entries.add(pageNameEntry);
		entries.add(fileNameEntry);
		entries.add(folderNameEntry);
		cr.save();

		// now that all tagmap enties have been created
		// update the node that is linking to the cr and save it
		node.setPublishContentmap(true);
		node.setContentrepositoryId(cr.getId());
		node.save();
		t.commit(false);

		// set the connection settings of the contentrepository to the test database
		DBUtils.executeUpdate("UPDATE contentrepository SET dbtype = ?, url = ?, username = ?, password = ? WHERE id = ?",
				new Object[] {"mysql", handleProperties.get("url"), handleProperties.get("username"), handleProperties.get("passwd"),
				cr.getId()});

		// Returns the node as loaded by the transaction after commit, not the edited instance.
		return t.getObject(Node.class, node.getId());
	}




	/**
	 * Create a channel for the given master node. The returned node is saved.
	 *
	 * @throws Exception
	 */
	public Node createChannel(Node master, String hostName, String name, boolean instantPublishing) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node node = t.createObject(Node.class);
		node.setHostname(hostName);
		node.setPublishDir("/");
		node.setPublishFilesystem(true);
		node.setPublishContentmap(true);

		Folder rootFolder = t.createObject(Folder.class);
		node.setFolder(rootFolder);
		rootFolder.setName(name);
		rootFolder.setPublishDir("/");
		Folder masterRootFolder = master.getFolder();
		// The channel relation is expressed by making the master's root folder the channel master
		// of the new root folder.
		rootFolder.setChannelMaster(masterRootFolder);

		node.save();
		t.commit(false);

		return t.getObject(Node.class, node.getId());
	}

	/**
	 * Assert that the rendered content attribute of the page is correct (different for test cases and so on)
	 * @param page page for which the rendered content has to be asserted
	 * @param channel channel for which the rendered content has to be asserted
	 * @param expectedContent expected content
	 * @throws Exception
	 */
	public void assertPageRenderedContent(Page page, Node channel, String expectedContent) throws Exception {
		// Selects the channel whose view the datasource resolves. An id that cannot be converted
		// becomes 0.
		datasource.setChannel(ObjectTransformer.getInt(channel.getId(), 0));

		// The content id is the object type prefix plus the page id, for example "10007.42" for
		// page 42.
		Resolvable resolvable = PortalConnectorFactory.getContentObject("10007." + page.getId(), datasource);
		// A missing attribute yields null and fails the assertion below.
		String resolvableAttr = ObjectTransformer.getString(resolvable.get("content"), null);
		Assert.assertNotNull("Attribute content of master object should not be null.", resolvableAttr);
		Assert.assertEquals("Rendering content is not as expected", expectedContent, resolvableAttr);
	}

	/**
	 * Get the base path for the content repository
	 * @return base path, which is created if it does not exist
	 */
	public String getBasePath() {
		// ensure that the base path exists
		File diskBaseDir = new File(CR_BASE_PATH);
		// Only a missing path is created, and a failed mkdirs() fails the test. An existing entry
		// is returned as is.
		if (!diskBaseDir.exists()) {
			Assert.assertTrue("Could not create directories for CR base directory", diskBaseDir.mkdirs());
		}
		return CR_BASE_PATH;
	}

	public Node getSubChannel() {
		return subChannel;
	}

	public Node getChannel() {
		return channel;
	}

	public Node getMaster() {
		return master;
	}

}
