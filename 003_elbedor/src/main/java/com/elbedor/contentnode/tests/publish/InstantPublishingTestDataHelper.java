package com.elbedor.contentnode.tests.publish;

import com.elbedor.api.lib.cache.PortalCache;
import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.connector.PortalConnectorFactory;
import com.elbedor.contentnode.etc.ContentNodeHelper;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.ObjectTag;
import com.elbedor.contentnode.object.ObjectTagDefinition;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.TagmapEntry;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.rest.resource.impl.FolderResourceImpl;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.resource.FolderResource;
import com.elbedor.contentnode.tests.rendering.ContentNodeTestContext;
import com.elbedor.contentnode.tests.sandbox.AbstractGCNDBSandboxTest;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.lib.etc.NodePreferences;
import com.elbedor.sandboxmanager.api.model.SandboxException;
import com.elbedor.testutils.GenericTestUtils;
import com.elbedor.testutils.database.SQLUtils;
import com.elbedor.testutils.database.SQLUtilsFactory;
import com.elbedor.testutils.infrastructure.TestEnvironment;
import com.elbedor.testutils.sandbox.GCNSandbox;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Assert;

/**
 * Test fixture for instant publishing tests: reserves a sandbox database, builds nodes that each
 * publish into their own in-memory HSQL content repository, and checks what ended up in those
 * repositories.
 */
public class InstantPublishingTestDataHelper {
	/**
	 * Id of the page url construct
	 */
	public final static int PAGEURL_CONSTRUCT_ID = 9;

	public Properties contextProperties;

	public Properties sandboxProperties;

	protected GCNSandbox sandbox;

	protected SQLUtils dbUtils;

	protected ContentNodeTestContext context;

	protected File pubDir;

	/**
	 * Map of node ids to datasources
	 */
	protected Map<Integer, Datasource> datasources = new HashMap<Integer, Datasource>();

	/**
	 * Prepare a new sandbox with a new database
	 */
	public void prepareSandbox() throws Exception {
		GenericTestUtils.initConfigPathForCache();
		GenericTestUtils.initLog4j();
		contextProperties = new Properties();
		// The random prefix gives each run its own directories under /tmp, so runs never share db
		// files or publish output.
		String prefix = "random_" + TestEnvironment.getRandomHash(5);
		contextProperties.setProperty("config.dbfiles", "/tmp/" + prefix + "InstantPublishingTestDataHelper/content/dbfiles");
		contextProperties.setProperty("filepath", "/tmp/" + prefix + "InstantPublishingTestDataHelper");
		contextProperties.setProperty("contentnode.nodepath", "/tmp/" + prefix + "InstantPublishingTestDataHelper");
		contextProperties.put("contentnode.db.settings.url", "jdbc:mysql://qa-db-mysql.example:35059/multichannelling_tests_autocreate?characterEncoding=UTF8");
		contextProperties.put("contentnode.db.settings.login", "node");
		contextProperties.put("contentnode.maxfilesize", "1048576");
		contextProperties.put("contentnode.feature.symlink_files", "False");
		contextProperties.put("contentnode.feature.persistentscheduler", "True");
		contextProperties.put("contentnode.global.config.mailhost", "mail.example");
		contextProperties.put("contentnode.feature.inbox_to_email_optional", "false");
		contextProperties.put("contentnode.feature.inbox_to_email", "false");
		contextProperties.put("contentnode.feature.multichannelling", "true");

		// Executing GCN things
		sandbox = new GCNSandbox();
		// The sandbox is reserved here and only released in destroySandbox().
		sandbox.reserve();
		sandboxProperties = sandbox.setupGCNBare();
		sandbox.transferLocalGCNChangelog();
		sandbox.executeGCNChangelog();
		sandbox.createGCNSnapshot(false, false, false);

		// Replaces the database url and login set above with those of the reserved sandbox; the
		// earlier values only last until this point.
		contextProperties.setProperty("contentnode.db.settings.url", sandboxProperties.getProperty("url") + "?characterEncoding=UTF8");
		contextProperties.setProperty("contentnode.db.settings.login", sandboxProperties.getProperty("username"));
		String file = AbstractGCNDBSandboxTest.class.getResource("default_gcn_config.properties").toExternalForm();
		contextProperties.setProperty("gcnConfigKey", file);
		contextProperties.setProperty("contentnode.global.config.contentrepository_driverclass", "__GTX__ARRAY__ mysql,hsql");
		contextProperties.setProperty("contentnode.global.config.contentrepository_driverclass.mysql", "com.mysql.jdbc.Driver");
		contextProperties.setProperty("contentnode.global.config.contentrepository_driverclass.hsql", "org.hsqldb.jdbcDriver");

		// clear cache, just to be sure (not that the cache contains
		// objects from the last test)
		PortalCache.getCache("elbedor-nodeobjects").clear();

		// reset
		dbUtils = SQLUtilsFactory.getSQLUtils(sandboxProperties);
		dbUtils.connectDatabase();
		// Disables publishing on every node and empties logcmd, so a test starts with no node
		// publishing and no logged commands.
		dbUtils.executeQueryManipulation("UPDATE node SET disable_publish = 1, publish_contentmap = 0, publish_fs = 0");
		dbUtils.executeQueryManipulation("DELETE FROM logcmd");

		// This snapshot is taken after the reset above, so restoring it brings back the reset
		// state.
		sandbox.createGCNSnapshot();

		context = new ContentNodeTestContext(true, contextProperties);
		ContentNodeHelper.setLanguageId(1);
		NodePreferences prefs = context.getNodeConfig().getDefaultPreferences();
		// The publish directory is the configured filepath followed by content/publish/pub, with a
		// trailing separator.
		pubDir = new File(prefs.getProperty("filepath") + File.separator + "content" + File.separator + "publish" + File.separator + "pub" + File.separator);
		// The features are set on the default preferences only after the context exists, because
		// that is where the preferences are read from.
		prefs.setFeature("instant_cr_publishing", true);
		prefs.setFeature("tag_image_resizer", false);
	}

