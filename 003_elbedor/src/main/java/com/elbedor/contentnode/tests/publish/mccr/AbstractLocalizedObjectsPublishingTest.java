package com.elbedor.contentnode.tests.publish.mccr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.connector.PortalConnectorFactory;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.TagmapEntry;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.rest.model.request.UnlocalizeRequest;
import com.elbedor.contentnode.rest.model.request.UnlocalizeRequest.Type;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.resource.impl.FileResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.FolderResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.ImageResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.PageResourceImpl;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.lib.datasource.mccr.MCCRDatasource;
import com.elbedor.testutils.GenericTestUtils;
import com.elbedor.testutils.database.SQLUtils;
import com.elbedor.testutils.database.SQLUtilsFactory;
import com.elbedor.testutils.database.TestDatabase;
import com.elbedor.testutils.database.pool.TestDatabaseRepository;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;

/**
 * Abstract class that create master - channel hierarchy of contentrepository tables.
 */
public class AbstractLocalizedObjectsPublishingTest {


	/**
	 * Enum for object type.
	 */
	public enum ObjectType {
		PAGE("page"), IMAGE("image"), FILE("file"), FOLDER("folder");

		private String shortName;

		private ObjectType(String shortName) {
			this.shortName = shortName;
		}

		public String getShortName() {
			return shortName;
		}

	};

	@Rule
	public DBTestContext testContext = new DBTestContext();

	public static final String CR_DIRNAME = "CR";

	protected MCCRDatasource datasource;

	protected Node master;

	protected TestDatabase testDatabase;

	protected SQLUtils testDbUtils;

	protected Node channel;

	/**
	 * Get all the data collections.
	 * @return
	 */
	static Collection<Object[]> getTestParameters() {

		// Each parameter set holds one ObjectType, in declaration order. That gives four runs:
		// PAGE, IMAGE, FILE, FOLDER.
		Collection<Object[]> testData = new Vector<Object[]>();

		for (ObjectType objectType : ObjectType.values()) {
			testData.add(new Object[] { objectType });
		}

		return testData;
	}

	/**
	 * This runs only cleanup for a database that was actually created. If setUpTestData was never
	 * reached, testDatabase is null and nothing is dropped.
	 */
	@After
	public void tearDown() throws Exception {
		// drop database
		if (testDatabase != null) {
			if (this.testDbUtils != null) {
				this.testDbUtils.disconnectDatabase();
			}
			// A separate SQLUtils is used, connected without selecting a database, because the
			// test database itself is being removed.
			SQLUtils testDbUtils = SQLUtilsFactory.getSQLUtils(testDatabase);
			testDbUtils.connectWithoutSelectingDatabase();
			testDbUtils.removeDatabase();
			testDbUtils.disconnectDatabase();
		}
	}

	/**
	 * Create the basic test setting procedure.
	 * @param runPublishProcess if it should run the publish process again, the first run is on set up
	 * @throws Exception
	 */
	public void setUpTestData(boolean runPublishProcess, boolean instantPublishing) throws Exception {
		// enable CR FILESYSTEM ATTRIBUTES feature
		testContext.getContext().getNodeConfig().getDefaultPreferences().setFeature(Feature.CR_FILESYSTEM_ATTRIBUTES.name().toLowerCase(), true);

		// The random name must be set before createDatabase so each test class gets its own
		// database. tearDown drops that database again.
		testDatabase = TestDatabaseRepository.getMySQLNewStableDatabase();
		testDbUtils = SQLUtilsFactory.getSQLUtils(testDatabase);
		testDbUtils.connectDatabase();
		testDatabase.setRandomDatabasename(getClass().getSimpleName());
		testDbUtils.createDatabase();
		testDbUtils.selectDatabase(testDatabase.getDBName());

		// Commit and begin a transaction
		testContext.startTransactionWithPermissions(false);

		master = createNode("masterNode", "masterNode", instantPublishing);

		channel = createChannel(master, "channelNode", "channelNode", instantPublishing);

		// run publish for the first time
		runPublishProcess();
		if (runPublishProcess) {
			// run publish for the second time
			runPublishProcess();
		}
	}

	/**
	 * Run the publish process
	 * @throws Exception
	 */
	public void runPublishProcess() throws Exception {
		// A new transaction is started for every publish run. Any return code other than 0 fails
		// the test.
		testContext.getContext().startTransaction();
		assertEquals("Check publish status", 0, testContext.getContext().publish(true).getReturnCode());
	}

