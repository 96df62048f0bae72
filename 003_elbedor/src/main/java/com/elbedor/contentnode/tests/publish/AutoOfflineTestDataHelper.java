package com.elbedor.contentnode.tests.publish;

import com.elbedor.api.lib.cache.PortalCache;
import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.connector.PortalConnectorFactory;
import com.elbedor.contentnode.etc.ContentNodeHelper;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.object.ContentTag;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.TemplateTag;
import com.elbedor.contentnode.object.Value;
import com.elbedor.contentnode.object.parttype.FileURLPartType;
import com.elbedor.contentnode.object.parttype.PartType;
import com.elbedor.contentnode.tests.rendering.ContentNodeTestContext;
import com.elbedor.contentnode.tests.sandbox.AbstractGCNDBSandboxTest;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.lib.etc.NodePreferences;
import com.elbedor.sandboxmanager.api.model.SandboxException;
import com.elbedor.testutils.GenericTestUtils;
import com.elbedor.testutils.database.SQLUtils;
import com.elbedor.testutils.database.SQLUtilsFactory;
import com.elbedor.testutils.infrastructure.TestEnvironment;
import com.elbedor.testutils.sandbox.GCNSandbox;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.junit.Assert;

/**
 * Helper class for setup of sandbox and dataset (pages/files with dependencies) needed for Feature Auto Offline tests.
 */
public class AutoOfflineTestDataHelper {

	/**
	 * Enumeration of all possible settings for master and channel
	 */
	public static enum MCSetting {
		MASTER("m"), CHANNEL("c"), BOTH("b"), NONE("n");

		/**
		 * Short name of the setting
		 */
		protected String shortName;

		/**
		 * Instantiate the setting with the given short name
		 * @param shortName short name
		 */
		MCSetting(String shortName) {
			this.shortName = shortName;
		}

		/**
		 * Check whether this setting applies to the master
		 * @return true for MASTER and BOTH
		 */
		public boolean inMaster() {
			return this == MASTER || this == BOTH;
		}

		/**
		 * Check whether this setting applies to the channel
		 * @return true for CHANNEL and BOTH
		 */
		public boolean inChannel() {
			return this == CHANNEL || this == BOTH;
		}

		/**
		 * Get the short name for this object
		 * @return the short name
		 */
		public String getShortName() {
			return shortName;
		}
	}

	/**
	 * Enumeration of all inheritance values
	 */
	public static enum Inheritance {
		// the object is inherited from master (means, only one object is present)
		INHERITED("i"),
		// the object is localized (means, master and channel variants are present)
		LOCALIZED("l"),
		// the object is local (means, the object is present only in the channel)
		LOCAL("c");

		/**
		 * Short name for the setting
		 */
		protected String shortName;

		/**
		 * Instantiate this setting with the given short name
		 * @param shortName short name for the setting
		 */
		Inheritance(String shortName) {
			this.shortName = shortName;
		}

		/**
		 * Get the short name of this setting
		 * @return the short name
		 */
		public String getShortName() {
			return shortName;
		}