	/**
	 * Restore the snapshot
	 * 
	 * @throws Exception
	 */
	public void restoreSnapshot() throws Exception {
		sandbox.restoreGCNSnapshot();
		// Repeats the reset from prepareSandbox() so the state matches after a restore.
		dbUtils.executeQueryManipulation("UPDATE node SET disable_publish = 1, publish_contentmap = 0, publish_fs = 0");
		dbUtils.executeQueryManipulation("DELETE FROM logcmd");
	}

	/**
	 * Destroy the sandbox
	 */
	public void destroySandbox() throws Exception {
		// clear the node object cache (after the test run, the cache should be
		// clean again)
		if (context != null) {
			// Caches are cleared before the database is disconnected.
			context.clearNodeObjectCache();
			context.clearPageStatusCache();
		}
		if (dbUtils != null) {
			dbUtils.disconnectDatabase();
		}

		// Connections and caches are already released at this point; only the snapshot restore and
		// free are skipped when no sandbox was reserved.
		if (sandbox == null) {
			throw new SandboxException("Could not free sandbox. This may be happening when the sandbox could not reserved during the setuponce.");
		}
		// clear portal.node cache such that stopped datasources are removed from this cache
		PortalConnectorFactory.destroy();
		sandbox.restoreGCNSnapshot();
		sandbox.free();
	}

	/**
	 * Create an in-memory hsql datasource for the given node and register it
	 * @param node node
	 * @return handle properties of the datasource
	 * @throws Exception
	 */
	public Map<String, String> createDatasource(Node node) throws Exception {
		Map<String, String> handleProps = new HashMap<String, String>();
		Map<String, String> dsProps = new HashMap<String, String>();

		handleProps.put("type", "jdbc");
		handleProps.put("driverClass", "org.hsqldb.jdbcDriver");
		// The in-memory database name is the node's host name, so two nodes with the same host
		// name share one repository.
		handleProps.put("url", "jdbc:hsqldb:mem:" + node.getHostname());
		handleProps.put("shutDownCommand", "SHUTDOWN");

		dsProps.put("sanitycheck2", "true");
		dsProps.put("autorepair2", "true");

		Datasource datasource = PortalConnectorFactory.createDatasource(handleProps, dsProps);
		Assert.assertNotNull("Check whether datasource was created", datasource);

		// The key is the node id converted to Integer, so the node must already be saved.
		// assertInContentrepository fails for a node that never got here.
		datasources.put(ObjectTransformer.getInteger(node.getId(), null), datasource);
		return handleProps;
	}

