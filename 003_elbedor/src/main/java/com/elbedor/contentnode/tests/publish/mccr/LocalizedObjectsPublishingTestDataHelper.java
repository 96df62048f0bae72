/*
 * Builds a throwaway multichannelling setup for publish tests and checks what lands in its content
 * repository. prepareSandbox reserves a sandbox database, runs the changelog, snapshots it and
 * builds the test context on it. setUpTestData then creates a separate MySQL database for the
 * content repository, opens a transaction for a permitted user, creates a master node wired to
 * that repository and a channel whose root folder inherits the master's, and publishes. The
 * create, localize and unlocalize helpers act on the transaction current at call time, and the
 * assert helpers read objects back through one shared datasource by switching its channel. That
 * datasource is only set inside createNode, so no assert helper works before setUpTestData.
 */
package com.elbedor.contentnode.tests.publish.mccr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elbedor.api.lib.cache.PortalCache;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.connector.PortalConnectorFactory;
import com.elbedor.contentnode.etc.ContentNodeHelper;
import com.elbedor.contentnode.factory.url.StaticUrlFactory;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.TagmapEntry;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.rest.resource.impl.FileResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.FolderResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.ImageResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.PageResourceImpl;
import com.elbedor.contentnode.rest.model.request.UnlocalizeRequest;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.tests.rendering.ContentNodeTestContext;
import com.elbedor.contentnode.tests.sandbox.AbstractGCNDBSandboxTest;
import com.elbedor.contentnode.factory.SessionToken;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.lib.datasource.mccr.MCCRDatasource;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.lib.render.RenderType;
import com.elbedor.sandboxmanager.api.model.SandboxException;
import com.elbedor.testutils.GenericTestUtils;
import com.elbedor.testutils.database.SQLUtils;
import com.elbedor.testutils.database.SQLUtilsFactory;
import com.elbedor.testutils.database.TestDatabase;
import com.elbedor.testutils.database.pool.TestDatabaseRepository;
import com.elbedor.testutils.infrastructure.TestEnvironment;
import com.elbedor.testutils.sandbox.GCNSandbox;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Holds state across a whole test run: prepareSandbox fills the sandbox, connection and context
 * fields, setUpTestData fills the repository database, datasource, master and channel, and
 * destroySandbox releases them again.
 */
public class LocalizedObjectsPublishingTestDataHelper {

	/**
	 * Root directory for filesystem attributes; createDatasource passes it as the datasource
	 * attribute path and createNode as the repository base path, so both refer to the same stored
	 * files.
	 */
	public static final String CR_BASE_PATH = "/tmp/elbedor/CR/";

	/*
	 * Sandbox related variables
	 */
	public Properties contextProperties;

	/**
	 * Returned by setupGCNBare; its url and username replace the connection settings in
	 * contextProperties, and dbUtils is built from it.
	 */
	public Properties sandboxProperties;

	protected GCNSandbox sandbox;

	/**
	 * Connection to the sandbox database; used to clear logcmd, create real db files and insert a
	 * session row for each new transaction.
	 */
	protected SQLUtils dbUtils;

	/**
	 * Connection to the separate content repository database made in setUpTestData;
	 * assertAttrFilePathEqualInDb queries through it and destroySandbox removes that database.
	 */
	protected SQLUtils testDbUtils;

	protected ContentNodeTestContext context;

	/*
	 * CR related variables
	 */
	protected MCCRDatasource datasource;

	/*
	 * Basic channel related variables
	 */
	protected Node master;

	/**
	 * Set by setUpTestData; its id is the channel given to unlocalize requests and the second
	 * channel the equality checks switch the datasource to.
	 */
	protected Node channel;

	/*
	 * Test database of the contentrepository
	 */
	protected TestDatabase testDatabase;

	/*
	 * Basic user related variables
	 */
	public static final int USER_WITH_PERMS = 26;
	public static final int USER_WITHOUT_PERMS = 27;

	/**
	 * Variable used to dynamically generate session id for all users
	 */
	private static int SESSION_ID = 1234;

	/**
	 * Returns four rows, one per ObjectType constant in declaration order (PAGE, IMAGE, FILE,
	 * FOLDER), each row an array holding just that constant.
	 */
	static Collection<Object[]> getTestParameters() {
		Collection<Object[]> testData = new Vector<>();
		for (ObjectType objectType : ObjectType.values()) {
			testData.add(new Object[]{objectType});
		}

		return testData;
	}

