package com.elbedor.contentnode.tests.publish.cr;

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
import com.elbedor.lib.datasource.CNDatasource;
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
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.junit.Assert;

/**
 * Helper class to create/edit test data, so that multiple test classes in this package can use the same test data.
 */
public class LocalizedObjectsPublishingTestDataHelper {

	/**
	 * Base path in the filesystem to store the CR filesystem attributes
	 */
	public final static String CR_BASE_PATH = "/tmp/elbedor/CR/";

	public Properties contextProperties;

	public Properties sandboxProperties;

	protected GCNSandbox sandbox;

	protected SQLUtils dbUtils;

	protected ContentNodeTestContext context;

	/**
	 * Map from node id to datasources
	 */
	protected Map<Integer, CNDatasource> datasources = new HashMap<>();

	protected Node master;

	protected Node channel;

	protected Map<Integer, TestDatabase> testDatabases = new HashMap<>();

	/** User id with all permissions */
	public final static int USER_WITH_PERMS = 26;

	/** User id with no permissions */
	final public static int USER_WITHOUT_PERMS = 27;

	/** Session id counter for creating different sessions */
	private static int SESSION_ID = 1234;

	/**
	 * Possible object types which we'd like to use
	 */
	public enum ObjectType {
		PAGE("page"),
		IMAGE("image"),
		FILE("file"),
		FOLDER("folder");

		/**
		 * short name
		 */
		private String shortName;

		private ObjectType(String shortName) {
			this.shortName = shortName;
		}

		/**
		 * Get short name
		 * @return short name
		 */
		public String getShortName() {
			return shortName;
		}
	}

	/**
	 * Create collection with {@link ObjectType} and boolean to construct the permutations.
	 */
	static Collection<Object []> getTestParameters() {
		// Builds every combination of object type and instant flag: 4 types times {true, false}
		// gives 8 parameter arrays, starting with PAGE/true and PAGE/false.
		Collection<Object []> testData = new Vector<Object []>();
		for (ObjectType objectType : ObjectType.values()) {
			for (boolean instant : Arrays.asList(true, false)) {
				testData.add(new Object [] {objectType, instant});
			}
		}
		return testData;
	}

	/**
	 * Order matters here: the context properties are filled in first, but the database URL and
	 * login are replaced once the sandbox is reserved, and the ContentNodeTestContext is only
	 * created after every property is final.
	 */
	public void prepareSandbox() throws Exception {
		GenericTestUtils.initConfigPathForCache();
		GenericTestUtils.initLog4j();

		contextProperties = new Properties();

		String prefix = "random_" + TestEnvironment.getRandomHash(5);
		contextProperties.setProperty("config.dbfiles", "/tmp/" + prefix + "PublishingTestDataHelper/content/dbfiles");
		contextProperties.setProperty("filepath", "/tmp/" + prefix + "PublishingTestDataHelper");
		contextProperties.setProperty("contentnode.nodepath", "/tmp/" + prefix + "PublishingTestDataHelper");

		contextProperties.put("contentnode.db.settings.url", "jdbc:mysql://db-host.example:35059/multichannelling_tests_autocreate?characterEncoding=UTF8");
		contextProperties.put("contentnode.db.settings.login", "node");
		contextProperties.put ("contentnode.maxfilesize", "1048576");
		contextProperties.put("contentnode.feature.symlink_files", "False");
		contextProperties.put("contentnode.feature.persistentscheduler", "True");
		contextProperties.put("contentnode.global.config.mailhost", "mail.example");
		contextProperties.put("contentnode.feature.inbox_to_email_optional", "false");
		contextProperties.put("contentnode.feature.inbox_to_email", "false");
		contextProperties.put("contentnode.feature.multichannelling", "true");

		// reserve sandbox
		sandbox = new GCNSandbox();
		sandbox.reserve();
		sandboxProperties = sandbox.setupGCNBare();
		// init change log table
		sandbox.transferLocalGCNChangelog();
		sandbox.executeGCNChangelog();
		sandbox.createGCNSnapshot(false, false, false);

		// Replaces the placeholder database URL with the URL of the reserved sandbox, keeping the
		// UTF8 encoding parameter.
		contextProperties.setProperty("contentnode.db.settings.url", sandboxProperties.getProperty("url") + "?characterEncoding=UTF8");
		contextProperties.setProperty("contentnode.db.settings.login", sandboxProperties.getProperty("username"));

		String file = AbstractGCNDBSandboxTest.class.getResource("default_gcn_config.properties").toExternalForm();
		contextProperties.setProperty("gcnConfigKey", file);

		// configure gcn
		contextProperties.setProperty("contentnode.global.config.contentrepository_driverclass",
				"__GTX__ARRAY__ mysql,hsql");
		contextProperties.setProperty("contentnode.global.config.contentrepository_driverclass.mysql",
				"com.mysql.jdbc.Driver");
		contextProperties.setProperty("contentnode.global.config.contentrepository_driverclass.hsql",
				"org.hsqldb.jdbcDriver");

		// reset node to snapshot
		sandbox.restoreGCNSnapshot();
		// The snapshot restore changes the database underneath, so cached node objects are dropped
		// to keep them from being served from before the restore.
		PortalCache.getCache("elbedor-nodeobjects").clear();

		dbUtils = SQLUtilsFactory.getSQLUtils(sandboxProperties);
		dbUtils.connectDatabase();
		// Clears the log command table so each run starts without entries from earlier runs.
		dbUtils.executeQueryManipulation("DELETE FROM logcmd");

		context = new ContentNodeTestContext(true, contextProperties);
		ContentNodeHelper.setLanguageId(1);

		context.createRealDBFiles(dbUtils, sandbox);
	}