	/**
	 * Create a new node
	 * @param hostName host name of the node
	 * @param name name of root folder
	 * @param instantPublishing true if instant publishing is set, false if not
	 * @return created node
	 * @throws Exception
	 */
	public Node createNode(String hostName, String name, boolean instantPublishing) throws Exception {
		return createNode(hostName, name, instantPublishing, null);
	}

	/**
	 * Create a new node
	 * @param hostName host name of the node
	 * @param name name of root folder
	 * @param instantPublishing true if instant publishing is set, false if not
	 * @param master master node (null for creating a master node)
	 * @return created node
	 * @throws Exception
	 */
	public Node createNode(String hostName, String name, boolean instantPublishing, Node master) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node node = t.createObject(Node.class);
		node.setHostname(hostName);
		node.setPublishDir("/");
		node.setPublishFilesystem(true);

		Folder rootFolder = t.createObject(Folder.class);
		if (master != null) {
			// Linking the root folder to the master's root folder makes the new node a channel of
			// the master.
			rootFolder.setChannelMaster(master.getFolder());
		}
		node.setFolder(rootFolder);
		rootFolder.setName(name);
		rootFolder.setPublishDir("/");

		node.save();
		// The node is committed first so it has an id for the datasource map and for the
		// repository link below.
		t.commit(false);

		Map<String, String> handleProperties = createDatasource(node);

		// now create the contentrepository
		ContentRepository cr = t.createObject(ContentRepository.class);
		cr.setName(name);
		cr.setInstantPublishing(instantPublishing);
		cr.save();

		// Only now is the node tied to the repository, after the repository itself has been saved
		// and has an id.
		node.setPublishContentmap(true);
		node.setContentrepositoryId(cr.getId());
		node.save();
		t.commit(false);

		// set correct db properties for contentrepository
		DBUtils.executeUpdate("UPDATE contentrepository SET dbtype = ?, url = ?, username = ?, password = ? WHERE id = ?", new Object[] { "hsql", handleProperties.get("url"), "sa",
			"", cr.getId() });

