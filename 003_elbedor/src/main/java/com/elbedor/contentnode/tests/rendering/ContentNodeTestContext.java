package com.elbedor.contentnode.tests.rendering;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.sandboxmanager.api.model.SandboxException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.ContentNodeFactory;
import com.elbedor.contentnode.factory.NodeFactory;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.parser.ContentRenderer;
import com.elbedor.contentnode.publish.PublishController;
import com.elbedor.contentnode.publish.FilePublisher;
import com.elbedor.contentnode.publish.PublishInfo;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.contentnode.runtime.RuntimeConfiguration;
import com.elbedor.lib.etc.NodeConfig;
import com.elbedor.lib.etc.NodeConfigManager;
import com.elbedor.lib.render.RenderResult;
import com.elbedor.lib.render.RenderType;
import com.elbedor.lib.render.RendererFactory;
import com.elbedor.lib.render.TemplateRenderer;
import com.elbedor.testutils.GenericTestUtils;
import com.elbedor.testutils.database.SQLUtilException;
import com.elbedor.testutils.database.SQLUtils;
import com.elbedor.testutils.database.SQLUtilsFactory;
import com.elbedor.testutils.sandbox.GCNSandbox;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * Context of the tests that work on the content server's database: it loads the node
 * configuration of the program (database settings, features) under the default configuration key,
 * registers the object factories and the renderer, handles the transactions of the test and runs
 * publish runs into a publish directory of its own.
 */
public class ContentNodeTestContext {

	/**
	 * Default database URL of the content server database (system property contentnode.db.url overrides)
	 */
	public final static String DEFAULT_DB_URL = "jdbc:mysql://localhost:3306/node_db?useUnicode=true&characterEncoding=UTF-8&sslMode=DISABLED";

	/**
	 * Configuration key
	 */
	protected String configKey = NodeConfigRuntimeConfiguration.DEFAULT_CONFIG_KEY;

	/**
	 * Properties of the node configuration
	 */
	protected Properties properties = new Properties();

	/**
	 * The factory
	 */
	protected ContentNodeFactory factory;

	/**
	 * Current transaction of the context
	 */
	protected Transaction transaction;

	/**
	 * Publish directory
	 */
	protected File pubDir;

	/**
	 * Session id of a login, null if not logged in
	 */
	protected String sessionId;

	/**
	 * User id of a login
	 */
	protected Integer loginUserId;

	/**
	 * Whether the dirt queue worker runs (publish runs wait for running work when it does)
	 */
	protected boolean dirtQueueWorker = true;

	/**
	 * Page renderer, comparator and compare loader of the rendering tests
	 */
	protected IPageRenderer pageRenderer;

	protected ITestComparator testComparator;

	protected ITestCompareLoader testCompareLoader;

	/**
	 * Create an instance that starts a transaction
	 * @throws NodeException
	 */
	public ContentNodeTestContext() throws NodeException {
		this(true, new Properties());
	}

	/**
	 * Create an instance that starts a transaction
	 * @param overwrites properties overwriting the node configuration
	 * @throws NodeException
	 */
	public ContentNodeTestContext(Properties overwrites) throws NodeException {
		this(true, overwrites);
	}

	/**
	 * Create an instance
	 * @param startTransaction true to start a transaction
	 * @param overwrites properties overwriting the node configuration
	 * @throws NodeException
	 */
	public ContentNodeTestContext(boolean startTransaction, Properties overwrites) throws NodeException {
		this(startTransaction, true, overwrites);
	}