	public void destroySandbox() throws Exception {
		if (context != null) {
			context.clearNodeObjectCache();
		}
		if (dbUtils != null) {
			dbUtils.disconnectDatabase();
		}

		if (sandbox == null) {
			throw new SandboxException(
					"Could not free sandbox. This may be happening when the sandbox could not reserved during the setuponce.");
		} else {
			sandbox.restoreGCNSnapshot();
			sandbox.free();
		}

		// drop test databases
		for (TestDatabase testDatabase : testDatabases.values()) {
			SQLUtils sqlUtils = SQLUtilsFactory.getSQLUtils(testDatabase);
			sqlUtils.connectDatabase();
			sqlUtils.removeDatabase();
			sqlUtils.disconnectDatabase();
		}
		testDatabases.clear();
	}

	/**
	 * Get the test database for node with given id
	 * @param nodeId Node id
	 * @return test database (either a newly created or an already created)
	 * @throws Exception
	 */
	public TestDatabase getTestDatabase(Integer nodeId) throws Exception {
		// check if we already have a test database
		TestDatabase testDatabase = testDatabases.get(nodeId);
		// Each node gets one test database, created lazily with a random name based on this class
		// name. Putting it in testDatabases lets destroySandbox drop it later.
		if (testDatabase == null) {
			// create a new stable database
			testDatabase = TestDatabaseRepository.getMySQLNewStableDatabase();
			SQLUtils testDbUtils = SQLUtilsFactory.getSQLUtils(testDatabase);
			testDbUtils.connectDatabase();
			testDatabase.setRandomDatabasename(getClass().getSimpleName());
			testDbUtils.createDatabase();
			testDbUtils.selectDatabase(testDatabase.getDBName());
			testDbUtils.disconnectDatabase();
			testDatabases.put(nodeId, testDatabase);
		}
		return testDatabase;
	}

	/**
	 * Create the master node and its channel, each with its own contentrepository,
	 * and optionally run the publish process
	 */
	public void setUpTestData(boolean runPublishProcess, boolean instantPublishing) throws Exception {

		// The filesystem attributes feature is switched on before the nodes are created, because
		// the contentrepositories built for them hold tagmap entries stored in the filesystem.
		context.getNodeConfig().getDefaultPreferences().setFeature(Feature.CR_FILESYSTEM_ATTRIBUTES.name().toLowerCase(), true);
		startTransactionWithPermissions(false);

		master = createNode("masterNode", "masterNode", instantPublishing);
		// The master must exist first, because the channel's root folder uses the master's root
		// folder as its channel master.
		channel = createChannel(master, "channelNode", "channelNode", instantPublishing);

		if (runPublishProcess) {
			runPublishProcess();
		}
	}

	/**
	 * Run the publish process
	 * @throws Exception
	 */
	public void runPublishProcess() throws Exception {
		context.startTransaction();

		// A return code other than 0 from the publish run fails the test.
		Assert.assertEquals("Check publish status", 0L, context.publish(true).getReturnCode());
	}