		// Returns the node as loaded by id from the transaction, not the instance edited above.
		return t.getObject(Node.class, node.getId());
	}

	/**
	 * Create a folder inside the mother
	 * @param mother mother folder
	 * @param name name of created folder
	 * @return created folder
	 * @throws Exception
	 */
	public Folder createFolder(Folder mother, String name) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Folder folder = t.createObject(Folder.class);
		folder.setMotherId(mother.getId());
		folder.setName(name);
		folder.setPublishDir("/");
		folder.save();
		t.commit(false);
		return folder;
	}

	/**
	 * Create a template in the given folder
	 * @param folder folder where the template will be created
	 * @return created template
	 * @throws Exception
	 */
	public Template createTemplate(Folder folder) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Template template = t.createObject(Template.class);
		template.setName("Template");
		template.setMlId(1);
		template.setSource("Page [<node page.name>]");
		template.setFolderId(folder.getId());
		template.save();
		t.commit(false);
		return template;
	}

	/**
	 * Create a page in the given folder
	 * @param folder folder where the page will be created
	 * @param template template of the page
	 * @param name name of the page
	 * @return created page
	 * @throws Exception
	 */
	public Page createPage(Folder folder, Template template, String name) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Page page = t.createObject(Page.class);
		page.setName(name);
		page.setTemplateId(template.getId());
		page.setFolderId(folder.getId());
		page.save();
		t.commit(false);
		return page;
	}

	/**
	 * Create a file in the given folder
	 * @param folder folder for the file
	 * @param name name of the file
	 * @param contents contents of the file
	 * @return created file
	 * @throws Exception
	 */
	public com.elbedor.contentnode.object.File createFile(Folder folder, String name, byte[] contents) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		com.elbedor.contentnode.object.File file = t.createObject(com.elbedor.contentnode.object.File.class);
		file.setFolderId(folder.getId());
		file.setName(name);
		// The whole array becomes the file content; a null array fails here with a
		// NullPointerException.
		file.setFileStream(new ByteArrayInputStream(contents));
		file.save();
		t.commit(false);
		return file;
	}

	/**
	 * Create object property "object.startpage"
	 * @throws NodeException
	 */
	public void createStartpageObjectProperty() throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		ObjectTagDefinition objDef = t.createObject(ObjectTagDefinition.class);
		objDef.setName("Startpage", 1);
		// The definition and its tag are given the same object type.
		objDef.setTargetType(10002);
		ObjectTag tag = objDef.getObjectTag();
		tag.setName("object.startpage");
		// Relies on PAGEURL_CONSTRUCT_ID being the page url construct in the sandbox database.
		tag.setConstructId(PAGEURL_CONSTRUCT_ID);
		tag.setObjType(10002);
		objDef.save();
		t.commit(false);
	}

	/**
	 * Create tagmap entry for startpage in the contentrepository of the node
	 * @param node node for which the tagmap entry must be created
	 * @throws NodeException
	 */
	public void createStartpageTagmapEntry(Node node) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		ContentRepository cr = node.getContentRepository();
		// Throws rather than returning, so a test cannot go on without the tagmap entry.
		if (cr == null) {
			throw new NodeException("Cannot create tagmap entry for startpage: " + node + " has no contentrepository assigned");
		}
		// The repository is fetched again by id with the flag set before its entry list is changed
		// and saved.
		cr = t.getObject(ContentRepository.class, cr.getId(), true);
		List<TagmapEntry> entries = cr.getEntries();
		TagmapEntry startpageEntry = t.createObject(TagmapEntry.class);
		startpageEntry.setObject(10002);
		startpageEntry.setAttributeTypeId(2);
		startpageEntry.setTargetType(10007);
		startpageEntry.setTagname("object.startpage.url.target.id");
		startpageEntry.setMapname("startpage");
		// The new entry is added to the list from getEntries() and stored by cr.save().
		entries.add(startpageEntry);
		cr.save();
		t.commit(false);
	}

	/**
	 * Make sure that the given object is (not) in the Content Repository of the given node
	 * @param node node
	 * @param object checked object
	 * @param expected true if the object must be present, false if not
	 * @throws Exception
	 */
	public void assertInContentrepository(Node node, NodeObject object, boolean expected) throws Exception {
		// Fails when createDatasource() was never called for this node.
		Datasource datasource = datasources.get(node.getId());
		Assert.assertNotNull(node + " has no datasource", datasource);
		// A null type becomes 0, so the lookup then searches for "0.<id>".
		int ttype = ObjectTransformer.getInt(object.getTType(), 0);
		// objects of type 10011 are stored with type 10008 in the CR
		if (ttype == 10011) {
			ttype = 10008;
		}
		// The content id is "<type>.<id>", for example type 10008 and id 5 give "10008.5".
		Resolvable crObject = PortalConnectorFactory.getContentObject(ttype + "." + object.getId(), datasource);
		if (expected) {
			Assert.assertNotNull(object + " must exist in cr of " + node, crObject);
		} else {
			Assert.assertNull(object + " must not exist in cr of " + node, crObject);
		}
	}

	/**
	 * Make sure that the given object is in the Content Repository of the given node and the given attribute has the expected value
	 * @param node node
	 * @param object checked object
	 * @param attribute attribute of the object (must be present)
	 * @param expectedValue expected value of the attribute
	 * @throws Exception
	 */
	public void assertInContentrepository(Node node, NodeObject object, String attribute, String expectedValue) throws Exception {
		Datasource datasource = datasources.get(node.getId());
		Assert.assertNotNull(node + " has no datasource", datasource);
		int ttype = ObjectTransformer.getInt(object.getTType(), 0);
		// objects of type 10011 are stored with type 10008 in the CR
		if (ttype == 10011) {
			ttype = 10008;
		}
		Resolvable crObject = PortalConnectorFactory.getContentObject(ttype + "." + object.getId(), datasource);
		Assert.assertNotNull(object + " must exist in cr of " + node, crObject);
		// A missing attribute is read as null, so passing null as expectedValue asserts that the
		// attribute is absent.
		Assert.assertEquals("Check attribute value", expectedValue, ObjectTransformer.getString(crObject.get(attribute), null));
	}
	/**
	 * The resource is bound to the current transaction, so its changes belong to the test's
	 * transaction.
	 */
	public FolderResource getFolderResource() throws Exception {
		FolderResourceImpl res = new FolderResourceImpl();
		res.setTransaction(TransactionManager.getCurrentTransaction());
		return res;
	}

	public void assertOK(GenericResponse response) throws Exception {
		// The response message is part of the failure text, so a failed call shows the server's
		// reason.
		Assert.assertEquals("Check response code (" + response.getResponseInfo().getResponseMessage() + ")", ResponseCode.OK, response.getResponseInfo().getResponseCode());
	}
}