		/**
		 * Check whether the inheritance setting allows the combination of the given feature settings
		 * @param feature feature setting
		 * @param force force online setting
		 * @param dependency dependency setting
		 * @return true if the combination is allowed (and makes sense), false if not
		 */
		public boolean allows(MCSetting feature, MCSetting force, MCSetting dependency) {
			// INHERITED has only the master object, so a force setting can only be MASTER or NONE.
			// LOCAL has only the channel object, so every setting can only be CHANNEL or NONE.
			// LOCALIZED has both objects and allows everything.
			switch (this) {
			case INHERITED:
				if ((force != MCSetting.MASTER) && (force != MCSetting.NONE)) {
					return false;
				}
				break;
			case LOCALIZED:
				break;
			case LOCAL:
				if ((feature != MCSetting.CHANNEL) && (feature != MCSetting.NONE)) {
					return false;
				}
				if ((force != MCSetting.CHANNEL) && (force != MCSetting.NONE)) {
					return false;
				}
				if ((dependency != MCSetting.CHANNEL) && (dependency != MCSetting.NONE)) {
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
	 * Array of all boolean values
	 */
	public final static boolean[] FALSE_TRUE = new boolean[] { false, true };

	/**
	 * Id of the "file" construct
	 */
	public final static int FILEURL_CONSTRUCT_ID = 11;

	public Properties sandboxProperties;
	public Properties contextProperties;
	protected GCNSandbox sandbox;
	protected SQLUtils dbUtils;
	protected ContentNodeTestContext context;
	protected File pubDir;

	/**
	 * Map of channels.
	 * The first key is true when the Feature is activated for the master node. The second key is true when the Feature is activated for the channel.
	 */
	protected Map<Boolean, Map<Boolean, Node>> channels = new HashMap<Boolean, Map<Boolean, Node>>();
	@SuppressWarnings("synthetic-access")
	protected Map<Integer, Datasource> datasources = new HashMap<Integer, Datasource>();

	/**
	 * Map for file ids for all combinations of inheritance and mcsettings
	 */
	protected Map<String, Integer> fileIds = new HashMap<String, Integer>();

	/**
	 * List of page ids
	 */
	protected List<Object> pageIds = new Vector<Object>();

	/**
	 * Get the parameters for the tests
	 * @return test parameters
	 */
	public static Collection<Object[]> getTestParameters() {
		Collection<Object[]> testData = new java.util.Vector<Object[]>();

		for (boolean image : FALSE_TRUE) {
			for (Inheritance inheritance : Inheritance.values()) {
				for (MCSetting feature : MCSetting.values()) {
					for (MCSetting force : MCSetting.values()) {
						for (MCSetting dependency : MCSetting.values()) {
							// Yields 104 combinations per image flag, 208 in all: INHERITED allows
							// 4*2*4 = 32, LOCALIZED all 64, LOCAL 2*2*2 = 8.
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
	 * Prepare the sandbox and set the context properties
	 * @throws Exception
	 */
	public void prepareSandbox() throws Exception {
		// init config path
		GenericTestUtils.initConfigPathForCache();

		// init log4j
		GenericTestUtils.initLog4j();

		// Built from scratch and only completed after the sandbox exists; the db url and login set
		// first are replaced by the sandbox values below.
		contextProperties = new Properties();

		// initial db connection settings, replaced by the sandbox settings below
		contextProperties.setProperty("contentnode.db.settings.url",
				"jdbc:mysql://db-host.example:35059/multichannelling_tests_autocreate?characterEncoding=UTF8");
		contextProperties.setProperty("contentnode.db.settings.login", "node");

		// Random prefix keeps file paths of parallel or repeated runs apart.
		String prefix = "random_" + TestEnvironment.getRandomHash(5);

		// dbfile and path settings
		contextProperties.setProperty("config.dbfiles",
				"/tmp/" + prefix + "MultichannellingTest/content/dbfiles");
		contextProperties.setProperty("filepath", "/tmp/" + prefix + "MultichannellingTest");
		contextProperties.setProperty("contentnode.maxfilesize", "1048576");
		contextProperties.setProperty("contentnode.nodepath", "/tmp/" + prefix + "MultichannellingTest");
		contextProperties.setProperty("contentnode.feature.symlink_files", "False");
		contextProperties.setProperty("contentnode.feature.persistentscheduler", "True");
		contextProperties.setProperty("contentnode.global.config.mailhost", "mail.example");

		contextProperties.setProperty("contentnode.feature.inbox_to_email_optional", "false");
		contextProperties.setProperty("contentnode.feature.inbox_to_email", "false");
		contextProperties.setProperty("contentnode.feature.multichannelling", "true");

		sandbox = new GCNSandbox();
		// The sandbox is set up, its changelog is executed and a snapshot is taken. The snapshot
		// is restored here and again in destroySandbox.
		sandbox.reserve(4000);
		sandboxProperties = sandbox.setupGCNBare();
		sandbox.transferLocalGCNChangelog();
		sandbox.executeGCNChangelog();
		sandbox.createGCNSnapshot(false, false, false);

		// set the current db settings
		contextProperties.setProperty("contentnode.db.settings.url", sandboxProperties.getProperty("url") + "?characterEncoding=UTF8");
		contextProperties.setProperty("contentnode.db.settings.login", sandboxProperties.getProperty("username"));

		contextProperties.setProperty("gcnConfigKey",
				AbstractGCNDBSandboxTest.class.getResource("default_gcn_config.properties").toExternalForm());

		// allow both the mysql and the hsql driver
		contextProperties.setProperty("contentnode.global.config.contentrepository_driverclass", "__GTX__ARRAY__ mysql,hsql");
		contextProperties.setProperty("contentnode.global.config.contentrepository_driverclass.mysql", "com.mysql.jdbc.Driver");
		contextProperties.setProperty("contentnode.global.config.contentrepository_driverclass.hsql", "org.hsqldb.jdbcDriver");

		// Restoring the snapshot changes the database under any cached node objects, hence the
		// cache clear next.
		sandbox.restoreGCNSnapshot();
		// we have to flush all caches to really use this db.
		PortalCache.getCache("elbedor-nodeobjects").clear();

		dbUtils = SQLUtilsFactory.getSQLUtils(sandboxProperties);
		dbUtils.connectDatabase();
		// Start with empty logcmd and dependency tables, so every entry seen later comes from this
		// test.
		dbUtils.executeQueryManipulation("DELETE FROM logcmd");
		dbUtils.executeQueryManipulation("DELETE FROM dependencymap2");

		// create the context
		context = new ContentNodeTestContext(true, contextProperties);
		ContentNodeHelper.setLanguageId(1);

		NodePreferences prefs = context.getNodeConfig().getDefaultPreferences();
		// Published files are expected under filepath/content/publish/pub/, see
		// assertFileInFilesystem.
		pubDir = new java.io.File(prefs.getProperty("filepath") + java.io.File.separator + "content" + java.io.File.separator + "publish"
				+ java.io.File.separator + "pub" + java.io.File.separator);
	}

	/**
	 * Destroy the sandbox
	 * @throws Exception
	 */
	public void destroySandbox() throws Exception {
		// Caches are cleared and the db connection closed before the null check on sandbox, so
		// they are released even when it throws.
		if (context != null) {
			context.clearNodeObjectCache();
			context.clearPageStatusCache();
		}

		if (dbUtils != null) {
			dbUtils.disconnectDatabase();
		}

		if (sandbox == null) {
			throw new SandboxException("Could not free sandbox. This may be happening when the sandbox could not reserved during the setuponce.");
		}

		// The snapshot is restored before the sandbox is freed, so it is returned in its snapshot
		// state.
		sandbox.restoreGCNSnapshot();
		sandbox.free();
	}

	/**
	 * Get the key for the parameters
	 * @param image image flag
	 * @param inheritance inheritance
	 * @param feature feature setting
	 * @param force force online setting
	 * @param dependency dependency setting
	 * @return key
	 */
	public static String getKey(boolean image, Inheritance inheritance, MCSetting feature, MCSetting force, MCSetting dependency) {
		StringBuffer key = new StringBuffer();
		// One letter per position, e.g. image, LOCALIZED, MASTER, BOTH, NONE gives "tlmbn". The
		// positions have separate alphabets, so the shared letter "c" of LOCAL and CHANNEL never
		// makes two keys equal. createFile builds the same string for file and page names.
		key.append((image ? "t" : "f")).append(inheritance.getShortName()).append(feature.getShortName()).append(force.getShortName())
			.append(dependency.getShortName());
		return key.toString();
	}

	/**
	 * Create the objects needed for the different test combinations.
	 * @param runPublishProcess true when the initial publish process shall be run
	 * @param instantPublishing create instant publishing channels
	 * @throws Exception
	 */
	public void setUpTestData(boolean runPublishProcess, boolean instantPublishing) throws Exception {

		// Set the auto offline feature activated (globally).
		TransactionManager.getCurrentTransaction().getNodeConfig().getDefaultPreferences().setFeature(
				Feature.CONTENTFILE_AUTO_OFFLINE.toString().toLowerCase(), true);

		// Disable publish process
		dbUtils.executeQueryManipulation("UPDATE node SET disable_publish = 1, publish_fs = 0, publish_contentmap = 0");

		// Node and channel names encode the feature state of master and channel, e.g. ChannelOnOff
		// is a channel of a node with the feature but has it off itself.
		Node nodeOn = createNode("NodeOn", "NodeOn", true, instantPublishing);
		Node channelOnOn = createChannel(nodeOn, "ChannelOnOn", "ChannelOnOn", true, instantPublishing);
		Node channelOnOff = createChannel(nodeOn, "ChannelOnOff", "ChannelOnOff", false, instantPublishing);

		Map<Boolean, Node> nodeMap = new HashMap<Boolean, Node>();
		nodeMap.put(true, channelOnOn);
		nodeMap.put(false, channelOnOff);

		channels.put(true, nodeMap);
		Node nodeOff = createNode("NodeWithoutFeature", "NodeWithoutFeature", false, instantPublishing);
		Node channelOffOn = createChannel(nodeOff, "ChannelOffOn", "ChannelOffOn", true, instantPublishing);
		Node channelOffOff = createChannel(nodeOff, "ChannelOffOff", "ChannelOffOff", false, instantPublishing);

		nodeMap = new HashMap<Boolean, Node>();
		nodeMap.put(true, channelOffOn);
		nodeMap.put(false, channelOffOff);

		channels.put(false, nodeMap);

		// Create a template
		Template template = createTemplate(nodeOn.getFolder());

		// Create all files and pages
		Collection<Object[]> testParameters = getTestParameters();
		for (Object[] params : testParameters) {
			Boolean image = (Boolean) params[0];
			Inheritance inheritance = (Inheritance) params[1];
			MCSetting feature = (MCSetting) params[2];
			MCSetting force = (MCSetting) params[3];
			MCSetting dependency = (MCSetting) params[4];

			String key = getKey(image, inheritance, feature, force, dependency);
			// Files are keyed by getKey, so getTestFile finds each one with the same five
			// settings.
			fileIds.put(key, ObjectTransformer.getInteger(
					createFile(template, image, inheritance, feature, force, dependency).getId(), null));
		}

		// Run the publish process
		if (runPublishProcess) {
			context.startTransaction();
			Assert.assertEquals("Check publish status", 0, context.publish(false).getReturnCode());
		}
	}

	/**
	 * Add all dependencies by publishing all the pages and running the publish process
	 * @throws Exception
	 */
	public void addAllDependencies() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		for (Object pageId : pageIds) {
			Page page = t.getObject(Page.class, pageId, true);

			page.publish();
		}
		// Commit the page changes before the publish run so it sees them.
		t.commit(false);
		t.getAttributes().put("publishedobjects", null);
		t.getAttributes().put("publishedobjectspernode", null);

		// The publish run uses a fresh transaction and must end with return code 0.
		context.startTransaction();
		Assert.assertEquals("Check publish status", 0, context.publish(false).getReturnCode());
	}

	/**
	 * Remove all dependencies by taking all pages offline and running the publish process
	 * @throws Exception
	 */
	public void removeAllDependencies() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		for (Object pageId : pageIds) {
			Page page = t.getObject(Page.class, pageId, true);

			// Taking the pages offline removes the dependencies they have on the files during the
			// following publish run.
			page.takeOffline();
		}
		t.commit(false);
		t.getAttributes().put("publishedobjects", null);
		t.getAttributes().put("publishedobjectspernode", null);

		context.startTransaction();
		Assert.assertEquals("Check publish status", 0, context.publish(false).getReturnCode());
	}

	/**
	 * Get the test file
	 * @param image image flag
	 * @param inheritance inheritance setting
	 * @param feature feature setting
	 * @param force force online setting
	 * @param dependency dependency setting
	 * @return file
	 * @throws Exception
	 */
	public com.elbedor.contentnode.object.File getTestFile(boolean image, Inheritance inheritance, MCSetting feature, MCSetting force,
			MCSetting dependency) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// Only combinations produced by getTestParameters have an entry here.
		Integer fileId = fileIds.get(getKey(image, inheritance, feature, force, dependency));
		return t.getObject(com.elbedor.contentnode.object.File.class, fileId);
	}

	/**
	 * Create a template in the master node root folder
	 * @param folder node root folder
	 * @return created template
	 * @throws Exception
	 */
	public Template createTemplate(Folder folder) throws Exception {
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
	 * Create the test file
	 * @param template used template
	 * @param image image flag
	 * @param inheritance inheritance setting
	 * @param feature feature setting
	 * @param force force online setting
	 * @param dependency dependency setting
	 * @return created file
	 * @throws Exception
	 */
	public com.elbedor.contentnode.object.File createFile(Template template, boolean image, Inheritance inheritance, MCSetting feature,
			MCSetting force, MCSetting dependency) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		StringBuffer nameAppendix = new StringBuffer();
		nameAppendix.append(image ? "t" : "f").append(inheritance.getShortName()).append(feature.getShortName()).append(force.getShortName())
			.append(dependency.getShortName());

		Node channel = getChannel(feature);
		Node masterNode = channel.getMasterNodes().get(0);
		Folder masterRootFolder = masterNode.getFolder();
		com.elbedor.contentnode.object.File file = null;

		if (image) {
			file = t.createObject(ImageFile.class);
			file.setFileStream(GenericTestUtils.getPictureResource("blume.jpg"));
			file.setName("blume_" + nameAppendix.toString() + ".jpg");
		} else {
			file = t.createObject(com.elbedor.contentnode.object.File.class);
			file.setFileStream(new ByteArrayInputStream("This is the file contents".getBytes("UTF-8")));
			file.setName("textfile_" + nameAppendix.toString() + ".txt");
		}
		file.setFolderId(masterRootFolder.getId());

		// A LOCAL file is bound to the channel with no channel set of its own, so it exists only
		// there.
		if (inheritance == Inheritance.LOCAL) {
			file.setChannelInfo(channel.getId(), null);
		}

		switch (force) {
		case MASTER:
		case BOTH:
			file.setForceOnline(true);
			break;
		// A channel force setting marks this object only when it is the channel object itself. For
		// LOCALIZED it is applied to the localized copy below.
		case CHANNEL:
			if (inheritance == Inheritance.LOCAL) {
				file.setForceOnline(true);
			}
			break;
		default:
			// do nothing;
		}
		file.save();
		t.commit(false);

		// The published-object attributes of the transaction are reset after each commit, so the
		// next step starts with them empty.
		t.getAttributes().put("publishedobjects", null);
		t.getAttributes().put("publishedobjectspernode", null);

		if (inheritance == Inheritance.LOCALIZED) {
			com.elbedor.contentnode.object.File localizedFile = file.copy();

			// The copy joins the master file's channel set, so it becomes the channel variant of
			// that file.
			localizedFile.setChannelInfo(channel.getId(), file.getChannelSetId());
			// the localized copy is forced online only if the force setting applies to the channel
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

		// create the page in the master
		Page masterPage = t.createObject(Page.class);
		masterPage.setFolderId(masterRootFolder.getId());
		masterPage.setTemplateId(template.getId(), true);
		masterPage.setName("Page " + nameAppendix);
		// The template's "file" tag must have a FileURLPartType as its first value; the page
		// always links to the master file, not to its localized copy.
		ContentTag tag = masterPage.getContentTag("file");
		Value value = tag.getValues().get(0);
		PartType partType = value.getPartType();
		if (partType instanceof FileURLPartType) {
			((FileURLPartType) partType).setTargetFile(file);
		} else {
			Assert.fail("parttype should be a FileURLPartType");
		}
		masterPage.save();
		t.commit(false);
		pageIds.add(masterPage.getId());

		// create the localized page
		Page localizedPage = masterPage.copy();
		localizedPage.setChannelInfo(channel.getId(), masterPage.getChannelSetId());
		localizedPage.save();
		t.commit(false);
		pageIds.add(localizedPage.getId());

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
			// do nothing;
		}
		t.commit(false);
		t.getAttributes().put("publishedobjects", null);
		t.getAttributes().put("publishedobjectspernode", null);

		return file;
	}

	/**
	 * Get the channel with the given feature setting
	 * @param feature feature setting
	 * @return channel
	 */
	public Node getChannel(MCSetting feature) {
		// MASTER means the feature is on for the master node but off for the channel; CHANNEL
		// means it is off for the master but on for the channel. This follows the key order of the
		// channels map.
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
			return null;
		}
	}

	/**
	 * creates and registers a datasource for the provided node
	 *
	 * @param node The node for which to create a datasource
	 * @return the handle properties of the datasource
	 * @throws Exception if creating the datasource fails
	 */
	@SuppressWarnings("synthetic-access")
	public Map<String, String> createDatasource(Node node) throws Exception {
		Map<String, String> handleProps = new HashMap<String, String>();

		handleProps.put("type", "jdbc");
		handleProps.put("driverClass", "org.hsqldb.jdbcDriver");
		// One in-memory hsql database per hostname, so hostnames must differ between nodes to keep
		// their repositories apart.
		handleProps.put("url", "jdbc:hsqldb:mem:" + node.getHostname());
		handleProps.put("shutDownCommand", "SHUTDOWN");
		Map<String, String> dsProps = new HashMap<String, String>();
		dsProps.put("sanitycheck2", "true");
		dsProps.put("autorepair2", "true");
		Datasource datasource = PortalConnectorFactory.createDatasource(handleProps, dsProps);

		Assert.assertNotNull("Check whether datasource was created", datasource);
		datasources.put(ObjectTransformer.getInteger(node.getId(), null), datasource);

		return handleProps;
	}

	/**
	 * creates and returns a new node
	 *
	 * @param hostName Hostname of the node
	 * @param name Name of the node
	 * @param feature true if the feature shall be activated on the node
	 * @param instantPublishing true if instant publishing shall be used
	 * @return new node
	 * @throws Exception
	 */
	public Node createNode(String hostName, String name, boolean feature, boolean instantPublishing) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Node node = t.createObject(Node.class);

		node.setHostname(hostName);
		node.setPublishDir("/");
		node.setPublishFilesystem(true);

		Folder rootFolder = t.createObject(Folder.class);

		node.setFolder(rootFolder);
		rootFolder.setName(name);
		rootFolder.setPublishDir("/");

		// Save and commit before creating the datasource, which is registered under the node id.
		node.save();
		t.commit(false);

		Map<String, String> handleProperties = createDatasource(node);

		ContentRepository cr = t.createObject(ContentRepository.class);

		cr.setName(name);
		cr.setInstantPublishing(instantPublishing);
		cr.save();

		node.setPublishContentmap(true);
		node.setContentrepositoryId(cr.getId());
		node.save();
		t.commit(false);

		// Points the content repository at the same in-memory database as the registered
		// datasource, so the CR checks read what publishing wrote. Needs the committed repository
		// id.
		DBUtils.executeUpdate("UPDATE contentrepository SET dbtype = ?, url = ?, username = ?, password = ? WHERE id = ?",
				new Object[] {"hsql", handleProperties.get("url"), "sa", "", cr.getId()});

		if (feature) {
			node.activateFeature(Feature.CONTENTFILE_AUTO_OFFLINE);
		}

		// The node is loaded again from the transaction after saving and feature activation.
		return t.getObject(Node.class, node.getId());
	}

	/**
	 * creates and returns a new channel for the master node
	 *
	 * @param master master node
	 * @param hostName Hostname of the channel
	 * @param name Name of the channel
	 * @param feature true if the feature shall be activated on the node
	 * @param instantPublishing true if instant publishing shall be used
	 * @return new channel
	 * @throws Exception
	 */
	public Node createChannel(Node master, String hostName, String name, boolean feature, boolean instantPublishing) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Node node = t.createObject(Node.class);

		node.setHostname(hostName);
		node.setPublishDir("/");
		node.setPublishFilesystem(true);

		Folder rootFolder = t.createObject(Folder.class);

		node.setFolder(rootFolder);
		rootFolder.setName(name);
		rootFolder.setPublishDir("/");
		Folder masterRootFolder = master.getFolder();

		// Linking the root folder to the master root folder is what makes this node a channel of
		// the master.
		rootFolder.setChannelMaster(masterRootFolder);

		node.save();
		t.commit(false);

		Map<String, String> handleProperties = createDatasource(node);

		ContentRepository cr = t.createObject(ContentRepository.class);

		cr.setName(name);
		cr.setInstantPublishing(instantPublishing);
		cr.save();

		node.setPublishContentmap(true);
		node.setContentrepositoryId(cr.getId());
		node.save();
		t.commit(false);

		// Same repository setup as in createNode.
		DBUtils.executeUpdate("UPDATE contentrepository SET dbtype = ?, url = ?, username = ?, password = ? WHERE id = ?",
				new Object[] {"hsql", handleProperties.get("url"), "sa", "", cr.getId()});

		if (feature) {
			node.activateFeature(Feature.CONTENTFILE_AUTO_OFFLINE);
		}

		return t.getObject(Node.class, node.getId());
	}

	/**
	 * Asserts that the exist state of the given file in the FS meets the expectation
	 *
	 * @param node the node to check
	 * @param file the file to check
	 * @param expected true if the file must exist in FS, false if not
	 * @throws Exception
	 */
	@SuppressWarnings("synthetic-access")
	public void assertFileInFilesystem(Node node, com.elbedor.contentnode.object.File file, boolean expected) throws Exception {
		Folder folder = file.getFolder();
		// Expected path is pubDir/hostname/node publish dir/folder publish dir/file name.
		java.io.File nodeBaseDir = new java.io.File(pubDir, node.getHostname());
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
	 * Asserts that the exist state of the given file in the CR meets the expectation
	 *
	 * @param node the node to check
	 * @param file the file to check
	 * @param expected true if the file must exist in CR, false if not
	 * @throws Exception
	 */
	@SuppressWarnings("synthetic-access")
	public void assertFileInContentrepository(Node node, com.elbedor.contentnode.object.File file, boolean expected) throws Exception {
		Datasource datasource = datasources.get(node.getId());

		Assert.assertNotNull(node + " has no datasource", datasource);
		// The check is made on the variant the node actually sees; for an inherited file that is
		// the file itself.
		com.elbedor.contentnode.object.File channelVariant = file.getChannelVariant(node);
		Resolvable obj = PortalConnectorFactory.getContentObject("10008." + channelVariant.getId(), datasource);
		if (expected) {
			Assert.assertNotNull("File " + channelVariant + " must exist in cr of " + node, obj);
		} else {
			Assert.assertNull("File " + channelVariant + " must not exist in cr of " + node, obj);
		}
		// When the node has its own variant, the master object must not be written to that node's
		// repository as well.
		if (!channelVariant.equals(file)) {
			obj = PortalConnectorFactory.getContentObject("10008." + file.getId(), datasource);
			Assert.assertNull("File " + file + " must not exist in cr of " + node + ", because it is different than the channelset variant", obj);
		}
	}
}