	/**
	 * Inserts a fresh session row for the user with all permissions, then starts a transaction
	 * with a token built from that row. The insert must come first, or the token names a session
	 * that does not exist.
	 */
	protected Transaction startTransactionWithPermissions(boolean closeCurrent) throws Exception {
		String SESSION_SECRET = "sidwithperms012";

		// Each call takes the next session id, starting at 1234, so repeated calls within one JVM
		// never reuse a systemsession row.
		int sessionId = SESSION_ID++;
		String SESSION_TOKEN = new SessionToken(sessionId, SESSION_SECRET).toString();

		// add all required session entries etc for the user in the DB and start a transaction

		dbUtils.executeQueryManipulation(
				"INSERT INTO systemsession (id, secret, user_id, ip, agent, cookie, since, language, val) "
						+ "VALUES (" + sessionId + ", '" + SESSION_SECRET + "', " + USER_WITH_PERMS
						+ ", 'localhost', 'JUnit Test', 0, unix_timestamp(), 0, '')");

		// With closeCurrent set, an open transaction is committed before the new one starts. With
		// false, the current transaction is not committed here.
		if (closeCurrent && context.getTransaction() != null && context.getTransaction().isOpen()) {
			context.getTransaction().commit();
		}

		context.getContentNodeFactory().startTransaction(SESSION_TOKEN, true);

		Transaction t = com.elbedor.contentnode.factory.TransactionManager.getCurrentTransaction();

		RenderType renderType = RenderType.getDefaultRenderType(context.getNodeConfig().getDefaultPreferences(), 5, t.getSessionId(), 0);

		renderType.setRenderUrlFactory(new StaticUrlFactory(4, 4, null));
		t.setRenderType(renderType);
		// Returns the transaction that now carries the render type set above.
		return TransactionManager.getCurrentTransaction();
	}

	/**
	 * Create template in the given folder
	 * @param folder
	 * @return created template
	 * @throws Exception
	 */
	public Template createTemplate(Folder folder) throws Exception {
		Transaction t =	TransactionManager.getCurrentTransaction();

		Template template = t.createObject(Template.class);
		template.setName("Template using file");
		template.setMlId(1);
		template.setSource("<node page.name>");

		template.setFolderId(folder.getId());
		template.save();
		t.commit(false);
		return template;
	}

	/**
	 * Create a page in the master node and publish it
	 * @return created page
	 * @throws Exception
	 */
	public Page createPage() throws Exception {
		Transaction t =	TransactionManager.getCurrentTransaction();

		Page page = t.createObject(Page.class);
		page.setTemplateId(createTemplate(master.getFolder()).getId(), true);
		page.setName("page_test1");
		page.setFolderId(master.getFolder().getId());
		// The channel set id is requested before the first save, in the same way as in the other
		// create methods.
		page.getChannelSetId();
		page.save();
		// The page is saved and committed before it is published.
		t.commit(false);
		page.publish();

		t.commit(false);
		// Both transaction attributes are set to null after each commit, so the published-object
		// data gathered so far is not carried into later steps.
		t.getAttributes().put("publishedobjects", null);
		t.getAttributes().put("publishedobjectspernode", null);

		return page;
	}

	/**
	 * Localize the given page to the given target channel and publish the localized page
	 * @param channel target channel
	 * @param page page to be localized
	 * @return localized page
	 * @throws Exception
	 */
	public Page localizePage(Node channel, Page page) throws Exception {
		Transaction t =	TransactionManager.getCurrentTransaction();

		// The copy gets the original's channel set id together with the target channel, which
		// makes it a localized version of that page in the channel and not a separate page.
		Page localizedPage = page.copy();
		localizedPage.setChannelInfo(channel.getId(), page.getChannelSetId());
		localizedPage.save();
		t.commit(false);

		localizedPage.publish();

		t.commit(false);
		t.getAttributes().put("publishedobjects", null);
		t.getAttributes().put("publishedobjectspernode", null);

		return localizedPage;
	}

	/**
	 * Create a file in the master node
	 *
	 * @return created file
	 * @throws Exception
	 */
	public File createFile() throws Exception {
		Transaction t =	TransactionManager.getCurrentTransaction();

		File file = t.createObject(File.class);
		file.setFileStream(new ByteArrayInputStream("This is the file contents".getBytes("UTF-8")));
		file.setName("textfile_1.txt");
		file.setFolderId(master.getFolder().getId());
		file.getChannelSetId();
		file.save();

		t.commit(false);
		t.getAttributes().put("publishedobjects", null);
		t.getAttributes().put("publishedobjectspernode", null);

		return file;
	}