	/**
	 * Create an instance
	 * @param startTransaction true to start a transaction
	 * @param dirtQueueWorker true to let publish runs wait for running work
	 * @param overwrites properties overwriting the node configuration
	 * @throws NodeException
	 */
	public ContentNodeTestContext(boolean startTransaction, boolean dirtQueueWorker, Properties overwrites) throws NodeException {
		GenericTestUtils.initConfigPathForCache();
		this.dirtQueueWorker = dirtQueueWorker;
		properties.setProperty("contentnode.db.url", System.getProperty("contentnode.db.url", DEFAULT_DB_URL));
		properties.setProperty("contentnode.db.login", System.getProperty("contentnode.db.login", "node"));
		properties.setProperty("contentnode.db.pw", System.getProperty("contentnode.db.pw", "node"));
		properties.putAll(RuntimeConfiguration.getConfigurationProperties());
		for (String name : new String[] { "contentnode.db.url", "contentnode.db.login", "contentnode.db.pw" }) {
			if (System.getProperty(name) != null) {
				properties.setProperty(name, System.getProperty(name));
			}
		}
		if (overwrites != null) {
			properties.putAll(overwrites);
		}
		try {
			pubDir = Files.createTempDirectory("contentnode-pub").toFile();
		} catch (IOException e) {
			throw new NodeException("Could not create the publish directory", e);
		}
		NodeConfigManager.loadConfiguration(configKey, properties);
		factory = ContentNodeFactory.getInstance(configKey);
		ContentRenderer.registerRenderer(configKey);
		if (startTransaction) {
			startTransaction();
		}
	}

	/**
	 * Get the configuration key
	 * @return configuration key
	 */
	public String getConfigKey() {
		return configKey;
	}

	/**
	 * Get the factory
	 * @return factory
	 */
	public ContentNodeFactory getContentNodeFactory() {
		return factory;
	}

	/**
	 * Get the node configuration
	 * @return node configuration
	 */
	public NodeConfig getNodeConfig() {
		return NodeConfigManager.getConfiguration(configKey);
	}

	/**
	 * Switch a feature in the default preferences
	 * @param feature feature
	 * @param on true to switch it on
	 */
	public void setFeature(Feature feature, boolean on) {
		getNodeConfig().getDefaultPreferences().setFeature(feature.toString(), on);
	}

	/**
	 * Get the publish directory
	 * @return publish directory
	 */
	public File getPubDir() {
		return pubDir;
	}

	/**
	 * Get utils of the content server database
	 * @return SQL utils
	 */
	public SQLUtils getDBSQLUtils() {
		Properties settings = new Properties();
		settings.setProperty("url", properties.getProperty("contentnode.db.url"));
		settings.setProperty("login", properties.getProperty("contentnode.db.login"));
		settings.setProperty("pw", properties.getProperty("contentnode.db.pw"));
		return SQLUtilsFactory.getSQLUtils(settings);
	}

	/**
	 * Get the current transaction of the context
	 * @return transaction
	 */
	public Transaction getTransaction() {
		return transaction;
	}

	/**
	 * Start a new transaction (of the logged in user, if any) and make it the current one
	 * @return transaction
	 * @throws NodeException
	 */
	public Transaction startTransaction() throws NodeException {
		transaction = factory.startTransaction(sessionId, loginUserId, true);
		return transaction;
	}

	/**
	 * Start a new transaction for the user and make it the current one
	 * @param userId user id
	 * @return transaction
	 * @throws NodeException
	 */
	public Transaction startTransaction(int userId) throws NodeException {
		transaction = factory.startTransaction(sessionId, userId, true);
		return transaction;
	}

	/**
	 * Make the transaction of the context the current one of this thread
	 */
	public void setCurrentTransaction() {
		TransactionManager.setCurrentTransaction(transaction);
	}

	/**
	 * Log in: check the credentials, create a session and start a transaction of the user
	 * @param login login
	 * @param password password
	 * @throws NodeException if the credentials are wrong
	 */
	public void login(String login, String password) throws NodeException {
		startTransaction();
		Integer userId = DBUtils.select("SELECT id FROM systemuser WHERE login = ? AND password = MD5(?) AND active = 1", st -> {
			st.setString(1, login);
			st.setString(2, password);
		}, rs -> rs.next() ? rs.getInt("id") : null);
		if (userId == null) {
			transaction.rollback();
			throw new NodeException("Login of {" + login + "} failed");
		}
		String newSessionId = UUID.randomUUID().toString().replace("-", "");
		DBUtils.executeUpdate("INSERT INTO systemsession (id, user_id) VALUES (?, ?)", newSessionId, userId);
		transaction.commit();
		sessionId = newSessionId;
		loginUserId = userId;
		startTransaction();
	}

