/*
 * Builds and tears down a reserved database sandbox for page URL rendering tests, and creates the
 * nodes, templates, pages and content repositories those tests render. prepareSandbox must run
 * first: it fills contextProperties, reserves the sandbox, snapshots the freshly migrated database
 * and builds the shared context, dbUtils and pubDir that the other methods use. restoreSnapshot
 * returns the database to that snapshot between tests, and setLinkWay reloads configuration from
 * the same contextProperties. The create methods work in the current transaction and commit after
 * their steps; createNode calls createDatasource for nodes that publish to a content repository,
 * and datasources keeps each datasource by node id.
 */
package com.elbedor.contentnode.tests.rendering;

import com.elbedor.api.lib.cache.PortalCache;
import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.portalnode.connector.PortalConnectorFactory;
import com.elbedor.contentnode.etc.ContentNodeHelper;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Tag;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.TemplateTag;
import com.elbedor.contentnode.object.Value;
import com.elbedor.contentnode.object.parttype.PageURLPartType;
import com.elbedor.contentnode.object.parttype.PartType;
import com.elbedor.contentnode.tests.sandbox.AbstractGCNDBSandboxTest;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.lib.etc.NodeConfigManager;
import com.elbedor.lib.etc.NodePreferences;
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
 * Helper class to set up the sandbox and test data for page URL rendering tests.
 */
public class PageUrlRenderTestDataHelper {

	protected GCNSandbox sandbox;

	public Properties sandboxProperties;

	public Properties contextProperties;

	protected SQLUtils dbUtils;

	protected ContentNodeTestContext context;

	protected File pubDir;

	/**
	 * Filled only by createDatasource and keyed by node id, so a second datasource for the same
	 * node replaces the first.
	 */
	protected Map<Integer, Datasource> datasources = new HashMap<Integer, Datasource>();

	/**
	 * Lets getTestParameters loop over both boolean values in a for-each.
	 */
	public static final boolean[] FALSE_TRUE = {false, true};

	/**
	 * Construct id given to the template tag named "pageurl"; createPage fails the test unless
	 * that tag's first value has a PageURLPartType.
	 */
	public static final int PAGEURL_CONSTRUCT_ID = 9;

	public enum PublishTarget {
		/**
		 * Each constant carries two flags that createNode reads: fs for filesystem publishing, cr
		 * for publishing into a content repository.
		 */
		NONE(false, false), FILESYSTEM(true, false), CONTENTREPOSITORY(false, true), BOTH(true, true);

		private boolean fs = false;

		private boolean cr = false;

		private PublishTarget(boolean fs, boolean cr) {
			this.fs = fs;
			this.cr = cr;
		}

		public boolean isPublishFS() {
			return fs;
		}

		public boolean isPublishCR() {
			return cr;
		}
	}

	/**
	 * setLinkWay lowercases the constant name, so HOST becomes the property value "host".
	 */
	public enum LinkWay {
		ABS, HOST, PORTAL, AUTO
	}

	/**
	 * Yields 4 link ways × 2 cross-node flags × 4 targets = 32 arrays, each {LinkWay, Boolean,
	 * PublishTarget}, with the target varying fastest.
	 */
	public static Collection<Object[]> getTestParameters() {
		Collection<Object[]> testData = new Vector<Object[]>();

		for (LinkWay linkWay : LinkWay.values()) {
			for (boolean crossNode : FALSE_TRUE) {
				for (PublishTarget target : PublishTarget.values()) {
					testData.add(new Object[] { linkWay, crossNode, target });
				}
			}
		}

		return testData;
	}