	/**
	 * Localize the given file to the given target channel
	 * @param channel target channel
	 * @param file file to be localized
	 * @return localized file
	 * @throws Exception
	 */
	public File localizeFile(Node channel, File file) throws Exception {
		Transaction t =	TransactionManager.getCurrentTransaction();

		File localizedFile = file.copy();
		// Passing the master file's channel set id ties the copy to the original as its
		// localization in the target channel.
		localizedFile.setChannelInfo(channel.getId(), file.getChannelSetId());
		localizedFile.save();

		t.commit(false);
		t.getAttributes().put("publishedobjects", null);
		t.getAttributes().put("publishedobjectspernode", null);

		return localizedFile;
	}

	/**
	 * Create an image in the master node
	 *
	 * @return created image
	 * @throws Exception
	 */
	public ImageFile createImage() throws Exception {
		Transaction t =	TransactionManager.getCurrentTransaction();

		ImageFile file = t.createObject(ImageFile.class);
		file.setFileStream(GenericTestUtils.getPictureResource("blume.jpg"));
		file.setName("blume_1.jpg");
		file.setFolderId(master.getFolder().getId());
		file.getChannelSetId();
		file.save();

		t.commit(false);
		t.getAttributes().put("publishedobjects", null);
		t.getAttributes().put("publishedobjectspernode", null);

		return file;
	}

	/**
	 * Localize the given image to the given target channel
	 * @param channel target channel
	 * @param image image to be localized
	 * @return localized image
	 * @throws Exception
	 */
	public ImageFile localizeImage(Node channel, ImageFile image) throws Exception {
		Transaction t =	TransactionManager.getCurrentTransaction();

		ImageFile localizedImage = image.copy();
		// Passing the master image's channel set id ties the copy to the original as its
		// localization in the target channel.
		localizedImage.setChannelInfo(channel.getId(), image.getChannelSetId());
		localizedImage.save();

		t.commit(false);
		t.getAttributes().put("publishedobjects", null);
		t.getAttributes().put("publishedobjectspernode", null);

		return localizedImage;
	}

	/**
	 * Create a folder in the master node
	 *
	 * @return created folder
	 * @throws Exception
	 */
	public Folder createFolder() throws Exception {
		Transaction t =	TransactionManager.getCurrentTransaction();

		Folder folder = t.createObject(Folder.class);
		folder.setName("folder_1");
		folder.setMotherId(master.getFolder().getId());
		folder.getChannelSetId();
		folder.save();

		t.commit(false);
		t.getAttributes().put("publishedobjects", null);
		t.getAttributes().put("publishedobjectspernode", null);

		return folder;
	}

	/**
	 * Localize the given folder to the given target channel
	 * @param channel target channel
	 * @param folder folder to be localized
	 * @return localized folder
	 * @throws Exception
	 */
	public Folder localizeFolder(Node channel, Folder folder) throws Exception {
		Transaction t =	TransactionManager.getCurrentTransaction();

		Folder localizedFolder = folder.copy();
		// Passing the master folder's channel set id ties the copy to the original as its
		// localization in the target channel.
		localizedFolder.setChannelInfo(channel.getId(), folder.getChannelSetId());
		localizedFolder.save();

		t.commit(false);
		t.getAttributes().put("publishedobjects", null);
		t.getAttributes().put("publishedobjectspernode", null);

		return localizedFolder;
	}