	/**
	 * Clear the cache of loaded objects
	 * @throws NodeException
	 */
	public void clearNodeObjectCache() throws NodeException {
		NodeFactory.getInstance().clear();
	}

	/**
	 * Clear the cached publish status of pages (kept with the loaded pages)
	 * @throws NodeException
	 */
	public void clearPageStatusCache() throws NodeException {
		NodeFactory.getInstance().clear(Page.class);
	}

	/**
	 * Let publish runs wait for running work
	 */
	public void startDirtQueueWorker() {
		dirtQueueWorker = true;
	}

	/**
	 * Let publish runs start without waiting
	 */
	public void stopDirtQueueWorker() {
		dirtQueueWorker = false;
	}

	/**
	 * Wait until no publish process of the program runs any more
	 * @param dbUtils utils of the database (unused: the state is kept by the publish controller)
	 * @throws InterruptedException
	 */
	public void waitForDirtqueueWorker(SQLUtils dbUtils) throws InterruptedException {
		while (PublishController.isRunning()) {
			Thread.sleep(100);
		}
	}

	/**
	 * Run a publish process with the current time
	 * @param dirtAll true to write all online pages, false to write only the pages changed since the last run
	 * @return publish info
	 * @throws NodeException
	 */
	public PublishInfo publish(boolean dirtAll) throws NodeException {
		return publish(dirtAll, true);
	}

	/**
	 * Run a publish process with the current time
	 * @param dirtAll true to write all online pages
	 * @param wait true to wait for running work first
	 * @return publish info
	 * @throws NodeException
	 */
	public PublishInfo publish(boolean dirtAll, boolean wait) throws NodeException {
		return publish(dirtAll, wait, System.currentTimeMillis());
	}

	/**
	 * Run a publish process at the given time: pages planned to go online or offline until then
	 * change their state, and the online pages of every node whose publishing is not disabled are
	 * rendered into the publish directory (host/node publish dir/folder publish dir/file name).
	 * @param dirtAll true to write all online pages, false to write the pages changed since their last write
	 * @param wait true to wait for running work first
	 * @param timestamp time of the run in ms
	 * @return publish info
	 * @throws NodeException
	 */
	public PublishInfo publish(boolean dirtAll, boolean wait, long timestamp) throws NodeException {
		if (wait && dirtQueueWorker) {
			try {
				waitForDirtqueueWorker(null);
			} catch (InterruptedException e) {
				throw new NodeException("Interrupted while waiting", e);
			}
		}
		Transaction previous = TransactionManager.getCurrentTransactionOrNull();
		Transaction t = factory.startTransaction(true);
		t.setTimestamp(timestamp);
		SimplePublishRun run = new SimplePublishRun();
		try {
			run.publish(t, dirtAll);
			t.commit();
		} catch (NodeException | IOException | RuntimeException e) {
			run.renderResult.error(ContentNodeTestContext.class, "Error in publish run", e);
			run.returnCode = PublishInfo.RETURN_CODE_ERROR;
			if (t.isOpen()) {
				t.rollback();
			}
		} finally {
			TransactionManager.setCurrentTransaction(previous);
		}
		return run;
	}

	/**
	 * Get the page renderer of the rendering tests (class from the property contentnode.test.pagerenderer)
	 * @return page renderer
	 */
	public IPageRenderer getPageRenderer() {
		if (pageRenderer == null) {
			pageRenderer = createHook("contentnode.test.pagerenderer", "com.elbedor.contentnode.tests.impl.SimplePageRenderer");
		}
		return pageRenderer;
	}