	/**
	 * Prepares the sandbox
	 * @throws Exception
	 */
	public void prepareSandbox() throws Exception {
		String prefix;
		GenericTestUtils.initConfigPathForCache();
		GenericTestUtils.initLog4j();
		contextProperties = new Properties();

		// A random five-character hash goes into every /tmp path below, so each run gets its own
		// dbfiles, file and node directories.
		prefix = "random_" + TestEnvironment.getRandomHash(5);
		contextProperties.setProperty("config.dbfiles", "/tmp/" + prefix + "PublishingTestDataHelper/content/dbfiles");
		contextProperties.setProperty("filepath", "/tmp/" + prefix + "PublishingTestDataHelper");
		contextProperties.setProperty("contentnode.nodepath", "/tmp/" + prefix + "PublishingTestDataHelper");
		contextProperties.put("contentnode.db.settings.url", "jdbc:mysql://db.example:35059/multichannelling_tests_autocreate?characterEncoding=UTF8");
		contextProperties.put("contentnode.db.settings.login", "node");
		contextProperties.put("contentnode.maxfilesize", "1048576");
		contextProperties.put("contentnode.feature.symlink_files", "False");
		contextProperties.put("contentnode.feature.persistentscheduler", "True");
		contextProperties.put("contentnode.global.config.mailhost", "mail.example");
		contextProperties.put("contentnode.feature.inbox_to_email_optional", "false");
		contextProperties.put("contentnode.feature.inbox_to_email", "false");
		contextProperties.put("contentnode.feature.multichannelling", "true");

		// Order matters: the sandbox is reserved, set up bare, brought up to date by the changelog
		// and only then snapshotted, so later restores return to the post-changelog state.
		sandbox = new GCNSandbox();
		sandbox.reserve();
		sandboxProperties = sandbox.setupGCNBare();
		sandbox.transferLocalGCNChangelog();
		sandbox.executeGCNChangelog();
		sandbox.createGCNSnapshot(false, false, false);

		// The sandbox connection is only known after setupGCNBare, so the url and login set above
		// are replaced with its values; the UTF8 encoding parameter is appended to the url again.
		contextProperties.setProperty("contentnode.db.settings.url", sandboxProperties.getProperty("url") + "?characterEncoding=UTF8");
		contextProperties.setProperty("contentnode.db.settings.login", sandboxProperties.getProperty("username"));

		String file = AbstractGCNDBSandboxTest.class.getResource("default_gcn_config.properties").toExternalForm();
		contextProperties.setProperty("gcnConfigKey", file);
		// Lists the driver keys mysql and hsql; the next two properties map each key to its JDBC
		// driver class.
		contextProperties.setProperty("contentnode.global.config.contentrepository_driverclass", "__GTX__ARRAY__ mysql,hsql");
		contextProperties.setProperty("contentnode.global.config.contentrepository_driverclass.mysql", "com.mysql.jdbc.Driver");
		contextProperties.setProperty("contentnode.global.config.contentrepository_driverclass.hsql", "org.hsqldb.jdbcDriver");
		// Restores the snapshot taken above, and the node-object cache is cleared right after so
		// no object cached before the restore is served afterwards.
		sandbox.restoreGCNSnapshot();
		PortalCache.getCache("elbedor-nodeobjects").clear();

		dbUtils = SQLUtilsFactory.getSQLUtils(sandboxProperties);
		dbUtils.connectDatabase();
		// Empties logcmd so the tests start with no logged commands from earlier work in the
		// sandbox.
		dbUtils.executeQueryManipulation("DELETE FROM logcmd");

		// The context is built only now, after the connection settings point at the sandbox; the
		// global language id is set to 1 before the real db files are created.
		context = new ContentNodeTestContext(true, contextProperties);
		ContentNodeHelper.setLanguageId(1);
		context.createRealDBFiles(dbUtils, sandbox);
	}

	/**
	 * Removes all traces from the sandbox - databases
	 * @throws Exception
	 */
	public void destroySandbox() throws Exception {

		// Each connection is released only if it was set, so a run whose setup stopped midway can
		// still be torn down; the repository database is removed while its connection is still
		// open.
		if (context != null) {
			context.clearNodeObjectCache();
		}

		if (dbUtils != null) {
			dbUtils.disconnectDatabase();
		}

		if (testDbUtils != null) {
			testDbUtils.removeDatabase();
			testDbUtils.disconnectDatabase();
		}

		// Reached after the connections are closed, so a missing sandbox still fails teardown but
		// only once the databases are let go.
		if (sandbox == null) {
			throw new SandboxException(
					"Could not free sandbox. This may be happening when the sandbox could not reserved during the setuponce.");
		}

		// Restoring before free hands the sandbox back in its snapshot state.
		sandbox.restoreGCNSnapshot();
		sandbox.free();

		// Opens a fresh connection to the repository database, removes it and disconnects; this
		// throws if setUpTestData never set testDatabase.
		SQLUtils sqlUtils = SQLUtilsFactory.getSQLUtils(testDatabase);
		sqlUtils.connectDatabase();
		sqlUtils.removeDatabase();
		sqlUtils.disconnectDatabase();
	}