	/**
	 * Reserves and sets up a new sandbox, creates a snapshot and initializes the test context.
	 */
	public void prepareSandbox() throws Exception {

		GenericTestUtils.initConfigPathForCache();
		GenericTestUtils.initLog4j();

		// Create context properties - needs to be filled below
		contextProperties = new Properties();

		// Enable renderer for ALOHA
		String prefix = "random_" + TestEnvironment.getRandomHash(5);
		// The random prefix gives each run its own directory under /tmp, and the dbfiles path lies
		// inside the filepath directory.
		contextProperties.setProperty("config.dbfiles", "/tmp/" + prefix + "_GCNDBSandboxTest/content/dbfiles");
		String path = "/tmp/" + prefix + "_GCNDBSandboxTest";
		contextProperties.setProperty("filepath", path);
		contextProperties.put("contentnode.nodepath", path);
		// Declares renderer entry 3 with the keys name and class, which the next two properties
		// fill.
		contextProperties.put("contentnode.global.config.jp_renderers.3", "__GTX__ARRAY__ name,class");
		contextProperties.put("contentnode.global.config.jp_renderers.3.name", "aloha");
		contextProperties.put("contentnode.global.config.jp_renderers.3.class",
				"com.elbedor.contentnode.aloha.AlohaRenderer");

		// do some more initializing
		sandbox = new GCNSandbox();
		// The sandbox must be reserved before setupGCNBare can return its connection properties.
		sandbox.reserve();

		// create a vanilla gcn sandbox
		sandboxProperties = sandbox.setupGCNBare();

		// transfer all .gcn.xml changelog files
		sandbox.transferLocalGCNChangelog();
		// execute the changelog
		sandbox.executeGCNChangelog();
		// cleanup, create snapshot
		sandbox.createGCNSnapshot(false, false, false);

		// set the contentnode properties
		contextProperties.setProperty("contentnode.db.settings.url", sandboxProperties.getProperty("url")
				+ "?characterEncoding=UTF8");
		contextProperties.setProperty("contentnode.db.settings.login", sandboxProperties.getProperty("username"));

		// Resolved relative to the package of AbstractGCNDBSandboxTest; if the resource is absent,
		// getResource returns null and toExternalForm throws.
		String file = AbstractGCNDBSandboxTest.class.getResource("default_gcn_config.properties").toExternalForm();

		contextProperties.setProperty("gcnConfigKey", file);

		// The hsql driver is the one the content repositories made by createNode use, since they
		// are written with dbtype "hsql".
		contextProperties.setProperty("contentnode.global.config.contentrepository_driverclass", "__GTX__ARRAY__ mysql,hsql");
		contextProperties.setProperty("contentnode.global.config.contentrepository_driverclass.mysql",
				"com.mysql.jdbc.Driver");
		contextProperties.setProperty("contentnode.global.config.contentrepository_driverclass.hsql", "org.hsqldb.jdbcDriver");
		contextProperties.setProperty("contentnode.feature.tag_image_resizer", "false");

		// Restores the snapshot just taken so the context below starts from that migrated state.
		sandbox.restoreGCNSnapshot();

		// Cleared so no node objects cached from an earlier database state are reused.
		PortalCache.getCache("elbedor-nodeobjects").clear();

		dbUtils = SQLUtilsFactory.getSQLUtils(sandboxProperties);
		dbUtils.connectDatabase();

		// Built only after contextProperties is complete, because the context is created from
		// these properties.
		context = new ContentNodeTestContext(true, contextProperties);
		ContentNodeHelper.setLanguageId(1);

		// The update below runs after the snapshot, so restoreSnapshot must repeat it.
		NodePreferences prefs = context.getNodeConfig().getDefaultPreferences();
		// Disable publishing for all nodes
		DBUtils.executeUpdate("UPDATE node SET disable_publish = ?, publish_fs = ?, publish_contentmap = ?", new Object[] {1, 0, 0});

		// Publish output directory built from the filepath preference as
		// filepath/content/publish/pub/.
		pubDir = new File(prefs.getProperty("filepath") + File.separator + "content" + File.separator + "publish" + File.separator + "pub" + File.separator);

	}

	/**
	 * Restores the sandbox to the initial snapshot.
	 */
	public void restoreSnapshot() throws Exception {
		// Restoring reverts the publishing flags set in prepareSandbox, so the update below sets
		// them again inside a new transaction.
		sandbox.restoreGCNSnapshot();
		context.startTransaction();
		// Disable publishing
		DBUtils.executeUpdate("UPDATE node SET disable_publish = ?, publish_fs = ?, publish_contentmap = ?", new Object[] {1, 0, 0});
		// Empties logcmd so each test starts with no log entries.
		DBUtils.executeUpdate("DELETE FROM logcmd", null);

		// Cleared last so objects are reloaded from the restored database.
		context.clearNodeObjectCache();
	}

	/**
	 * Sets the linkway contextproperty.
	 * 
	 * @param linkWay
	 * @throws NodeException
	 */
	public void setLinkWay(LinkWay linkWay) throws NodeException {
		// The whole contextProperties set is reloaded, so settings from prepareSandbox stay in
		// force along with the new link way.
		contextProperties.setProperty("contentnode.linkway", linkWay.toString().toLowerCase());
		NodeConfigManager.loadConfigurationFromURL(context.getConfigKey(), true, contextProperties);
	}

	/**
	 * Frees the sandbox after use so it can be reused
	 * @throws Exception
	 */
	public void destroySandbox() throws Exception {
		// Null checks let this run after a partial prepareSandbox; caches are cleared and the
		// database is disconnected even when the sandbox is null and the exception below is
		// thrown.
		if (context != null) {
			context.clearNodeObjectCache();
			context.clearPageStatusCache();
		}

		if (dbUtils != null) {
			dbUtils.disconnectDatabase();
		}
		if (sandbox != null) {
			sandbox.restoreGCNSnapshot();
			sandbox.free();
		} else {
			throw new SandboxException(
					"Could not free sandbox. This may be happening when the sandbox could not reserved during the setuponce.");
		}
	}