	/**
	 * Get the comparator of the rendering tests (class from the property contentnode.test.comparator)
	 * @return comparator
	 */
	public ITestComparator getTestComparator() {
		if (testComparator == null) {
			testComparator = createHook("contentnode.test.comparator", "com.elbedor.contentnode.tests.impl.SimpleTestComparator");
		}
		return testComparator;
	}

	/**
	 * Get the compare loader of the rendering tests (class from the property contentnode.test.compareloader)
	 * @return compare loader
	 */
	public ITestCompareLoader getTestCompareLoader() {
		if (testCompareLoader == null) {
			testCompareLoader = createHook("contentnode.test.compareloader", "com.elbedor.contentnode.tests.impl.SimpleTestCompareLoader");
		}
		return testCompareLoader;
	}

	/**
	 * Render the page with the page renderer and compare the output with the reference
	 * (the comparator fails the test on a difference)
	 * @param page page
	 * @return true if the page was rendered and compared, false if the renderer gave no output
	 * @throws NodeException
	 */
	public boolean doTestPage(Page page) throws NodeException {
		String output = getPageRenderer().renderPage(page, ObjectTransformer.getInt(page.getFolder().getNode().getId(), 0), RenderType.EM_PUBLISH);
		if (output == null) {
			return false;
		}
		getTestComparator().assertCorrectRendered(page, output);
		return true;
	}

	/**
	 * Create a hook of the rendering tests (the class takes this context in its constructor)
	 * @param property property naming the class
	 * @param defaultClass default class name
	 * @param <T> type
	 * @return instance
	 */
	@SuppressWarnings("unchecked")
	protected <T> T createHook(String property, String defaultClass) {
		String className = properties.getProperty(property, defaultClass);
		try {
			return (T) Class.forName(className).getConstructor(ContentNodeTestContext.class).newInstance(this);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Could not create {" + className + "}", e);
		}
	}

	/**
	 * A publish run and its info
	 */
	protected class SimplePublishRun implements PublishInfo {

		/**
		 * Return code
		 */
		protected int returnCode = RETURN_CODE_SUCCESS;

		/**
		 * Render result
		 */
		protected RenderResult renderResult = new RenderResult();

		/**
		 * Number of written pages
		 */
		protected int publishedPages;

		public int getReturnCode() {
			return returnCode;
		}

		public RenderResult getRenderResult() {
			return renderResult;
		}

		public int getPublishedPages() {
			return publishedPages;
		}

		/**
		 * Run the publish process
		 * @param t transaction
		 * @param dirtAll true to write all online pages
		 * @throws NodeException
		 * @throws IOException
		 */
		protected void publish(Transaction t, boolean dirtAll) throws NodeException, IOException {
			int now = t.getUnixTimestamp();
			// time management: planned publishing and taking offline
			DBUtils.executeUpdate("UPDATE page SET online = 1, modified = 0, status = 1, time_pub = 0, planned = IF(time_off > 0, 1, 0) WHERE deleted = 0 AND time_pub > 0 AND time_pub <= ?", now);
			DBUtils.executeUpdate("UPDATE page SET online = 0, status = 3, time_off = 0, planned = IF(time_pub > 0, 1, 0) WHERE deleted = 0 AND time_off > 0 AND time_off <= ?", now);
			NodeFactory.getInstance().clear(Page.class);

			TemplateRenderer renderer = RendererFactory.getRenderer("content");
			List<Integer> nodeIds = DBUtils.select("SELECT id FROM node WHERE disable_publish = 0 ORDER BY id", DBUtils.IDLIST);
			for (Integer nodeId : nodeIds) {
				Node node = t.getObject(Node.class, nodeId);
				if (node == null || node.getFolder() == null) {
					continue;
				}
				List<Integer> folderIds = DBUtils.select("SELECT id FROM folder WHERE node_id = ? ORDER BY id", st -> st.setInt(1, nodeId), DBUtils.IDLIST);
				for (Folder folder : t.getObjects(Folder.class, folderIds)) {
					for (Page page : folder.getPages()) {
						if (!page.isOnline() || page.getTemplate() == null) {
							continue;
						}
						File file = getPublishFile(node, folder, page);
						int lastWrite = ObjectTransformer.getInt(file.lastModified() / 1000, 0);
						if (!dirtAll && file.exists() && lastWrite >= page.getEffectiveUdate()) {
							continue;
						}
						RenderType renderType = RenderType.getDefaultRenderType(getNodeConfig().getDefaultPreferences(), RenderType.EM_PUBLISH, null, 0);
						t.setRenderType(renderType);
						renderType.push(page);
						String content;
						try {
							content = renderer.render(renderResult, page.getTemplate().getSource());
						} finally {
							renderType.pop();
						}
						file.getParentFile().mkdirs();
						Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
						publishedPages++;
					}
				}
			}
			if (RenderResult.RETURN_ERROR.equals(renderResult.getReturnCode())) {
				returnCode = RETURN_CODE_ERROR;
			}
		}