	/**
	 * Set up the test data
	 * @throws Exception
	 */
	public void setUpTestData(boolean runPublishProcess, boolean instantPublishing) throws Exception {
		// Turns on filesystem attributes in the default preferences before any node exists, since
		// createNode maps content and binarycontent to the filesystem; the feature key is the enum
		// name in lower case.
		context.getNodeConfig().getDefaultPreferences().setFeature(Feature.CR_FILESYSTEM_ATTRIBUTES.name().toLowerCase(), true);

		testDatabase = TestDatabaseRepository.getMySQLNewStableDatabase();

		testDbUtils = SQLUtilsFactory.getSQLUtils(testDatabase);
		testDbUtils.connectDatabase();

		// The random name, derived from the class's simple name, must be set before createDatabase
		// and selectDatabase, which both use it.
		testDatabase.setRandomDatabasename(getClass().getSimpleName());
		testDbUtils.createDatabase();
		testDbUtils.selectDatabase(testDatabase.getDBName());

		// Opens the transaction that createNode and createChannel pick up through
		// TransactionManager; any transaction already open is not committed first.
		startTransactionWithPermissions(false);

		// The master must exist first because createChannel makes the channel root folder inherit
		// the master's root folder.
		master = createNode("masterNode", "masterNode", instantPublishing);
		channel = createChannel(master, "channelNode", "channelNode", instantPublishing);

		// Publishes once on every call and a second time when runPublishProcess is true.
		runPublishProcess();
		if (runPublishProcess) {
			runPublishProcess();
		}
	}

	/**
	 * Run the publishing process
	 * @throws Exception
	 */
	public void runPublishProcess() throws Exception {
		// Publishing runs in a fresh context transaction and the test fails unless the return code
		// is 0.
		context.startTransaction();

		assertEquals("Check publish status", 0, context.publish(true).getReturnCode());
	}

	/**
	 * Start a new transaction for the test user
	 */
	protected Transaction startTransactionWithPermissions(boolean closeCurrent) throws Exception {
		String SESSION_SECRET = "sidwithperms012";
		// Post-increment gives each call its own id: the first call uses 1234 and leaves 1235 for
		// the next.
		int sessionId = SESSION_ID++;
		String SESSION_TOKEN = new SessionToken(sessionId, SESSION_SECRET).toString();

		// The session row must exist in the sandbox database before the factory starts a
		// transaction with the token, since the token carries only this id and secret; the row
		// ties the session to USER_WITH_PERMS.
		dbUtils.executeQueryManipulation(
				"INSERT INTO systemsession (id, secret, user_id, ip, agent, cookie, since, language, val) VALUES ("
						+ sessionId + ", '" + SESSION_SECRET
						+ "', " + USER_WITH_PERMS + ", 'localhost', 'JUnit Test', 0, unix_timestamp(), 0, '')");

		// close the current transaction
		if (closeCurrent && context.getTransaction() != null && context.getTransaction().isOpen()) {
			context.getTransaction().commit();
		}

		context.getContentNodeFactory().startTransaction(SESSION_TOKEN, true);

		// Set the rendertype
		Transaction t = TransactionManager.getCurrentTransaction();
		// Each new transaction gets the default render type from the node config preferences with
		// a StaticUrlFactory attached, before it is returned.
		RenderType renderType = RenderType.getDefaultRenderType(
				context.getNodeConfig().getDefaultPreferences(), 5, t.getSessionId(), 0);
		renderType.setRenderUrlFactory(
				new StaticUrlFactory(4, 4, null));
		t.setRenderType(renderType);
		return TransactionManager.getCurrentTransaction();
	}

	/**
	 * Create a template
	 *
	 * @return the created template
	 * @throws Exception
	 */
	public Template createTemplate(Folder folder) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		// Places the template in the given folder with a source that renders the page name, and
		// commits before returning.
		Template template = t.createObject(Template.class);

		template.setName("Template using file");
		template.setMlId(1);
		template.setSource("<node page.name>");
		template.setFolderId(folder.getId());
		template.save();

		//commit the transaction
		t.commit(false);

