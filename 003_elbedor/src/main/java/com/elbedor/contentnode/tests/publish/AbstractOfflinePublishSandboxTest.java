package com.elbedor.contentnode.tests.publish;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.connector.PortalConnectorFactory;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.object.ContentTag;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.TemplateTag;
import com.elbedor.contentnode.object.Value;
import com.elbedor.contentnode.object.parttype.FileURLPartType;
import com.elbedor.contentnode.object.parttype.PartType;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;
import com.elbedor.testutils.GenericTestUtils;

import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Assert;
import org.junit.ClassRule;

/**
 * Shared fixture for the offline-publish sandbox tests. All state is static, so nodes, files and
 * pages are created once per test class and shared by every parameterized instance; subclasses
 * must not rely on a fresh setup per test.
 */
@GCNFeature(set = { Feature.MULTICHANNELLING })
public class AbstractOfflinePublishSandboxTest {
	/**
	 * Test context
	 */
	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	/**
	 * Array with booleans for looping
	 */
	public final static boolean[] FALSE_TRUE = { false, true };

	/**
	 * Construct id for node.file tag
	 */
	public final static int FILEURL_CONSTRUCT_ID = 11;

	/**
	 * Map where the first key determines, whether the feature should be activated in the
	 * master (true) or channel (false).
	 * The second key determines, whether the channel should contain the feature (true) or not (false).
	 */
	protected static Map<Boolean, Map<Boolean, Node>> channels = new HashMap<>();

	/**
	 * Master node for foreign objects
	 */
	protected static Node foreignMaster;

	/**
	 * Channel node for foreign objects
	 */
	protected static Node foreignChannel;

	/**
	 * Map holding datasources for each node
	 */
	protected static Map<Integer, Datasource> datasources = new HashMap<>();

	/**
	 * Map for file Ids by key
	 */
	protected static Map<String, Integer> fileIds = new HashMap<>();

	/**
	 * List of page Ids
	 */
	protected static List<Integer> pageIds = new Vector<>();

	/**
	 * Get all possible test parameters
	 * @return collection of test parameters
	 */
	public static Collection<Object[]> getTestParameters() {
		// Builds every combination that Inheritance.allows accepts. That is 32 INHERITED (force
		// only MASTER or NONE), 64 LOCALIZED and 8 LOCAL combinations, so 104 for each image value
		// and 208 in total. The array order (image, inheritance, feature, force, dependency) must
		// match the subclass constructors.
		Collection<Object[]> testData = new Vector<>();
		for (boolean image : FALSE_TRUE) {
			for (Inheritance inheritance : Inheritance.values()) {
				for (MCSetting feature : MCSetting.values()) {
					for (MCSetting force : MCSetting.values()) {
						for (MCSetting dependency : MCSetting.values()) {
							if (inheritance.allows(feature, force, dependency)) {
								testData.add(new Object[] { image, inheritance, feature, force, dependency });
							}
						}
					}
				}
			}
		}

		return testData;
	}

	/**
	 * Prepare sandbox for all tests
	 * @throws Exception
	 */
	public static void prepareSandbox() throws Exception {
		testContext.getDBSQLUtils().executeQueryManipulation("DELETE FROM dependencymap2");
	}

	/**
	 * Create a key from the given parameters
	 * @param image true if an image shall be created, false for an ordinary file
	 * @param inheritance inheritance
	 * @param feature activation of the feature
	 * @param force force online setting
	 * @param dependency dependencies
	 * @param foreign true if the file is in the foreign node, false if not
	 * @return key
	 */
	public static String getKey(boolean image, Inheritance inheritance, MCSetting feature, MCSetting force,
			MCSetting dependency, boolean foreign) {
		// Every short name is one character, so the key always has six characters and is unique
		// per combination. For example, image true, LOCALIZED, MASTER, BOTH, NONE, not foreign
		// gives "tlmbns". The same letter at different positions, such as "c" for LOCAL and
		// CHANNEL, cannot collide.
		StringBuffer key = new StringBuffer();
		key.append(image ? "t" : "f").append(inheritance.getShortName()).append(feature.getShortName()).append(
				force.getShortName()).append(dependency.getShortName()).append(foreign ? "f" : "s");
		return key.toString();
	}