	/**
	 * Creates a template, which should link to pages.
	 * 
	 * @param folder
	 *            Folder, where the template is going to be saved
	 * @return the created template
	 * @throws Exception
	 */
	public Template createTemplate(Folder folder) throws Exception {
		// Needs a current transaction, such as the one restoreSnapshot starts.
		Transaction t = TransactionManager.getCurrentTransaction();
		Template template = t.createObject(Template.class);

		template.setName("Template linking to a page");
		template.setMlId(1);
		// The source refers to the tag stored below under the same name "pageurl".
		template.setSource("<node pageurl>");
		TemplateTag tag = t.createObject(TemplateTag.class);

		tag.setConstructId(PAGEURL_CONSTRUCT_ID);
		tag.setEnabled(true);
		tag.setPublic(true);
		tag.setName("pageurl");
		template.getTemplateTags().put("pageurl", tag);
		template.setFolderId(folder.getId());
		template.save();
		// Committed so createPage can load the template and its tag by id.
		t.commit(false);

		return template;
	}

	/**
	 * Creates a new node
	 */
	public Node createNode(String hostName, String name, PublishTarget publishTarget) throws Exception {

		// Requires a current transaction; the node is committed before the content repository is
		// made.
		Transaction t = TransactionManager.getCurrentTransaction();

		Node node = t.createObject(Node.class);
		node.setHostname(hostName);
		node.setPublishDir("/Content.node");
		node.setPublishFilesystem(publishTarget.isPublishFS());

		Folder rootFolder = t.createObject(Folder.class);
		node.setFolder(rootFolder);
		rootFolder.setName(name);
		rootFolder.setPublishDir("/home/");
		// Saving here creates the node and its root folder so the node exists before
		// createDatasource and the content repository use it.
		node.save();

		t.commit(false);

		if (publishTarget.isPublishCR()) {
			// The datasource URL is derived from the hostname, e.g. host "a.example" gives
			// "jdbc:hsqldb:mem:a.example".
			Map<String, String> handleProperties = createDatasource(node);
			ContentRepository cr = t.createObject(ContentRepository.class);
			cr.setName(name);
			cr.save();
			// Committed so the repository row exists when the SQL update that follows writes its
			// connection settings by id.
			t.commit(false);

			// Now update all required values in the cr
			DBUtils.executeUpdate("UPDATE contentrepository SET dbtype = ?, url = ?, username = ?, password = ? WHERE id = ?",
					new Object[] { "hsql", handleProperties.get("url"), "sa", "", cr.getId() });

			// These repository settings only take effect at the second save below.
			node.setPublishContentmap(true);
			node.setContentrepositoryId(cr.getId());
		}

		if (publishTarget.isPublishFS()) {
			node.setPublishFilesystem(true);
		}

		node.save();

		t.commit(false);

		// Returns the node as loaded from the transaction by id, not the instance that was edited.
		Node currentNode = t.getObject(Node.class, node.getId());

		return currentNode;
	}

	/**
	 * Creates a new page with a template that contains a page URL.
	 * 
	 * @param name
	 * @param folder
	 * @param template
	 * @param linkTarget
	 *            The page that shall be referenced by the URL in the page
	 * @return the created page
	 * @throws Exception
	 */
	public Page createPage(String name, Folder folder, Template template, Page linkTarget) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Page page = t.createObject(Page.class);

		page.setName(name);
		page.setFolderId(folder.getId());
		// The second argument makes the page take the template's tags, so the "pageurl" tag from
		// createTemplate can be read below; getValues().get(0) assumes it has at least one value.
		page.setTemplateId(template.getId(), true);
		Tag tag = page.getContent().getTag("pageurl");
		Value value = tag.getValues().get(0);
		PartType partType = value.getPartType();
		if (partType instanceof PageURLPartType) {
			((PageURLPartType) partType).setTargetPage(linkTarget);
		} else {
			Assert.fail("Part type is of wrong type");
		}
		// Save comes before publish, and commit makes both part of the current transaction's work.
		page.save();
		page.publish();

		t.commit(false);

		Page currentPage = t.getObject(Page.class, page.getId());

		return currentPage;
	}

	/**
	 * Creates and initializes an in-memory HSQLDB datasource for the given node.
	 * 
	 * @return the handle properties of the datasource
	 */
	public Map<String, String> createDatasource(Node node) throws Exception {
		Map<String, String> handleProps = new HashMap<String, String>();

		handleProps.put("type", "jdbc");
		handleProps.put("driverClass", "org.hsqldb.jdbcDriver");
		// An in-memory HSQLDB named after the node's hostname, so two nodes with the same hostname
		// share one database.
		handleProps.put("url", "jdbc:hsqldb:mem:" + node.getHostname());
		handleProps.put("shutDownCommand", "SHUTDOWN");

		Map<String, String> dsProps = new HashMap<String, String>();
		dsProps.put("sanitycheck2", "true");
		dsProps.put("autorepair2", "true");

		Datasource datasource = PortalConnectorFactory.createDatasource(handleProps, dsProps);

		Assert.assertNotNull("Check whether datasource was created", datasource);

		// The node id is turned into an Integer with null as the fallback, giving the key under
		// which datasources stores the datasource.
		datasources.put(ObjectTransformer.getInteger(node.getId(), null), datasource);

		return handleProps;
	}

}