	/**
	 * Create a content repository which will be used for the node.
	 * Entries will be created for pages (10007), files (10008) and folders (10002),
	 * and a datasource for the node's test database will be registered.
	 * @return created content repository
	 * @throws Exception
	 */
	private ContentRepository createDatasource(Integer nodeId, String name, boolean instantPublishing) throws Exception {
		Transaction t =	TransactionManager.getCurrentTransaction();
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

		ContentRepository cr = t.createObject(ContentRepository.class);
		cr.setName(name);
		cr.setInstantPublishing(instantPublishing);
		cr.setMultichannelling(false);
		cr.setBasepath(getBasePath());

		// Pages get "content" and files get "binarycontent" stored in the filesystem under
		// getBasePath(). Pages, files and folders each get an optimized "name" attribute.
		List<TagmapEntry> entries = cr.getEntries();
		entries.add(contentEntry);
		entries.add(binaryContentEntry);
		entries.add(pageNameEntry);
		entries.add(fileNameEntry);
		entries.add(folderNameEntry);

		cr.save();

		// The test database is keyed by node id, so the node must already be saved. createNode and
		// createChannel commit before calling this method.
		Map<String, String> handleProperties = getTestDatabase(nodeId).getSettingsMap();
		handleProperties.put("type", "jdbc");

		// The datasource properties start as a copy of the handle properties, so the extra keys
		// added below do not go into the handle settings.
		Map<String, String> dsProperties = new HashMap<>(handleProperties);
		dsProperties.put("autorepair2", "true");
		dsProperties.put("sanitycheck2", "true");
		dsProperties.put("multichannelling", "false");
		dsProperties.put("attribute.path", getBasePath());

		CNDatasource ds = (CNDatasource) PortalConnectorFactory.createDatasource(handleProperties, dsProperties);
		Assert.assertNotNull("Check whether datasource was created", ds);
		// Registered under the node id so the assert methods can look up this node's datasource. A
		// node not created by this helper has no entry.
		datasources.put(nodeId, ds);

		// set the connection settings in the contentrepository object
		DBUtils.executeUpdate("UPDATE contentrepository SET dbtype = ?, url = ?, username = ?, password = ? WHERE id = ?",
				new Object[] { "mysql", handleProperties.get("url"), handleProperties.get("username"), handleProperties.get("passwd"), cr.getId()});
		return cr;
	}

	/**
	 * Create a new node, and a datasource, so we can use that node to test CRs.
	 * @param hostName Hostname
	 * @param name Name of the root folder and the contentrepository
	 * @param instantPublishing
	 * @return The created Node object.
	 * @throws Exception On error
	 */
	public Node createNode(String hostName, String name, boolean instantPublishing) throws Exception {
		Transaction t =	TransactionManager.getCurrentTransaction();

		// create the node
		Node node = t.createObject(Node.class);
		node.setHostname(hostName);
		node.setPublishDir("/");
		node.setPublishFilesystem(true);

		Folder rootFolder = t.createObject(Folder.class);
		node.setFolder(rootFolder);
		rootFolder.setName(name);
		rootFolder.setPublishDir("/");
		// The node is saved and committed before the datasource is created, so node.getId() is
		// available as the key for the test database and datasource.
		node.save();
		t.commit(false);

		// create a new datasource for the node
		ContentRepository cr = createDatasource(ObjectTransformer.getInt(node.getId(), 0), name, instantPublishing);

		node.setPublishContentmap(true);
		// assign the datasource to the node
		node.setContentrepositoryId(cr.getId());
		node.save();
		t.commit(false);

		// Returns the node freshly loaded through the transaction instead of the instance that was
		// edited.
		return t.getObject(Node.class, node.getId());
	}

	/**
	 * Unlocalize the localized page using the REST API
	 * @param localizedPage localized page to unlocalize
	 * @throws Exception
	 */
	public void unlocalizePage(Page localizedPage) throws Exception {
		// Runs in a new transaction with full permissions. The transaction that is currently open
		// is not committed first.
		Transaction t = startTransactionWithPermissions(false);
		PageResourceImpl pageResource = new PageResourceImpl();
		pageResource.setTransaction(t);

		UnlocalizeRequest unlocalizeRequest = new UnlocalizeRequest();
		// Sets the largest possible foreground time. Recursion is off and only the page type is
		// listed, so the request covers just this one object.
		unlocalizeRequest.setForegroundTime(Integer.MAX_VALUE);
		unlocalizeRequest.setRecursive(false);
		unlocalizeRequest.setTypes(Arrays.asList(UnlocalizeRequest.Type.page));
		unlocalizeRequest.setChannelId(ObjectTransformer.getInt(channel.getId(), 0));

		// An id that cannot be converted becomes -1 here, while the channel id falls back to 0.
		GenericResponse response = pageResource.unlocalize(ObjectTransformer.getInt(localizedPage.getId(), -1), unlocalizeRequest);
		Assert.assertEquals("Check if the response is OK.", ResponseCode.OK, response.getResponseInfo().getResponseCode());
	}