		return template;
	}

	/**
	 * Create and publish a page
	 *
	 * @return the published page
	 * @throws Exception
	 */
	public Page createPage() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Page page = t.createObject(Page.class);

		// createTemplate commits the current transaction before the page gets the template id; the
		// template lives in the master root folder like the page.
		page.setTemplateId(createTemplate(master.getFolder()).getId(), true);
		page.setName("page_test1");
		page.setFolderId(master.getFolder().getId());
		// Called before save with its result discarded, so whatever it does to the object happens
		// before the object is stored.
		page.getChannelSetId();
		page.save();

		//commit the transaction
		t.commit(false);

		//publish the created page
		page.publish();
		t.commit(false);

		// Resets both transaction attributes to null after committing; every create and localize
		// helper ends this way, so the next helper starts with them empty.
		t.getAttributes().put("publishedobjects",null);
		t.getAttributes().put("publishedobjectspernode",null);

		return page;
	}

	/**
	 * Create and publish a localized page
	 *
	 * @return the published localized page
	 * @throws Exception
	 */
	public Page localizePage(Node channel, Page page) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		// The copy becomes the channel's localized version by getting the channel id and the
		// master page's channelset id; unlike the file, image and folder variants, it is also
		// published.
		Page localizedPage = page.copy();

		localizedPage.setChannelInfo(channel.getId(), page.getChannelSetId());
		localizedPage.save();

		//commit the transaction
		t.commit(false);

		//publish the created page
		localizedPage.publish();
		t.commit(false);

		t.getAttributes().put("publishedobjects",null);
		t.getAttributes().put("publishedobjectspernode",null);

		return localizedPage;
	}

	/**
	 * Create a text file
	 *
	 * @return the created text file
	 * @throws Exception
	 */
	public File createFile() throws Exception {
		// create a text file
		Transaction t = TransactionManager.getCurrentTransaction();

		File file = t.createObject(File.class);
		// The file body is the UTF-8 bytes of a fixed sentence; the file is saved in the master
		// root folder and committed, but not published.
		file.setFileStream(new ByteArrayInputStream("This is the file contents".getBytes("UTF-8")));
		file.setName("textfile_1.txt");
		file.setFolderId(master.getFolder().getId());
		file.getChannelSetId();
		file.save();

		t.commit(false);

		t.getAttributes().put("publishedobjects",null);
		t.getAttributes().put("publishedobjectspernode",null);

		return file;
	}

	/**
	 * Create a localized text file
	 *
	 * @return the created localized text file
	 * @throws Exception
	 */
	public File localizeFile(Node channel, File file) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		// Shares the master file's channelset id in the given channel; only saved and committed,
		// with no publish step.
		File localizedFile = file.copy();

		localizedFile.setChannelInfo(channel.getId(), file.getChannelSetId());
		localizedFile.save();

		//commit the transaction
		t.commit(false);

		t.getAttributes().put("publishedobjects",null);
		t.getAttributes().put("publishedobjectspernode",null);

		return localizedFile;
	}

	/**
	 * Create an image file
	 *
	 * @return the created image file
	 * @throws Exception
	 */
	public ImageFile createImage() throws Exception {
		// create an image file
		Transaction t = TransactionManager.getCurrentTransaction();

		ImageFile file = t.createObject(ImageFile.class);
		// Reads a test picture from the test utilities as the image body; like createFile it is
		// committed but not published.
		InputStream filecontent = GenericTestUtils.getPictureResource("blume.jpg");
		file.setFileStream(filecontent);
		file.setName("blume_1.jpg");
		file.setFolderId(master.getFolder().getId());
		file.getChannelSetId();
		file.save();

		t.commit(false);

		t.getAttributes().put("publishedobjects",null);
		t.getAttributes().put("publishedobjectspernode",null);

		return file;
	}

	/**
	 * Create a localized image file
	 *
	 * @return the created localized image file
	 * @throws Exception
	 */
	public ImageFile localizeImage(Node channel, ImageFile image) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		// Same steps as localizeFile, for an image copy.
		ImageFile localizedImage = image.copy();

		localizedImage.setChannelInfo(channel.getId(), image.getChannelSetId());
		localizedImage.save();

		//commit the transaction
		t.commit(false);

		t.getAttributes().put("publishedobjects",null);
		t.getAttributes().put("publishedobjectspernode",null);

		return localizedImage;
	}

	/**
	 * Create a folder
	 * @return the created folder
	 * @throws Exception
	 */
	public Folder createFolder() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Folder folder = t.createObject(Folder.class);
		folder.setName("folder_1");
		// The mother id makes the new folder a child of the master root folder.
		folder.setMotherId(master.getFolder().getId());
		folder.getChannelSetId();
		folder.save();

		t.commit(false);

		t.getAttributes().put("publishedobjects",null);
		t.getAttributes().put("publishedobjectspernode",null);

		return folder;
	}

	/**
	 * Create a localized folder
	 * @return the created localized folder
	 * @throws Exception
	 */
	public Folder localizeFolder(Node channel, Folder folder) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		// Same steps as the other localize helpers: a copy in the given channel sharing the master
		// folder's channelset id, saved and committed.
		Folder localizedFolder = folder.copy();

		localizedFolder.setChannelInfo(channel.getId(), folder.getChannelSetId());
		localizedFolder.save();

		//commit the transaction
		t.commit(false);

		t.getAttributes().put("publishedobjects",null);
		t.getAttributes().put("publishedobjectspernode",null);

		return localizedFolder;
	}

	/**
	 * Create a datasource for the mccr tests
	 * @return the datasource properties
	 * @throws Exception
	 */
	private Map<String, String> createDatasource() throws Exception {
		// Connection settings come from the repository test database, marked as a jdbc handle; the
		// datasource properties start as a copy of them and add the extra flags.
		Map<String, String> handleProperties = testDatabase.getSettingsMap();
		handleProperties.put("type", "jdbc");

		Map<String, String> dsProperties = new HashMap<>(handleProperties);
		dsProperties.put("autorepair2", "true");
		dsProperties.put("sanitycheck2", "true");
		dsProperties.put("multichannelling", "true");
		// Uses the same base path as the content repository, so filesystem attributes written
		// during publishing are read from the same directory.
		dsProperties.put("attribute.path", getBasePath());

		// Stored in the shared field that every assert helper uses; the test fails here if the
		// factory returns null.
		datasource = (MCCRDatasource) PortalConnectorFactory.createMultichannellingDatasource(handleProperties, dsProperties);
		assertNotNull("Check whether datasource was created", datasource);

		// The returned map holds the connection settings copied from the handle properties, which
		// createNode reads for url, username and passwd.
		return dsProperties;
	}

	/**
	 * Create a node with a multichannelling contentrepository containing filesystem attributes for page content
	 * and file binary content and optimized name entries for pages, files and folders
	 * @param hostName
	 * @param name
	 * @param instantPublishing
	 * @return the created node
	 * @throws Exception
	 */
	public Node createNode(String hostName, String name, boolean instantPublishing) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Node node = t.createObject(Node.class);

		// create node
		node.setHostname(hostName);
		node.setPublishDir("/");
		node.setPublishFilesystem(true);

		// create folder
		Folder rootFolder = t.createObject(Folder.class);
		node.setFolder(rootFolder);
		rootFolder.setName(name);
		rootFolder.setPublishDir("/");

		// The node and its root folder are saved and committed before the repository exists; the
		// repository is attached to the node further down.
		node.save();
		t.commit(false);

		// The object codes match the content-id prefixes the assert helpers use: 10007 for pages,
		// 10008 for files and 10002 for folders; content and binarycontent are filesystem entries,
		// the three name entries are optimized.
		TagmapEntry contentEntry = t.createObject(TagmapEntry.class);
		contentEntry.setMapname("content");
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

		// Creates the shared datasource against the repository test database; its properties also
		// supply the connection values for the update below.
		Map<String, String> handleProperties = createDatasource();

		ContentRepository cr = t.createObject(ContentRepository.class);
		cr.setName(name);
		cr.setInstantPublishing(instantPublishing);
		cr.setMultichannelling(true);
		cr.setBasepath(getBasePath());
		// Entries are added to the list the repository returns, so they are saved together with
		// it.
		List<TagmapEntry> entries = cr.getEntries();
		entries.add(contentEntry);
		entries.add(binaryContentEntry);
		entries.add(pageNameEntry);
		entries.add(fileNameEntry);
		entries.add(folderNameEntry);

		cr.save();

		// The node is linked to the repository only after the repository is saved, then saved and
		// committed again.
		node.setPublishContentmap(true);
		node.setContentrepositoryId(cr.getId());
		node.save();
		t.commit(false);

		// Points the repository row with this id at the test database with dbtype mysql and the
		// url, username and passwd from the datasource properties.
		DBUtils.executeUpdate("UPDATE contentrepository SET dbtype = ?, url = ?, username = ?, password = ? WHERE id = ?",
				new Object[]{
						"mysql", handleProperties.get("url"), handleProperties.get("username"), handleProperties.get("passwd"),
						cr.getId()});

		// Reloads the node through the transaction rather than returning the object built above.
		return t.getObject(Node.class, node.getId());
	}

	/**
	 * Unlocalize a Page
	 *
	 * @param localizedPage
	 * @throws Exception
	 */
	public void unlocalizePage(Page localizedPage) throws Exception {
		// Each unlocalize call opens a new permitted transaction without committing the current
		// one and hands it to the REST resource.
		Transaction t = startTransactionWithPermissions(false);
		PageResourceImpl pageResource = new PageResourceImpl();
		pageResource.setTransaction(t);

		UnlocalizeRequest unlocalizeRequest = new UnlocalizeRequest();
		// Non-recursive and limited to pages; the channel id falls back to 0 if the channel id is
		// not an int, the page id to -1.
		unlocalizeRequest.setForegroundTime(Integer.MAX_VALUE);
		unlocalizeRequest.setRecursive(false);
		unlocalizeRequest.setTypes(Arrays.asList(UnlocalizeRequest.Type.page));
		unlocalizeRequest.setChannelId(ObjectTransformer.getInt(channel.getId(), 0));

		GenericResponse response = pageResource.unlocalize(
				ObjectTransformer.getInt(localizedPage.getId(), -1), unlocalizeRequest);

		// The test fails unless the resource answers with response code OK.
		assertEquals("Check if the response is OK.", ResponseCode.OK,
				response.getResponseInfo().getResponseCode());
	}

	/**
	 * Unlocalize an Image
	 *
	 * @param localizedImage
	 * @throws Exception
	 */
	public void unlocalizeImage(ImageFile localizedImage) throws Exception {
		// Same request as unlocalizePage, restricted to images and sent through the image
		// resource.
		Transaction t = startTransactionWithPermissions(false);
		ImageResourceImpl imageResource = new ImageResourceImpl();
		imageResource.setTransaction(t);

		UnlocalizeRequest unlocalizeRequest = new UnlocalizeRequest();
		unlocalizeRequest.setForegroundTime(Integer.MAX_VALUE);
		unlocalizeRequest.setRecursive(false);
		unlocalizeRequest.setTypes(Arrays.asList(UnlocalizeRequest.Type.image));
		unlocalizeRequest.setChannelId(ObjectTransformer.getInt(channel.getId(), 0));

		GenericResponse response = imageResource.unlocalize(
				ObjectTransformer.getInt(localizedImage.getId(), -1), unlocalizeRequest);

		assertEquals("Check if the response is OK.", ResponseCode.OK,
				response.getResponseInfo().getResponseCode());
	}

	/**
	 * Unlocalize a File
	 *
	 * @param localizedFile
	 * @throws Exception
	 */
	public void unlocalizeFile(File localizedFile) throws Exception {
		// Same request, restricted to files and sent through the file resource.
		Transaction t = startTransactionWithPermissions(false);
		FileResourceImpl fileResource = new FileResourceImpl();
		fileResource.setTransaction(t);

		UnlocalizeRequest unlocalizeRequest = new UnlocalizeRequest();
		unlocalizeRequest.setForegroundTime(Integer.MAX_VALUE);
		unlocalizeRequest.setRecursive(false);
		unlocalizeRequest.setTypes(Arrays.asList(UnlocalizeRequest.Type.file));
		unlocalizeRequest.setChannelId(ObjectTransformer.getInt(channel.getId(), 0));

		GenericResponse response = fileResource.unlocalize(
				ObjectTransformer.getInt(localizedFile.getId(), -1), unlocalizeRequest);

		assertEquals("Check if the response is OK.", ResponseCode.OK,
				response.getResponseInfo().getResponseCode());
	}

	/**
	 * Unlocalize a Folder
	 *
	 * @param localizedFolder
	 * @throws Exception
	 */
	public void unlocalizeFolder(Folder localizedFolder) throws Exception {
		// Same request, restricted to folders and sent through the folder resource.
		Transaction t = startTransactionWithPermissions(false);
		FolderResourceImpl folderResource = new FolderResourceImpl();
		folderResource.setTransaction(t);

		UnlocalizeRequest unlocalizeRequest = new UnlocalizeRequest();
		unlocalizeRequest.setForegroundTime(Integer.MAX_VALUE);
		unlocalizeRequest.setRecursive(false);
		unlocalizeRequest.setTypes(Arrays.asList(UnlocalizeRequest.Type.folder));
		unlocalizeRequest.setChannelId(ObjectTransformer.getInt(channel.getId(), 0));

		GenericResponse response = folderResource.unlocalize(
				ObjectTransformer.getInt(localizedFolder.getId(), -1), unlocalizeRequest);

		assertEquals("Check if the response is OK.", ResponseCode.OK,
				response.getResponseInfo().getResponseCode());
	}

	/**
	 * Create a channel
	 *
	 * @param master
	 * @param hostName
	 * @param name
	 * @param instantPublishing
	 * @return the created channel
	 * @throws Exception
	 */
	public Node createChannel(Node master, String hostName, String name, boolean instantPublishing) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Node node = t.createObject(Node.class);

		// configure channel node
		node.setHostname(hostName);
		node.setPublishDir("/");
		node.setPublishFilesystem(true);
		// The channel publishes to a contentmap but gets no repository id here; the master's
		// repository is the only one set up.
		node.setPublishContentmap(true);

		// configure channelset rootfolder
		Folder rootFolder = t.createObject(Folder.class);
		node.setFolder(rootFolder);
		rootFolder.setName(name);
		rootFolder.setPublishDir("/");

		// creating folder inheritance
		Folder masterRootFolder = master.getFolder();
		// Setting the master root folder as channel master is what makes the channel a channel of
		// the master node.
		rootFolder.setChannelMaster(masterRootFolder);

		node.save();

		// commit the transaction
		t.commit(false);

		// Reloads the saved channel through the transaction, as createNode does.
		return t.getObject(Node.class, node.getId());
	}

	/**
	 * Get the basepath for all resource attributes
	 * @return the basepath
	 */
	public String getBasePath() {
		java.io.File diskBaseDir = new java.io.File(CR_BASE_PATH);

		// Creates the whole directory tree when missing and fails the test if that fails; the same
		// constant is returned either way.
		if (!diskBaseDir.exists()) {
			assertTrue("Could not create directories for CR base directory", diskBaseDir.mkdirs());
		}

		return CR_BASE_PATH;
	}

	/**
	 * Asserts whether a file exists in the CR of a channel or not
	 * @param node
	 * @param file
	 * @param expected
	 * @throws Exception
	 */
	public void assertFileInContentrepository(Node node, File file, boolean expected) throws Exception {
		assertNotNull(node + " has no datasource", datasource);
		// Changes the shared datasource channel to this node (0 if its id is not an int), and
		// lookups after this one stay in that channel until it is switched again.
		datasource.setChannel(ObjectTransformer.getInt(node.getId(), 0));

		// Looks up the content id made of the file code and the file id, e.g. file 42 becomes
		// 10008.42.
		Resolvable crFile = PortalConnectorFactory.getContentObject("10008." +
				file.getId(), datasource);

		if (expected) {
			assertNotNull("File " + file + " must exist in cr of " + node, crFile);
		} else {
			assertNull("File " + file + " must not exist in cr of " + node, crFile);
		}
	}

	/**
	 * Asserts whether a page exists in the CR of a channel or not and gives back the content object
	 * @param node
	 * @param page
	 * @param expected
	 * @throws Exception
	 */
	public Resolvable assertPageInContentrepository(Node node, Page page, boolean expected) throws Exception {
		// Switches the shared datasource to the node's channel before the lookup; returns the
		// found object, which is null when absence was expected.
		datasource.setChannel(ObjectTransformer.getInt(node.getId(), 0));
		assertNotNull(node + " has no datasource", datasource);

		Resolvable crPage = PortalConnectorFactory.getContentObject("10007." +
				page.getId(), datasource);

		if (expected) {
			assertNotNull("Page " + page + " must exist in cr of " + node, crPage);
		} else {
			assertNull("Page " + page + " must not exist in cr of " + node, crPage);
		}

		return crPage;
	}

	/**
	 * Asserts whether a folder exists in the CR of a channel or not
	 * @param node
	 * @param folder
	 * @param expected
	 * @throws Exception
	 */
	public void assertFolderInContentrepository(Node node, Folder folder, boolean expected) throws Exception {
		assertNotNull(node + " has no datasource", datasource);
		datasource.setChannel(ObjectTransformer.getInt(node.getId(), 0));

		// Folder lookup under the node's channel with the folder code prefix.
		Resolvable crFolder = PortalConnectorFactory
				.getContentObject("10002." + folder.getId(), datasource);

		if (expected) {
			assertNotNull("Folder " + folder + " must exist in cr of " + node, crFolder);
		} else {
			assertNull("Folder " + folder + " must not exist in cr of " + node, crFolder);
		}
	}

	/**
	 * Check if the localized page in the channel is equal to master
	 *
	 * @param page
	 * @param shouldContentIdsBeDifferent should the contentid attribute be different among page and locale page
	 * @param shouldAttributesBeDifferent should the attributes of page and localized page be different among each other
	 * @throws Exception
	 */
	public void assertPageEquality(Page page, boolean shouldContentIdsBeDifferent,
			boolean shouldAttributesBeDifferent)
			throws Exception {
		// Reads the same content id first under the master and then under the channel; e.g. page
		// 42 is looked up as 10007.42 in both, so the channel answers with its localized version
		// if there is one. The datasource is left set to the channel.
		datasource.setChannel(ObjectTransformer.getInt(master.getId(), 0));
		Resolvable resolvable = PortalConnectorFactory.getContentObject("10007"
				+ "." + page.getId(), datasource);

		datasource.setChannel(ObjectTransformer.getInt(channel.getId(), 0));
		Resolvable localizedResolvable = PortalConnectorFactory
				.getContentObject("10007" + "." + page.getId(), datasource);

		// contentid follows the first flag, name and content the second; only content also checks
		// stored file paths, using the page's channelset id and the page code.
		assertStringAttrEquality("contentid", resolvable,
				localizedResolvable, shouldContentIdsBeDifferent, false, 0, "");
		assertStringAttrEquality("name", resolvable,
				localizedResolvable, shouldAttributesBeDifferent, false, 0, "");
		assertStringAttrEquality("content", resolvable,
				localizedResolvable, shouldAttributesBeDifferent, true,
				ObjectTransformer.getInt(page.getChannelSetId(), 0), "10007");
	}

	/**
	 * Check if the localized file in the channel is equal to master
	 *
	 * @param file
	 * @param shouldContentIdsBeDifferent should the contentid attribute be different among file and locale file
	 * @param shouldAttributesBeDifferent should the attributes of file and localized file be different among each other
	 * @throws Exception
	 */
	public void assertFileEquality(File file, boolean shouldContentIdsBeDifferent,
			boolean shouldAttributesBeDifferent)
			throws Exception {
		// Same two lookups as assertPageEquality with the file code.
		datasource.setChannel(ObjectTransformer.getInt(master.getId(), 0));
		Resolvable resolvable = PortalConnectorFactory.getContentObject("10008"
				+ "." + file.getId(), datasource);

		datasource.setChannel(ObjectTransformer.getInt(channel.getId(), 0));
		Resolvable localizedResolvable = PortalConnectorFactory
				.getContentObject("10008" + "." + file.getId(), datasource);

		assertStringAttrEquality("contentid", resolvable,
				localizedResolvable, shouldContentIdsBeDifferent, false, 0, "");
		assertStringAttrEquality("name", resolvable,
				localizedResolvable, shouldAttributesBeDifferent, false, 0, "");
		// The file body is compared as bytes, and its stored file paths are checked when it is
		// expected to be equal.
		assertBinaryAttrEquality("binarycontent", resolvable,
				localizedResolvable, shouldAttributesBeDifferent, true,
				ObjectTransformer.getInt(file.getChannelSetId(), 0), "10008");
	}

	/**
	 * Check if the localized folder in the channel is equal to master
	 *
	 * @param folder
	 * @param shouldContentIdsBeDifferent should the contentid attribute be different among folder and locale folder
	 * @param shouldAttributesBeDifferent should the attributes of folder and localized folder be different among each other
	 * @throws Exception
	 */
	public void assertFolderEquality(Folder folder, boolean shouldContentIdsBeDifferent,
			boolean shouldAttributesBeDifferent)
			throws Exception {
		// Same two lookups with the folder code; folders have no filesystem attribute, so only
		// contentid and name are compared.
		datasource.setChannel(ObjectTransformer.getInt(master.getId(), 0));
		Resolvable resolvable = PortalConnectorFactory.getContentObject("10002"
				+ "." + folder.getId(), datasource);

		datasource.setChannel(ObjectTransformer.getInt(channel.getId(), 0));
		Resolvable localizedResolvable = PortalConnectorFactory
				.getContentObject("10002" + "." + folder.getId(), datasource);

		assertStringAttrEquality("contentid", resolvable,
				localizedResolvable, shouldContentIdsBeDifferent, false, 0, "");
		assertStringAttrEquality("name", resolvable,
				localizedResolvable, shouldAttributesBeDifferent, false, 0, "");
	}

	/**
	 * Check whether two string attributes are equal
	 * @param attrName
	 * @param first
	 * @param second
	 * @param shouldBeDifferent
	 */
	private void assertStringAttrEquality(String attrName, Resolvable first, Resolvable second,
			boolean shouldBeDifferent, boolean checkFs, int channelSetId, String objectType) throws Exception {
		// Both values are read as strings with a null fallback, so a missing attribute in either
		// object fails the test before comparison.
		String resolvableAttr = ObjectTransformer.getString(first.get(attrName), null);
		String localizedResolvableAttr = ObjectTransformer.getString(second.get(attrName), null);
		assertNotNull("Attribute " + attrName + " of master object should not be null.", resolvableAttr);
		assertNotNull("Attribute " + attrName + " of channel object should not be null.", localizedResolvableAttr);

		// The stored file paths are only checked when the values are meant to be equal.
		if (shouldBeDifferent) {
			assertFalse(attrName + " attribute should be different", resolvableAttr.equals(localizedResolvableAttr));
		} else {
			assertTrue(attrName + " attribute should be different", resolvableAttr.equals(localizedResolvableAttr));
			if (checkFs) {
				assertAttrFilePathEqualInDb(channelSetId, objectType, attrName);
			}
		}
	}

	/**
	 * Check whether two binary attributes are equal
	 * @param attrName
	 * @param first
	 * @param second
	 * @param shouldBeDifferent
	 */
	private void assertBinaryAttrEquality(String attrName, Resolvable first, Resolvable second,
			boolean shouldBeDifferent, boolean checkFs, int channelSetId, String objectType) throws Exception {
		// Missing binaries on either side fail the test before comparison; Arrays.equals compares
		// the byte contents, not the array objects.
		byte[] resolvableBinContent = ObjectTransformer.getBinary(first.get(attrName), null);
		byte[] localizedResolvableBinContent = ObjectTransformer.getBinary(second.get(attrName), null);
		assertNotNull("Attribute " + attrName + " of master object should not be null.", resolvableBinContent);
		assertNotNull("Attribute " + attrName + " of channel object should not be null.", localizedResolvableBinContent);

		if (shouldBeDifferent) {
			assertFalse("Binary content attribute should be different",
					Arrays.equals(resolvableBinContent, localizedResolvableBinContent));
		} else {
			assertTrue("Binary content attribute should be different",
					Arrays.equals(resolvableBinContent, localizedResolvableBinContent));
			if (checkFs) {
				assertAttrFilePathEqualInDb(channelSetId, objectType, attrName);
			}
		}
	}

	/**
	 * Asserts whether the stored file paths of the attribute are equal for the master and channel objects in the db
	 * @param channelSetId
	 * @param objectType
	 * @param attrName
	 * @throws Exception
	 */
	private void assertAttrFilePathEqualInDb(int channelSetId, String objectType, String attrName) throws Exception {
		// Selects the value_text of the named attribute for both the master and the channel rows
		// of one channelset and object type in the repository database.
		StringBuffer sql = new StringBuffer("SELECT value_text path FROM contentmap cm JOIN contentattribute ca ON cm.id = ca.map_id WHERE ");
		sql.append("(");
		sql.append("cm.channel_id = ").append(ObjectTransformer.getInt(master.getId(), 0));
		sql.append(" OR ").append("cm.channel_id = ").append(ObjectTransformer.getInt(channel.getId(), 0));
		sql.append(") AND ");
		sql.append("cm.channelset_id = ").append(channelSetId);
		sql.append(" AND ").append("cm.obj_type = ").append(objectType);
		sql.append(" AND ").append("ca.name = '").append(attrName).append("'");

		ResultSet res = testDbUtils.executeQuery(sql.toString());

		String previousPath = null;

		try {
			// Each path after the first must equal the first one; zero or one matching row passes
			// without comparing anything. Example: paths a, a pass; a, b fail.
			while (res.next()) {
				String currentPath = res.getString("path");
				if (previousPath == null) {
					previousPath = currentPath;
				} else {
					assertTrue("File paths should be the same", previousPath.equals(currentPath));
				}
			}
		} finally {
			// The statement is taken before the result set is closed, so both are closed in the
			// finally block even when an assertion fails.
			Statement stmt = res.getStatement();
			res.close();
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	// getters

	public Node getChannel() {
		return channel;
	}

	public Node getMaster() {
		return master;
	}

	/**
	 * Enum for object types that are tested
	 */
	public static enum ObjectType {
		/**
		 * The short names are the same words as the UnlocalizeRequest.Type constants used by the
		 * unlocalize helpers.
		 */
		PAGE("page"), IMAGE("image"), FILE("file"), FOLDER("folder");

		private String shortName;

		private ObjectType(String shortName) {
			this.shortName = shortName;
		}

		public String getShortName() {
			return this.shortName;
		}
	}
}