	/**
	 * Create a new template
	 * @return template
	 * @throws Exception
	 */
	public Template createTemplate(Folder folder) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// create template
		Template template = t.createObject(Template.class);
		template.setName("Template using file");
		template.setMlId(1);
		// The template renders only the page name. A page's published content therefore follows
		// its name.
		template.setSource("<node page.name>");
		template.setFolderId(folder.getId());
		template.save();

		// The same transaction keeps being used after commit(false) by the calling helpers.
		t.commit(false);

		return template;
	}

	/**
	 * Create a new page
	 * @return page
	 * @throws Exception
	 */
	public Page createPage() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// create page
		Page page = t.createObject(Page.class);
		// Every call creates a new template in the master root folder.
		page.setTemplateId(createTemplate(master.getFolder()).getId(), true);
		page.setName("page_test1");
		// All created objects live in the master root folder. The channel sees them through its
		// channel root folder.
		page.setFolderId(master.getFolder().getId());
		page.getChannelSetId();
		page.save();

		t.commit(false);

		// Only pages are published explicitly. Files, images and folders are only saved.
		page.publish();
		t.commit(false);

		// reset references (force reloading)
		t.getAttributes().put("publishedobjects", null);
		t.getAttributes().put("publishedobjectspernode", null);

		return page;
	}

	/**
	 * Create a new file
	 * @return file
	 * @throws Exception
	 */
	public File createFile() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// create file
		File file = t.createObject(File.class);
		file.setFileStream(new ByteArrayInputStream("This is the file contents".getBytes("UTF-8")));
		file.setName("textfile_1.txt");
		file.setFolderId(master.getFolder().getId());
		file.getChannelSetId();
		file.save();

		t.commit(false);

		// reset references (force reloading)
		t.getAttributes().put("publishedobjects", null);
		t.getAttributes().put("publishedobjectspernode", null);

		return file;
	}

	/**
	 * Create a new image
	 * @return image
	 * @throws Exception
	 */
	public ImageFile createImage() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// create imagefile
		ImageFile file = t.createObject(ImageFile.class);
		file.setFileStream(GenericTestUtils.getPictureResource("blume.jpg"));
		file.setName("blume_1.jpg");
		file.setFolderId(master.getFolder().getId());
		file.getChannelSetId();
		file.save();

		t.commit(false);

		// reset references (force reloading)
		t.getAttributes().put("publishedobjects", null);
		t.getAttributes().put("publishedobjectspernode", null);

		return file;
	}

	/**
	 * Create a new folder
	 * @return folder
	 * @throws Exception
	 */
	public Folder createFolder() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// create folder
		Folder folder = t.createObject(Folder.class);
		folder.setName("folder_1");
		folder.setMotherId(master.getFolder().getId());
		folder.getChannelSetId();
		folder.save();

		t.commit(false);

		// reset references (force reloading)
		t.getAttributes().put("publishedobjects", null);
		t.getAttributes().put("publishedobjectspernode", null);

		return folder;
	}

	/**
	 * Create a new data source for the CR
	 * @return map with datasource properties
	 * @throws Exception
	 */
	private Map<String, String> createDatasource() throws Exception {
		Map<String, String> handleProperties = testDatabase.getSettingsMap();

		handleProperties.put("type", "jdbc");
		// dsProperties initialisation
		Map<String, String> dsProperties = new HashMap<>(handleProperties);
		// The copy keeps the handle settings ("type", url, user) and adds the multichannelling
		// options only to the datasource properties.
		dsProperties.put("autorepair2", "true");
		dsProperties.put("sanitycheck2", "true");
		dsProperties.put("multichannelling", "true");
		// This must be the same directory as the repository basepath set in createNode. Otherwise
		// attributes stored on the filesystem cannot be read back.
		dsProperties.put("attribute.path", getBasePath());

		// This replaces the datasource field. Only createNode calls this method, and createChannel
		// creates no repository. So the channel is read through the master's repository by
		// switching the channel on this datasource.
		datasource = (MCCRDatasource)PortalConnectorFactory.createMultichannellingDatasource(handleProperties, dsProperties);
		assertNotNull("Check whether datasource was created", datasource);
		return dsProperties;
	}

	/**
	 * Create a node with a multichannelling content repository
	 *
	 * @param hostName
	 * @param name
	 * @param instantPublishing
	 * @return
	 * @throws Exception
	 */

	public Node createNode(String hostName, String name, boolean instantPublishing) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// create node
		Node node = t.createObject(Node.class);
		node.setHostname(hostName);
		node.setPublishDir("/");
		node.setPublishFilesystem(true);

		// creates a root folder for the node
		Folder rootFolder = t.createObject(Folder.class);
		node.setFolder(rootFolder);
		rootFolder.setName(name);
		rootFolder.setPublishDir("/");
		node.save();
		t.commit(false);

		// create tagmap entries
		// tagmap object IDs
		TagmapEntry contentEntry = t.createObject(TagmapEntry.class);
		contentEntry.setMapname("content");
		// 10007 is the same type prefix used for page lookups. 10008 is used for files and 10002
		// for folders.
		contentEntry.setObject(10007);
		// Content and binary content are stored on the filesystem. This relies on the
		// CR_FILESYSTEM_ATTRIBUTES feature enabled in setUpTestData.
		contentEntry.setFilesystem(true);
		contentEntry.setAttributeTypeId(5);

		TagmapEntry binaryContentEntry = t.createObject(TagmapEntry.class);
		binaryContentEntry.setMapname("binarycontent");
		binaryContentEntry.setObject(10008);
		binaryContentEntry.setFilesystem(true);
		binaryContentEntry.setAttributeTypeId(6);

		// for properties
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

		// The returned map carries the test database's url, username and passwd. Those are written
		// into the repository row below.
		Map<String, String> handleProperties = createDatasource();
		// creation of contententry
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

		// add node to contententry
		node.setPublishContentmap(true);
		// Only the master node gets a repository. The channel publishes into it through its
		// channel root folder.
		node.setContentrepositoryId(cr.getId());
		node.save();

		// The repository must be saved and committed, so its id exists, before the raw UPDATE
		// points it at the test database.
		t.commit(false);
		// set cr attributes
		// dbtype(mysql), url, username, password
		DBUtils.executeUpdate(
				"UPDATE contentrepository SET dbtype = ?, url = ?, username = ?, password = ? WHERE id = ?", new Object[] {
						"mysql", handleProperties.get("url"), handleProperties.get("username"),
						handleProperties.get("passwd"), cr.getId() });

		// return the object from the DB
		return t.getObject(Node.class, node.getId());
	}

	/**
	 * Unlocalize page.
	 *
	 * @param localizedPage
	 * @throws Exception
	 */
	public void unlocalizePage(Page localizedPage) throws Exception {
		// Each unlocalize call starts a fresh transaction with permissions, and the REST resource
		// is bound to it.
		Transaction t = testContext.startTransactionWithPermissions(false);
		// rest calls
		PageResourceImpl pageResource = new PageResourceImpl();
		pageResource.setTransaction(t);

		// unlocalize the page
		UnlocalizeRequest unlocalizeRequest = new UnlocalizeRequest();
		// With the maximum foreground time, the call is not expected to be handed off, so the
		// response reflects the finished operation.
		unlocalizeRequest.setForegroundTime(Integer.MAX_VALUE);
		unlocalizeRequest.setRecursive(false);
		// Only the given object is unlocalized, not its children.
		unlocalizeRequest.setTypes(Arrays.asList(Type.page));
		// The channel id falls back to 0 and the object id to -1 if they cannot be read as ints.
		unlocalizeRequest.setChannelId(ObjectTransformer.getInt(channel.getId(), 0));
		GenericResponse response = pageResource.unlocalize(ObjectTransformer.getInt(localizedPage.getId(), -1),
				unlocalizeRequest);

		assertEquals("Check if the response is OK.", ResponseCode.OK, response.getResponseInfo().getResponseCode());
	}

	/**
	 * Unlocalize image
	 *
	 * @param localizedImage
	 * @throws Exception
	 */
	public void unlocalizeImage(ImageFile localizedImage) throws Exception {
		Transaction t = testContext.startTransactionWithPermissions(false);
		// rest calls
		ImageResourceImpl imageResource = new ImageResourceImpl();
		imageResource.setTransaction(t);

		// unlocalize the image
		UnlocalizeRequest unlocalizeRequest = new UnlocalizeRequest();
		unlocalizeRequest.setForegroundTime(Integer.MAX_VALUE);
		unlocalizeRequest.setRecursive(false);
		unlocalizeRequest.setTypes(Arrays.asList(Type.image));
		unlocalizeRequest.setChannelId(ObjectTransformer.getInt(channel.getId(), 0));
		GenericResponse response = imageResource.unlocalize(ObjectTransformer.getInt(localizedImage.getId(), -1),
				unlocalizeRequest);

		assertEquals("Check if the response is OK.", ResponseCode.OK, response.getResponseInfo().getResponseCode());
	}

	/**
	 * Unlocalize file
	 *
	 * @param localizedFile
	 * @throws Exception
	 */
	public void unlocalizeFile(File localizedFile) throws Exception {
		Transaction t = testContext.startTransactionWithPermissions(false);
		// rest calls
		FileResourceImpl fileResource = new FileResourceImpl();
		fileResource.setTransaction(t);

		// unlocalize the file
		UnlocalizeRequest unlocalizeRequest = new UnlocalizeRequest();
		unlocalizeRequest.setForegroundTime(Integer.MAX_VALUE);
		unlocalizeRequest.setRecursive(false);
		unlocalizeRequest.setTypes(Arrays.asList(Type.file));
		unlocalizeRequest.setChannelId(ObjectTransformer.getInt(channel.getId(), 0));
		GenericResponse response = fileResource.unlocalize(ObjectTransformer.getInt(localizedFile.getId(), -1),
				unlocalizeRequest);

		assertEquals("Check if the response is OK.", ResponseCode.OK, response.getResponseInfo().getResponseCode());
	}

	/**
	 * Unlocalize folder
	 *
	 * @param localizedFolder
	 * @throws Exception
	 */
	public void unlocalizeFolder(Folder localizedFolder) throws Exception {
		Transaction t = testContext.startTransactionWithPermissions(false);
		// rest calls
		FolderResourceImpl folderResource = new FolderResourceImpl();
		folderResource.setTransaction(t);

		// unlocalize the folder
		UnlocalizeRequest unlocalizeRequest = new UnlocalizeRequest();
		unlocalizeRequest.setForegroundTime(Integer.MAX_VALUE);
		unlocalizeRequest.setRecursive(false);
		unlocalizeRequest.setTypes(Arrays.asList(Type.folder));
		unlocalizeRequest.setChannelId(ObjectTransformer.getInt(channel.getId(), 0));
		GenericResponse response = folderResource.unlocalize(ObjectTransformer.getInt(localizedFolder.getId(), -1),
				unlocalizeRequest);

		assertEquals("Check if the response is OK.", ResponseCode.OK, response.getResponseInfo().getResponseCode());
	}

	/**
	 * Create a channel node. Channel node does not have an own content repository. Its root folder is a channel of the master's root folder.
	 *
	 * @param master
	 * @param hostName
	 * @param name
	 * @param instantPublishing
	 * @return node
	 * @throws Exception
	 */
	public Node createChannel(Node master, String hostName, String name, boolean instantPublishing) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// create node
		Node node = t.createObject(Node.class);
		node.setHostname(hostName);
		node.setPublishDir("/");
		node.setPublishFilesystem(true);
		node.setPublishContentmap(true);

		// creates a root folder for the node
		Folder rootFolder = t.createObject(Folder.class);
		node.setFolder(rootFolder);
		rootFolder.setName(name);
		rootFolder.setPublishDir("/");

		Folder masterRootFolder = master.getFolder();
		// Making the channel root a channel of the master root is what turns this node into a
		// channel of the master.
		rootFolder.setChannelMaster(masterRootFolder);
		node.save();
		t.commit(false);


		// return the object from the DB
		return t.getObject(Node.class, node.getId());
	}

	/**
	 * Get the CR base directory in the temp directory, creating it if necessary.
	 *
	 * @return base dir path.
	 */
	public String getBasePath() {
		// The directory is <java.io.tmpdir>/CR, for example /tmp/CR. It is shared by every test
		// that runs in the same JVM.
		java.io.File baseDir = new java.io.File(System.getProperty("java.io.tmpdir"));
		java.io.File diskBaseDir = new java.io.File(baseDir, CR_DIRNAME);

		if (!diskBaseDir.exists()) {
			// The assertion fails only if the directory was missing and could not be created.
			assertTrue("Could not create directories for CR base directory", diskBaseDir.mkdirs());
		}

		return diskBaseDir.getAbsolutePath();
	}

	/**
	 * Asserts that the given file must or must not exist in the content repository for the specified node.
	 *
	 * @param node
	 *            node for which the file must or must not exist in the content repository
	 * @param file
	 *            file that must or must not exist in the content repository
	 * @param expected
	 *            true if file is expected to exist, false if not
	 * @throws Exception
	 */
	public void assertFileInContentrepository(Node node, File file, boolean expected) throws Exception {
		assertNotNull(node + " has no datasource", datasource);
		// The datasource is shared, so setChannel changes which channel every later lookup
		// resolves against until it is set again. The node id falls back to 0 if it cannot be read
		// as an int.
		datasource.setChannel(ObjectTransformer.getInt(node.getId(), 0));
		// binary content tagmap object ID: 10008
		Resolvable crFile = PortalConnectorFactory.getContentObject("10008." + file.getId(), datasource);

		if (expected) {
			assertNotNull("File " + file + " must exist in cr of " + node, crFile);
		} else {
			assertNull("File " + file + " must not exist in cr of " + node, crFile);
		}
	}

	/**
	 * Asserts that the given page must or must not exist in the content repository for the specified node.
	 *
	 * @param node
	 *            node for which the page must or must not exist in the content repository
	 * @param page
	 *            page that must or must not exist in node
	 * @param expected
	 *            true if page is expected to exist, false if not
	 * @throws Exception
	 */
	public Resolvable assertPageInContentrepository(Node node, Page page, boolean expected) throws Exception {
		// Unlike the other helpers, the channel is set before the null check.
		datasource.setChannel(ObjectTransformer.getInt(node.getId(), 0));
		assertNotNull(node + " has no datasource", datasource);
		// content tagmap object ID: 10007
		Resolvable crPage = PortalConnectorFactory.getContentObject("10007." + page.getId(), datasource);

		if (expected) {
			assertNotNull("Page " + page + " must exist in cr of " + node, crPage);
		} else {
			assertNull("Page " + page + " must not exist in cr of " + node, crPage);
		}

		// The repository object is returned for further checks. It is null when expected is false.
		return crPage;

	}

	/**
	 * Assert that the given folder is or is not in the content repository for the specified node.
	 *
	 * @param node
	 * @param folder
	 * @param expected
	 *            true if the folder is expected to be in the map, false if not
	 * @throws Exception
	 */
	public void assertFolderInContentrepository(Node node, Folder folder, boolean expected) throws Exception {
		assertNotNull(node + " has no datasource", datasource);
		datasource.setChannel(ObjectTransformer.getInt(node.getId(), 0));
		// content tagmap object ID: 10002
		Resolvable crFolder = PortalConnectorFactory.getContentObject("10002." + folder.getId(), datasource);
		if (expected) {
			assertNotNull("Folder " + folder + " must exist in cr of " + node, crFolder);
		} else {
			assertNull("Folder " + folder + " must not exist in cr of " + node, crFolder);
		}
	}

	/**
	 * Asserts that page is or is not the same on the master node and on the channel
	 *
	 * @param page
	 *            page to compare
	 * @param shouldContentIdsBeDifferent
	 *            true if contentids of the page's attributes should be different
	 * @param shouldAttributesBeDifferent
	 *            true if page's attributes should be different
	 * @throws Exception
	 */
	public void assertPageEquality(Page page, boolean shouldContentIdsBeDifferent, boolean shouldAttributesBeDifferent)
			throws Exception {
		// The channel is switched between the two lookups, so the master version and the channel
		// version of the same id are fetched. Afterwards the datasource stays set to the channel.
		datasource.setChannel(ObjectTransformer.getInt(master.getId(), 0));
		Resolvable resolvable = PortalConnectorFactory.getContentObject("10007." + page.getId(), datasource);

		datasource.setChannel(ObjectTransformer.getInt(channel.getId(), 0));
		Resolvable localizedResolvable = PortalConnectorFactory.getContentObject("10007." + page.getId(), datasource);

		// The contentid is checked on its own flag, so a test can expect equal attributes under
		// different content ids, or the reverse.
		assertStringAttrEquality("contentid", resolvable, localizedResolvable, shouldContentIdsBeDifferent, 0, "");
		assertStringAttrEquality("name", resolvable, localizedResolvable, shouldAttributesBeDifferent, 0, "");
		assertStringAttrEquality("content", resolvable, localizedResolvable, shouldAttributesBeDifferent,
				ObjectTransformer.getInt(page.getChannelSetId(), 0), "10007");
	}

	/**
	 * Asserts that file is or is not the same on master node and on the channel
	 *
	 * @param file
	 *            file to compare
	 * @param shouldContentIdsBeDifferent
	 *            true if contentids of the file's attributes should be different
	 * @param shouldAttributesBeDifferent
	 *            true if file's attributes should be different
	 * @throws Exception
	 */
	public void assertFileEquality(File file, boolean shouldContentIdsBeDifferent, boolean shouldAttributesBeDifferent)
			throws Exception {
		datasource.setChannel(ObjectTransformer.getInt(master.getId(), 0));
		Resolvable resolvable = PortalConnectorFactory.getContentObject("10008." + file.getId(), datasource);

		datasource.setChannel(ObjectTransformer.getInt(channel.getId(), 0));
		Resolvable localizedResolvable = PortalConnectorFactory.getContentObject("10008." + file.getId(), datasource);

		assertStringAttrEquality("contentid", resolvable, localizedResolvable, shouldContentIdsBeDifferent, 0, "");
		assertStringAttrEquality("name", resolvable, localizedResolvable, shouldAttributesBeDifferent, 0, "");
		// Files are compared on their raw bytes, not on a string value.
		assertBinaryAttrEquality("binarycontent", resolvable, localizedResolvable, shouldAttributesBeDifferent,
				ObjectTransformer.getInt(file.getChannelSetId(), 0), "10008");
	}

	/**
	 * Asserts that folder is or is not the same on master node and on the channel
	 *
	 * @param folder
	 *            folder to compare
	 * @param shouldContentIdsBeDifferent
	 *            true if contentids of the folder's attributes should be different
	 * @param shouldAttributesBeDifferent
	 *            true if folder's attributes should be different
	 * @throws Exception
	 */
	public void assertFolderEquality(Folder folder, boolean shouldContentIdsBeDifferent,
			boolean shouldAttributesBeDifferent) throws Exception {
		datasource.setChannel(ObjectTransformer.getInt(master.getId(), 0));
		Resolvable resolvable = PortalConnectorFactory.getContentObject("10002." + folder.getId(), datasource);

		datasource.setChannel(ObjectTransformer.getInt(channel.getId(), 0));
		Resolvable localizedResolvable = PortalConnectorFactory.getContentObject("10002." + folder.getId(), datasource);

		assertStringAttrEquality("contentid", resolvable, localizedResolvable, shouldContentIdsBeDifferent, 0, "");
		assertStringAttrEquality("name", resolvable, localizedResolvable, shouldAttributesBeDifferent, 0, "");
	}

	private void assertStringAttrEquality(String attrName, Resolvable first, Resolvable second,
			boolean shouldBeDifferent, int channelSetId, String objectType) throws Exception {
		// Both objects must exist in the repository. A missing attribute becomes null and fails
		// the assertNotNull checks below.
		String resolvableAttr = ObjectTransformer.getString(first.get(attrName), null);
		String localizedResolvableAttr = ObjectTransformer.getString(second.get(attrName), null);
		assertNotNull("Attribute " + attrName + " of master object should not be null.", resolvableAttr);
		assertNotNull("Attribute " + attrName + " of channel object should not be null.", localizedResolvableAttr);

		if (shouldBeDifferent) {
			assertFalse(attrName + " attribute should be different", resolvableAttr.equals(localizedResolvableAttr));
		} else {
			assertTrue(attrName + " attribute should be equal", resolvableAttr.equals(localizedResolvableAttr));
		}
	}

	private void assertBinaryAttrEquality(String attrName, Resolvable first, Resolvable second,
			boolean shouldBeDifferent, int channelSetId, String objectType) throws Exception {
		// Binary values are compared by content with Arrays.equals, not by reference.
		byte[] resolvableBinContent = ObjectTransformer.getBinary(first.get(attrName), null);
		byte[] localizedResolvableBinContent = ObjectTransformer.getBinary(second.get(attrName), null);
		assertNotNull("Attribute " + attrName + " of master object should not be null.", resolvableBinContent);
		assertNotNull("Attribute " + attrName + " of channel object should not be null.", localizedResolvableBinContent);

		if (shouldBeDifferent) {
			assertFalse("Binary content attribute should be different",
					Arrays.equals(resolvableBinContent, localizedResolvableBinContent));
		} else {
			assertTrue("Binary content attribute should be equal",
					Arrays.equals(resolvableBinContent, localizedResolvableBinContent));
		}
	}

	/**
	 * The channel node
	 * @return channel
	 */
	public Node getChannel() {
		return channel;
	}

	/**
	 * The master node
	 * @return master
	 */
	public Node getMaster() {
		return master;
	}
}