	/**
	 * Unlocalize the localized image using the REST API
	 * @param localizedImage localized image to unlocalize
	 * @throws Exception
	 */
	public void unlocalizeImage(ImageFile localizedImage) throws Exception {
		Transaction t = startTransactionWithPermissions(false);
		ImageResourceImpl imageResource = new ImageResourceImpl();
		imageResource.setTransaction(t);

		UnlocalizeRequest unlocalizeRequest = new UnlocalizeRequest();
		// Sets the largest possible foreground time. Recursion is off and only the image type is
		// listed.
		unlocalizeRequest.setForegroundTime(Integer.MAX_VALUE);
		unlocalizeRequest.setRecursive(false);
		unlocalizeRequest.setTypes(Arrays.asList(UnlocalizeRequest.Type.image));
		unlocalizeRequest.setChannelId(ObjectTransformer.getInt(channel.getId(), 0));

		GenericResponse response = imageResource.unlocalize(ObjectTransformer.getInt(localizedImage.getId(), -1), unlocalizeRequest);
		Assert.assertEquals("Check if the response is OK.", ResponseCode.OK, response.getResponseInfo().getResponseCode());
	}

	/**
	 * Unlocalize the localized file using the REST API
	 * @param localizedFile localized file to unlocalize
	 * @throws Exception
	 */
	public void unlocalizeFile(File localizedFile) throws Exception {
		Transaction t = startTransactionWithPermissions(false);
		FileResourceImpl fileResource = new FileResourceImpl();
		fileResource.setTransaction(t);

		UnlocalizeRequest unlocalizeRequest = new UnlocalizeRequest();
		// Sets the largest possible foreground time. Recursion is off and only the file type is
		// listed.
		unlocalizeRequest.setForegroundTime(Integer.MAX_VALUE);
		unlocalizeRequest.setRecursive(false);
		unlocalizeRequest.setTypes(Arrays.asList(UnlocalizeRequest.Type.file));
		unlocalizeRequest.setChannelId(ObjectTransformer.getInt(channel.getId(), 0));

		GenericResponse response = fileResource.unlocalize(ObjectTransformer.getInt(localizedFile.getId(), -1), unlocalizeRequest);
		Assert.assertEquals("Check if the response is OK.", ResponseCode.OK, response.getResponseInfo().getResponseCode());
	}

	/**
	 * Unlocalize the localized folder using the REST API
	 * @param localizedFolder localized folder to unlocalize
	 * @throws Exception
	 */
	public void unlocalizeFolder(Folder localizedFolder) throws Exception {
		Transaction t = startTransactionWithPermissions(false);
		FolderResourceImpl folderResource = new FolderResourceImpl();
		folderResource.setTransaction(t);

		UnlocalizeRequest unlocalizeRequest = new UnlocalizeRequest();
		// Sets the largest possible foreground time. Recursion is off and only the folder type is
		// listed, so subfolders and their contents are not included.
		unlocalizeRequest.setForegroundTime(Integer.MAX_VALUE);
		unlocalizeRequest.setRecursive(false);
		unlocalizeRequest.setTypes(Arrays.asList(UnlocalizeRequest.Type.folder));
		unlocalizeRequest.setChannelId(ObjectTransformer.getInt(channel.getId(), 0));

		GenericResponse response = folderResource.unlocalize(ObjectTransformer.getInt(localizedFolder.getId(), -1), unlocalizeRequest);
		Assert.assertEquals("Check if the response is OK.", ResponseCode.OK, response.getResponseInfo().getResponseCode());
	}

	/**
	 * Create a node as channel and a datasource, so we can use that node to test CRs.
	 * @param master Master node
	 * @param hostName Hostname
	 * @param name Name of the root folder and the contentrepository
	 * @return The created Node object.
	 * @throws Exception On error
	 */
	public Node createChannel(Node master, String hostName, String name, boolean instantPublishing) throws Exception {
		Transaction t =	TransactionManager.getCurrentTransaction();

		// create a new node
		Node node = t.createObject(Node.class);
		node.setHostname(hostName);
		node.setPublishDir("/");
		node.setPublishFilesystem(true);
		node.setPublishContentmap(true);

		Folder rootFolder = t.createObject(Folder.class);
		node.setFolder(rootFolder);
		rootFolder.setName(name);
		rootFolder.setPublishDir("/");

		// set the channel master for the folder
		Folder masterRootFolder = master.getFolder();
		// This link makes the new node a channel of the master node.
		rootFolder.setChannelMaster(masterRootFolder);

		node.save();
		t.commit(false);

		// create a new datasource for the node
		ContentRepository cr = createDatasource(ObjectTransformer.getInt(node.getId(), 0), name, instantPublishing);

		node.setPublishContentmap(true);
		// assign the datasource to the node
		node.setContentrepositoryId(cr.getId());
		node.save();

		t.commit(false);

		// Returns the channel freshly loaded through the transaction.
		return t.getObject(Node.class, node.getId());
	}