	/**
	 * Set up one node, two channels for each channel setting (activating the feature in the master,
	 * activating the feature in the channel, activating the feature in master and channel, deactivating
	 * the feature in master and channel), two datasources for one node. Each node has content repositories.
	 * For each combination (except the ones in which inheritance makes force/dependency impossible), one file
	 * and two pages is created. Initially, one page has no dependencies, the other one has. The File is
	 * published in a runPublishProcess. If instantPublishing is disabled, the dependencymap is filled by
	 * tagmap entries, which cause dependencies from any pages in the node to all folders
	 * @param runPublishProcess true to perform a publish process, false if not
	 * @param instantPublishing true to enable instant publishing for the content repositories
	 * @throws Exception
	 */
	public static void setUpTestData(boolean runPublishProcess, boolean instantPublishing) throws Exception {
		// Keys are built with foreign false, which matches the getTestFile overload without the
		// foreign flag.
		setUpTestData(runPublishProcess, instantPublishing, false);
	}

	/**
	 * Set up one node, two channels for each channel setting (activating the feature in the master,
	 * activating the feature in the channel, activating the feature in master and channel, deactivating
	 * the feature in master and channel), two datasources for one node. Each node has content repositories.
	 * For each combination (except the ones in which inheritance makes force/dependency impossible), one file
	 * and two pages is created. Initially, one page has no dependencies, the other one has. The File is
	 * published in a runPublishProcess. If instantPublishing is disabled, the dependencymap is filled by
	 * tagmap entries, which cause dependencies from any pages in the node to all folders
	 * @param runPublishProcess true to perform a publish process, false if not
	 * @param instantPublishing true to enable instant publishing for the content repositories
	 * @param foreign true to also create the foreign nodes and place the pages there
	 * @throws Exception
	 */
	public static void setUpTestData(boolean runPublishProcess, boolean instantPublishing, boolean foreign)
			throws Exception {
		// set the default feature for files to auto offline
		TransactionManager.getCurrentTransaction().getNodeConfig().getDefaultPreferences().setFeature(
				Feature.CONTENTFILE_AUTO_OFFLINE.toString().toLowerCase(), true);

		// Set disable_publish true
		testContext.getDBSQLUtils().executeQueryManipulation("UPDATE node SET disable_publish = 1, publish_fs = 0, publish_contentmap = 0");

		// The foreign nodes must exist before any createFile call, because createFile reads
		// foreignChannel when foreign is true. They always get the feature and never use instant
		// publishing.
		if (foreign) {
			foreignMaster = createNode("ForeignMaster", "ForeignMaster", true, false);
			foreignChannel = createChannel(foreignMaster, "ForeignChannel", "ForeignChannel", true, false);
		}

		Node nodeOn = createNode("NodeOn", "NodeOn", true, instantPublishing);
		Node channelOnOn = createChannel(nodeOn, "ChannelOnOn", "ChannelOnOn", true, instantPublishing);
		Node channelOnOff = createChannel(nodeOn, "ChannelOnOff", "ChannelOnOff", false, instantPublishing);
		Map<Boolean, Node> nodeMap = new HashMap<>();
		nodeMap.put(true, channelOnOn);
		nodeMap.put(false, channelOnOff);
		channels.put(true, nodeMap);

		Node nodeOff = createNode("NodeWithoutFeature", "NodeWithoutFeature", false, instantPublishing);
		Node channelOffOn = createChannel(nodeOff, "ChannelOffOn", "ChannelOffOn", true, instantPublishing);
		Node channelOffOff = createChannel(nodeOff, "ChannelOffOff", "ChannelOffOff", false, instantPublishing);
		nodeMap = new HashMap<>();
		nodeMap.put(true, channelOffOn);
		nodeMap.put(false, channelOffOff);
		channels.put(false, nodeMap);

		// A single template in the master root folder is used for the pages of all nodes.
		Template template = createTemplate(nodeOn.getFolder());
		Collection<Object[]> testParameters = getTestParameters();
		for (Object[] params : testParameters) {
			Boolean image = (Boolean) params[0];
			Inheritance inheritance = (Inheritance) params[1];
			MCSetting feature = (MCSetting) params[2];
			MCSetting force = (MCSetting) params[3];
			MCSetting dependency = (MCSetting) params[4];
			// Each file id is stored under its key so getTestFile can find it. A duplicate key
			// would overwrite the earlier id.
			String key = getKey(image, inheritance, feature, force, dependency, foreign);
			fileIds.put(key, ObjectTransformer.getInteger(
					createFile(template, image, inheritance, feature, force, dependency, foreign).getId(), null));
		}

		if (runPublishProcess) {
			// The publish process is run in a new transaction, and a return code of 0 is required.
			testContext.getContext().startTransaction();
			Assert.assertEquals("Check publish status", 0, testContext.getContext().publish(false).getReturnCode());
		}
	}