		/**
		 * Get the file a page is written to
		 * @param node node
		 * @param folder folder of the page
		 * @param page page
		 * @return file
		 */
		protected File getPublishFile(Node node, Folder folder, Page page) {
			List<String> segments = new ArrayList<>();
			segments.add(node.getHost());
			segments.add(ObjectTransformer.getString(node.getPubDir(), ""));
			segments.add(ObjectTransformer.getString(folder.getPublishDir(), ""));
			String filename = page.getFilename();
			if (filename == null || filename.isEmpty()) {
				filename = page.getId() + ".html";
			}
			segments.add(filename);
			return new File(pubDir, String.join("/", segments).replaceAll("/+", "/"));
		}
	}

	/**
	 * Overwrite settings of the node configuration and load it again
	 * @param overwrites settings
	 */
	public void updateProperties(Properties overwrites) {
		properties.putAll(overwrites);
		NodeConfigManager.loadConfiguration(configKey, properties);
	}

	/**
	 * Get the directory of the stored contents of files
	 * @return directory
	 */
	public File getDBFilesDir() {
		File dir = FilePublisher.getDBFilePath(getNodeConfig().getDefaultPreferences());
		dir.mkdirs();
		return dir;
	}

	/**
	 * Write a dummy content file for every file whose content is stored neither in the database nor in the directory of contents
	 * @throws NodeException
	 */
	public void createDummyDBFiles() throws NodeException {
		File dir = getDBFilesDir();
		List<Integer> ids = DBUtils.select("SELECT id FROM contentfile WHERE id NOT IN (SELECT contentfile_id FROM contentfiledata)", DBUtils.IDLIST);
		for (Integer id : ids) {
			File dbFile = new File(dir, id + ".bin");
			if (!dbFile.exists()) {
				try {
					Files.write(dbFile.toPath(), ("Dummy content of file " + id).getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
					throw new NodeException("Could not write " + dbFile, e);
				}
			}
		}
	}

	/**
	 * Write a content file of its size for every file of the database and copy the contents to the sandbox
	 * @param dbUtils utils of the database
	 * @param sandbox sandbox
	 * @throws SQLUtilException
	 * @throws SandboxException
	 * @throws IOException
	 */
	public void createRealDBFiles(SQLUtils dbUtils, GCNSandbox sandbox) throws SQLUtilException, SandboxException, IOException {
		File dir = getDBFilesDir();
		try (java.sql.ResultSet rs = dbUtils.executeQuery("SELECT id, filesize FROM contentfile")) {
			while (rs.next()) {
				Files.write(new File(dir, rs.getInt("id") + ".bin").toPath(), new byte[Math.max(rs.getInt("filesize"), 0)]);
			}
		} catch (java.sql.SQLException e) {
			throw new SQLUtilException("Could not read the files", e);
		}
		sandbox.transferDBFiles(dir);
	}
}