	/**
	 * Get the base path
	 * @return base path
	 */
	public String getBasePath() {
		// Creates the CR base directory if it is missing, and fails the test if it cannot be
		// created. The same fixed path is returned every time.
		java.io.File diskBaseDir = new java.io.File(CR_BASE_PATH);
		if (!diskBaseDir.exists()) {
			Assert.assertTrue("Could not create directories for CR base directory", diskBaseDir.mkdirs());
		}

		return CR_BASE_PATH;
	}

	/**
	 * Check whether the given file is either included or excluded in the contentrepository of the given node
	 * @param node node
	 * @param file file to be checked
	 * @param expected true if the file is expected to be there, false if not
	 * @throws Exception
	 */
	public void assertFileInContentrepository(Node node, File file, boolean expected) throws Exception {
		CNDatasource ds = datasources.get(ObjectTransformer.getInt(node.getId(), 0));
		Assert.assertNotNull(node + " has no datasource", ds);
		// The content id is the object type followed by a dot and the object id. 10008 is the type
		// used for files in the tagmap entries.
		Resolvable crFile = PortalConnectorFactory.getContentObject("10008." + file.getId(), ds);
		if (expected) {
			Assert.assertNotNull("File " + file + " must exist in cr of " + node, crFile);
		} else {
			Assert.assertNull("File " + file + " must not exist in cr of " + node, crFile);
		}
	}

	/**
	 * Check whether the given page is either included or excluded in the contentrepository of the given node
	 * @param node node
	 * @param page page to be checked
	 * @param expected true if the page is expected to be there, false if not
	 * @return page from the contentrepository (may be null)
	 * @throws Exception
	 */
	public Resolvable assertPageInContentrepository(Node node, Page page, boolean expected) throws Exception {
		CNDatasource ds = datasources.get(ObjectTransformer.getInt(node.getId(), 0));
		Assert.assertNotNull(node + " has no datasource", ds);
		// Uses type 10007, the page type in the tagmap entries. The object is returned so callers
		// can inspect its attributes, and it is null when the page is absent.
		Resolvable crPage = PortalConnectorFactory.getContentObject("10007." + page.getId(), ds);
		if (expected) {
			Assert.assertNotNull("Page " + page + " must exist in cr of " + node, crPage);
		} else {
			Assert.assertNull("Page " + page + " must not exist in cr of " + node, crPage);
		}
		return crPage;
	}

	/**
	 * Check whether the given folder is either included or excluded in the contentrepository of the given node
	 * @param node node
	 * @param folder folder to be checked
	 * @param expected true if the folder is expected to be there, false if not
	 * @throws Exception
	 */
	public void assertFolderInContentrepository(Node node, Folder folder, boolean expected) throws Exception {
		CNDatasource ds = datasources.get(ObjectTransformer.getInt(node.getId(), 0));
		Assert.assertNotNull(node + " has no datasource", ds);
		// Uses type 10002, the folder type in the tagmap entries.
		Resolvable crFolder = PortalConnectorFactory.getContentObject("10002." + folder.getId(), ds);
		if (expected) {
			Assert.assertNotNull("Folder " + folder + " must exist in cr of " + node, crFolder);
		} else {
			Assert.assertNull("Folder " + folder + " must not exist in cr of " + node, crFolder);
		}
	}

	/**
	 * @return the channel
	 */
	public Node getChannel() {
		return channel;
	}

	/**
	 * @return the master
	 */
	public Node getMaster() {
		return master;
	}

	/**
	 * Set the instant publishing for both master and channel CR's
	 * @param instant true for instant, false for deferred publishing
	 * @throws Exception
	 */
	public void setInstant(boolean instant) throws Exception {
		// Both contentrepositories are changed in one new transaction and committed together at
		// the end.
		Transaction t = startTransactionWithPermissions(false);
		ContentRepository cr = t.getObject(ContentRepository.class, master.getContentrepositoryId(), true);
		cr.setInstantPublishing(instant);
		cr.save();

		cr = t.getObject(ContentRepository.class, channel.getContentrepositoryId(), true);
		cr.setInstantPublishing(instant);
		cr.save();

		t.commit(false);
	}
}