	/**
	 * Add all page dependencies
	 * @throws Exception
	 */
	public static void addAllDependencies() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		for (Integer pageId : pageIds) {
			Page page = t.getObject(Page.class, pageId, true);
			page.publish();
		}
		// These pages must be committed before the publish run; otherwise the run would not pick
		// up the new dependencies. The published-object attributes are cleared so the following
		// publish starts with no leftover records, as after every commit in this class.
		t.commit(false);
		t.getAttributes().put("publishedobjects", null);
		t.getAttributes().put("publishedobjectspernode", null);
		testContext.getContext().startTransaction();
		Assert.assertEquals("Check publish status", 0, testContext.getContext().publish(false).getReturnCode());
	}

	/**
	 * Remove all page dependencies
	 * @throws Exception
	 */
	public static void removeAllDependencies() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		for (Integer pageId : pageIds) {
			Page page = t.getObject(Page.class, pageId, true);
			page.takeOffline();
		}
		t.commit(false);
		t.getAttributes().put("publishedobjects", null);
		t.getAttributes().put("publishedobjectspernode", null);
		testContext.getContext().startTransaction();
		Assert.assertEquals("Check publish status", 0, testContext.getContext().publish(false).getReturnCode());
	}

	/**
	 * Get the test file
	 * @param image true if an image shall be created, false for an ordinary file
	 * @param inheritance inheritance
	 * @param feature activation of the feature
	 * @param force force online setting
	 * @param dependency dependencies
	 * @return test file
	 * @throws Exception
	 */
	public File getTestFile(boolean image, Inheritance inheritance, MCSetting feature, MCSetting force,
			MCSetting dependency) throws Exception {
		return getTestFile(image, inheritance, feature, force, dependency, false);
	}

	/**
	 * Get the test file
	 * @param image true if an image shall be created, false for an ordinary file
	 * @param inheritance inheritance
	 * @param feature activation of the feature
	 * @param force force online setting
	 * @param dependency dependencies
	 * @param foreign true to get the foreign file, false for standard setup
	 * @return test file
	 * @throws Exception
	 */
	public File getTestFile(boolean image, Inheritance inheritance, MCSetting feature, MCSetting force,
			MCSetting dependency, boolean foreign) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Integer fileId = fileIds.get(getKey(image, inheritance, feature, force, dependency, foreign));
		return t.getObject(File.class, fileId);
	}

	/**
	 * Create and return a test template containing a file url tag
	 * @param folder folder
	 * @return template
	 * @throws Exception
	 */
	public static Template createTemplate(Folder folder) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Template template = t.createObject(Template.class);
		template.setName("Template using file");
		template.setMlId(1);
		template.setSource("<node file>");

		TemplateTag tag = t.createObject(TemplateTag.class);
		tag.setConstructId(FILEURL_CONSTRUCT_ID);
		tag.setEnabled(true);
		tag.setPublic(true);
		tag.setName("file");
		template.getTemplateTags().put("file", tag);

		template.setFolderId(folder.getId());
		template.save();

		t.commit(false);

		return template;
	}

	/**
	 * Create and return a test file for the node (and channel)
	 * @param template template for the test page
	 * @param image true if an image shall be created, false for an ordinary file
	 * @param inheritance inheritance
	 * @param feature activation of the feature
	 * @param force force online setting
	 * @param dependency dependencies
	 * @param foreign true if the file shall be created in the foreign node
	 * @return file
	 * @throws Exception
	 */
	public static File createFile(Template template, boolean image, Inheritance inheritance, MCSetting feature,
			MCSetting force, MCSetting dependency, boolean foreign) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		String nameAppendix = getKey(image, inheritance, feature, force, dependency, foreign);
		// The file always lives in the master root folder of the channel that matches the feature
		// setting. Only LOCAL files are bound to the channel itself, through setChannelInfo with
		// no channel set.
		Node channel = getChannel(feature);
		Node masterNode = channel.getMasterNodes().get(0);
		Folder masterRootFolder = masterNode.getFolder();
		File file = null;
		if (image) {
			file = t.createObject(ImageFile.class);
			file.setFileStream(GenericTestUtils.getPictureResource("blume.jpg"));
			file.setName("blume_" + nameAppendix.toString() + ".jpg");
		} else {
			file = t.createObject(File.class);
			file.setFileStream(new ByteArrayInputStream("This is the file contents".getBytes("UTF-8")));
			file.setName("textfile_" + nameAppendix.toString() + ".txt");
		}
		file.setFolderId(masterRootFolder.getId());

		if (inheritance == Inheritance.LOCAL) {
			file.setChannelInfo(channel.getId(), null);
		}

		// For INHERITED, BOTH behaves like MASTER, because only the master object exists. A
		// channel-only force takes effect here only for a local file. For LOCALIZED, it is applied
		// to the localized copy below.
		switch (force) {
		case MASTER:
		case BOTH:
			file.setForceOnline(true);
			break;

		case CHANNEL:
			if (inheritance == Inheritance.LOCAL) {
				file.setForceOnline(true);
			}
			break;

		default:
			break;
		}
		file.save();
		t.commit(false);
		t.getAttributes().put("publishedobjects", null);
		t.getAttributes().put("publishedobjectspernode", null);

		// The localized copy joins the master file's channel set. Its force flag is set explicitly
		// in both branches, so it reflects only the channel side of the force setting.
		if (inheritance == Inheritance.LOCALIZED) {
			File localizedFile = file.copy();
			localizedFile.setChannelInfo(channel.getId(), file.getChannelSetId());
			switch (force) {
			case BOTH:
			case CHANNEL:
				localizedFile.setForceOnline(true);
				break;

			default:
				localizedFile.setForceOnline(false);
				break;
			}
			localizedFile.save();

			t.commit(false);
			t.getAttributes().put("publishedobjects", null);
			t.getAttributes().put("publishedobjectspernode", null);
		}

		// With foreign set, the pages are placed in the foreign node, while the file stays in the
		// master node chosen above.
		if (foreign) {
			channel = foreignChannel;
			masterNode = channel.getMasterNodes().get(0);
			masterRootFolder = masterNode.getFolder();
		}

		Page masterPage = t.createObject(Page.class);
		masterPage.setFolderId(masterRootFolder.getId());
		masterPage.setTemplateId(template.getId(), true);
		masterPage.setName("Page " + nameAppendix);
		// The template tag "file" is public, so every page carries a content tag "file". Its first
		// value must come from the file URL construct, and that value links the page to the file.
		ContentTag tag = masterPage.getContentTag("file");
		Value value = tag.getValues().iterator().next();
		PartType partType = value.getPartType();
		if (partType instanceof FileURLPartType) {
			((FileURLPartType) partType).setTargetFile(file);
		} else {
			Assert.fail("parttype should be a FileURLPartType");
		}
		masterPage.save();
		t.commit(false);
		pageIds.add(masterPage.getId());

		// A localized page is created in the channel for every combination, even LOCAL. Both page
		// ids are recorded so that addAllDependencies and removeAllDependencies cover them.
		Page localizedPage = masterPage.copy();
		localizedPage.setChannelInfo(channel.getId(), masterPage.getChannelSetId());
		localizedPage.save();
		t.commit(false);
		pageIds.add(localizedPage.getId());

		// Publishing a page creates its dependency on the file. NONE leaves both pages
		// unpublished.
		switch (dependency) {
		case MASTER:
			masterPage.publish();
			break;

		case BOTH:
			masterPage.publish();
			localizedPage.publish();
			break;

		case CHANNEL:
			localizedPage.publish();
			break;

		default:
			break;
		}
		t.commit(false);
		t.getAttributes().put("publishedobjects", null);
		t.getAttributes().put("publishedobjectspernode", null);

		return file;
	}

	/**
	 * Get the channel matching the given feature activation setting
	 * @param feature activation of the feature in master and/or channel
	 * @return requested node
	 */
	public static Node getChannel(MCSetting feature) {
		// The outer key of channels is whether the master node has the feature, and the inner key
		// is whether the channel has it. So MASTER means the master has it and the channel does
		// not, and CHANNEL means the master lacks it and the channel has it.
		switch (feature) {
		case MASTER:
			return channels.get(true).get(false);

		case BOTH:
			return channels.get(true).get(true);

		case CHANNEL:
			return channels.get(false).get(true);

		case NONE:
			return channels.get(false).get(false);

		default:
			Assert.fail("Cannot get channel setting for " + feature);
		}
		return null;
	}

	/**
	 * Creates a datasource for the given node
	 * @return properties for the datasource
	 */
	public static Map<String, String> createDatasource(Node node) throws Exception {
		// now create a datasource

		Map<String, String> handleProps = new HashMap<>();
		// This is an in-memory HSQL database named after the hostname, so every node needs a
		// distinct hostname; nodes with the same hostname would share one database. The url in the
		// returned properties is later written into the node's content repository.
		handleProps.put("type", "jdbc");
		handleProps.put("driverClass", "org.hsqldb.jdbcDriver");
		handleProps.put("url", "jdbc:hsqldb:mem:" + node.getHostname());
		handleProps.put("shutDownCommand", "SHUTDOWN");

		Map<String, String> dsProps = new HashMap<>();
		dsProps.put("sanitycheck2", "true");
		dsProps.put("autorepair2", "true");
		Datasource datasource = PortalConnectorFactory.createDatasource(handleProps, dsProps);

		Assert.assertNotNull("Check whether datasource was created", datasource);

		// Datasources are keyed by node id, so the node must already be saved and committed before
		// this is called.
		datasources.put(ObjectTransformer.getInteger(node.getId(), null), datasource);
		return handleProps;
	}

	/**
	 * Creates a node and a datasource for this node
	 * @return created node
	 */
	// transaction is set to committed after this is called
	public static Node createNode(String hostName, String name, boolean feature, boolean instantPublishing) throws Exception {
		// Nothing is published for this node because of the update in setUpTestData, since that
		// update only touches nodes that already existed.
		Transaction t = TransactionManager.getCurrentTransaction();

		// create and save master node
		Node node = t.createObject(Node.class);
		node.setHostname(hostName);
		node.setPublishDir("/");
		node.setPublishFilesystem(true);

		// create rootfolder, save it and connect it to the node
		Folder rootFolder = t.createObject(Folder.class);
		node.setFolder(rootFolder);
		rootFolder.setName(name);
		rootFolder.setPublishDir("/");
		node.save();

		// This commit gives the node its id, which createDatasource needs.
		t.commit(false);

		Map<String, String> handleProperties = createDatasource(node);

		// create a new contentRepository and save it
		ContentRepository cr = t.createObject(ContentRepository.class);
		cr.setName(name);
		cr.setInstantPublishing(instantPublishing);
		cr.save();

		// set publish_contentmap true
		node.setPublishContentmap(true);
		node.setContentrepositoryId(cr.getId());
		node.save();

		t.commit(false);
		// The content repository is pointed at the same in-memory database as the node's
		// datasource. This step bypasses the object layer and therefore runs after the commit.
		DBUtils.executeUpdate("UPDATE contentrepository SET dbtype = ?, url = ?, username = ?, password = ? WHERE id = ?",
				new Object[] { "hsql", handleProperties.get("url"), "sa", "", cr.getId() });

		if (!instantPublishing) {
			ContentNodeTestDataUtils.addTagmapEntryAllTypes(cr, 1, "node.id", "node_id", null, false, false, true, -1, null, null);
		}
		if (feature) {
			node.activateFeature(Feature.CONTENTFILE_AUTO_OFFLINE);
		}

		// The node is reloaded from the transaction so the caller gets the saved state, including
		// the CR assignment.
		return t.getObject(Node.class, node.getId());
	}

	/**
	 * Create and save a channel for this node
	 * Assign the master node to it
	 */
	public static Node createChannel(Node master, String hostName, String name, boolean feature, boolean instantPublishing)
			throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// create and save channel
		Node node = t.createObject(Node.class);
		node.setHostname(hostName);
		node.setPublishDir("/");
		node.setPublishFilesystem(true);

		// create rootfolder, save it and connect it to the channel
		Folder rootFolder = t.createObject(Folder.class);
		node.setFolder(rootFolder);
		rootFolder.setName(name);
		rootFolder.setPublishDir("/");
		Folder masterRootFolder = master.getFolder();
		// Making the root folder a channel of the master's root folder is what turns this node
		// into a channel of the master.
		rootFolder.setChannelMaster(masterRootFolder);
		node.save();
		t.commit(false);

		Map<String, String> handleProperties = createDatasource(node);

		// create a new contentRepository and save it
		ContentRepository cr = t.createObject(ContentRepository.class);
		cr.setName(name);
		cr.setInstantPublishing(instantPublishing);
		cr.save();

		// set publish_contentmap true
		node.setPublishContentmap(true);
		node.setContentrepositoryId(cr.getId());
		node.save();

		t.commit(false);

		DBUtils.executeUpdate("UPDATE contentrepository SET dbtype = ?, url = ?, username = ?, password = ? WHERE id = ?",
				new Object[] { "hsql", handleProperties.get("url"), "sa", "", cr.getId() });
		if (!instantPublishing) {
			ContentNodeTestDataUtils.addTagmapEntryAllTypes(cr, 1, "node.id", "node_id", null, false, false, true, -1, null, null);
		}
		if (feature) {
			node.activateFeature(Feature.CONTENTFILE_AUTO_OFFLINE);
		}

		return t.getObject(Node.class, node.getId());
	}

	/**
	 * Assert file in filesystem of node
	 * @param node node
	 * @param file file
	 * @param expected true to expect the file
	 * @throws Exception
	 */
	public void assertFileInFilesystem(Node node, File file, boolean expected) throws Exception {
		Folder folder = file.getFolder();
		// The published path is the publish directory, then the hostname, then the node publish
		// dir, then the folder publish dir, then the file name.
		java.io.File nodeBaseDir = new java.io.File(testContext.getPubDir(), node.getHostname());
		java.io.File nodePubDir = new java.io.File(nodeBaseDir, node.getPublishDir());
		java.io.File folderPubDir = new java.io.File(nodePubDir, folder.getPublishDir());
		java.io.File publishedFile = new java.io.File(folderPubDir, file.getName());
		if (expected) {
			Assert.assertTrue("File " + publishedFile + " must exist", publishedFile.exists());
		} else {
			Assert.assertFalse("File " + publishedFile + " must not exist", publishedFile.exists());
		}
	}

	/**
	 * Assert file in contentrepository of node
	 * @param node node
	 * @param file file
	 * @param expected true to expect the file
	 * @throws Exception
	 */
	public void assertFileInContentrepository(Node node, File file, boolean expected) throws Exception {
		Datasource datasource = datasources.get(node.getId());
		Assert.assertNotNull(node + " has no datasource", datasource);
		// If the node has its own variant of the file, that variant's id is expected in the CR,
		// and the master's id must then be absent.
		File channelVariant = file.getChannelVariant(node);
		if (channelVariant == null) {
			channelVariant = file;
		}
		// The content id is formed as "10008." followed by the object id.
		Resolvable crFile = PortalConnectorFactory.getContentObject("10008." + channelVariant.getId(), datasource);
		if (expected) {
			Assert.assertNotNull("File " + channelVariant + " must exist in cr of " + node, crFile);
		} else {
			Assert.assertNull("File " + channelVariant + " must not exist in cr of " + node, crFile);
		}
		if (!channelVariant.equals(file)) {
			crFile = PortalConnectorFactory.getContentObject("10008." + file.getId(), datasource);
			Assert.assertNull("File " + file + " must not exist in cr of " + node
					+ ", because it is different than the channelset variant", crFile);
		}
	}

	/**
	 * Enum for inheritance
	 */
	public static enum Inheritance {
		INHERITED("i"), LOCALIZED("l"), LOCAL("c");

		protected String shortName;

		Inheritance(String shortName) {
			this.shortName = shortName;
		}

		/**
		 * Get the short name
		 * @return short name
		 */
		public String getShortName() {
			return shortName;
		}

		/**
		 * Check whether the given combination of feature, force and dependency can be set
		 * @param feature activation of the feature
		 * @param force force online setting
		 * @param dependency dependencies
		 * @return true if possible, false if not
		 */
		public boolean allows(MCSetting feature, MCSetting force, MCSetting dependency) {
			switch (this) {
			case INHERITED:
				// An inherited file has no channel object, so force is limited to MASTER or NONE;
				// BOTH would only duplicate MASTER.
				if (force != MCSetting.MASTER && force != MCSetting.NONE) {
					return false;
				}
				break;

			case LOCALIZED:
				// allow any combination
				break;

			case LOCAL:
				// A local file has no master object, so every setting must be CHANNEL or NONE.
				if (feature != MCSetting.CHANNEL && feature != MCSetting.NONE) {
					return false;
				}
				if (force != MCSetting.CHANNEL && force != MCSetting.NONE) {
					return false;
				}
				if (dependency != MCSetting.CHANNEL && dependency != MCSetting.NONE) {
					return false;
				}
				break;

			default:
				return false;
			}
			return true;
		}
	}

	/**
	 * Enum for multichannelling settings
	 */
	public static enum MCSetting {
		MASTER("m"), CHANNEL("c"), BOTH("b"), NONE("n");

		protected String shortName;

		MCSetting(String shortName) {
			this.shortName = shortName;
		}

		/**
		 * Check whether the setting includes the master
		 * @return true for master, false if not
		 */
		public boolean inMaster() {
			return this == MASTER || this == BOTH;
		}

		/**
		 * Check whether the setting includes the channel
		 * @return true for channel, false if not
		 */
		public boolean inChannel() {
			return this == CHANNEL || this == BOTH;
		}

		/**
		 * Get short name
		 * @return short name
		 */
		public String getShortName() {
			return shortName;
		}
	}
}
