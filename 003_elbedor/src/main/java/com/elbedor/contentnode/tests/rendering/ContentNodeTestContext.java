package com.elbedor.contentnode.tests.rendering;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.sandboxmanager.api.model.SandboxException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.events.DirtQueueWorker;
import com.elbedor.contentnode.factory.ContentNodeFactory;
import com.elbedor.contentnode.factory.NodeFactory;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.parser.ContentRenderer;
import com.elbedor.contentnode.publish.PublishController;
import com.elbedor.contentnode.publish.FilePublisher;
import com.elbedor.contentnode.publish.PublishInfo;
import com.elbedor.contentnode.publish.Publisher;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.contentnode.runtime.RuntimeConfiguration;
import com.elbedor.lib.etc.NodeConfig;
import com.elbedor.lib.etc.NodeConfigManager;
import com.elbedor.lib.render.RenderType;
import com.elbedor.testutils.GenericTestUtils;
import com.elbedor.testutils.database.SQLUtilException;
import com.elbedor.testutils.database.SQLUtils;
import com.elbedor.testutils.database.SQLUtilsFactory;
import com.elbedor.testutils.sandbox.GCNSandbox;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * Context of the tests that work on the content server's database: it loads the node
 * configuration of the program (database settings, features) under the default configuration key,
 * registers the object factories and the renderer, handles the transactions of the test, runs the
 * dirt queue worker and the publish process of the program into a publish directory of its own.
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
	 * Interval of the dirt queue worker and of waiting for it in ms
	 */
	public final static long DIRTQUEUE_INTERVAL = 100;

	/**
	 * Maximum time to wait for the dirt queue worker in ms
	 */
	public final static long DIRTQUEUE_TIMEOUT = 60000;

	/**
	 * Whether the dirt queue worker runs (publish runs wait for it when it does)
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
	 * @param dirtQueueWorker true to start the dirt queue worker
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
		if (properties.getProperty("contentnode.publishdir") == null) {
			try {
				properties.setProperty("contentnode.publishdir", Files.createTempDirectory("contentnode-publish").toString());
			} catch (IOException e) {
				throw new NodeException("Could not create the publish directory", e);
			}
		}
		pubDir = new File(properties.getProperty("contentnode.publishdir"), "pub");
		NodeConfigManager.loadConfiguration(configKey, properties);
		factory = ContentNodeFactory.getInstance(configKey);
		ContentRenderer.registerRenderer(configKey);
		if (dirtQueueWorker) {
			startDirtQueueWorker();
		}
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
	 * Start the dirt queue worker of the program, which handles the dirt events in the background
	 */
	public void startDirtQueueWorker() {
		dirtQueueWorker = true;
		DirtQueueWorker.start(configKey, DIRTQUEUE_INTERVAL);
	}

	/**
	 * Stop the dirt queue worker (dirt events stay in the queue)
	 * @throws InterruptedException
	 */
	public void stopDirtQueueWorker() throws InterruptedException {
		dirtQueueWorker = false;
		DirtQueueWorker.stop(configKey);
	}

	/**
	 * Wait until the dirt queue is handled (by the dirt queue worker; if it is stopped, the queue is
	 * handled now) and no publish process of the program runs any more
	 * @param dbUtils utils of the database (unused: the queue is read through the program)
	 * @throws InterruptedException
	 */
	public void waitForDirtqueueWorker(SQLUtils dbUtils) throws InterruptedException {
		try {
			long end = System.currentTimeMillis() + DIRTQUEUE_TIMEOUT;
			while (countDirtQueue() > 0) {
				if (!dirtQueueWorker) {
					DirtQueueWorker.processOnce(configKey);
				} else if (System.currentTimeMillis() > end) {
					throw new IllegalStateException("The dirt queue was not handled within " + DIRTQUEUE_TIMEOUT + " ms");
				} else {
					Thread.sleep(DIRTQUEUE_INTERVAL);
				}
			}
		} catch (NodeException e) {
			throw new IllegalStateException("Could not handle the dirt queue", e);
		}
		while (PublishController.isRunning()) {
			Thread.sleep(DIRTQUEUE_INTERVAL);
		}
	}

	/**
	 * Count the unhandled entries of the dirt queue (in a transaction of its own, to see the committed state)
	 * @return number of entries
	 * @throws NodeException
	 */
	protected int countDirtQueue() throws NodeException {
		Transaction previous = TransactionManager.getCurrentTransactionOrNull();
		Transaction t = factory.startTransaction(true);
		try {
			return DBUtils.select("SELECT COUNT(*) c FROM dirtqueue WHERE failed = 0", rs -> rs.next() ? rs.getInt("c") : 0);
		} finally {
			t.rollback();
			TransactionManager.setCurrentTransaction(previous);
		}
	}

	/**
	 * Run a publish process with the current time
	 * @param dirtAll true to write all online objects, false to write the dirted ones
	 * @return publish info
	 * @throws NodeException
	 */
	public PublishInfo publish(boolean dirtAll) throws NodeException {
		return publish(dirtAll, true);
	}

	/**
	 * Run a publish process with the current time
	 * @param dirtAll true to write all online objects
	 * @param wait true to wait for the dirt queue first
	 * @return publish info
	 * @throws NodeException
	 */
	public PublishInfo publish(boolean dirtAll, boolean wait) throws NodeException {
		return publish(dirtAll, wait, System.currentTimeMillis());
	}

	/**
	 * Run a publish process of the program at the given time (in a transaction of its own) into the
	 * publish directory of the context
	 * @param dirtAll true to write all online objects, false to write the dirted ones
	 * @param wait true to wait for the dirt queue first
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
		Publisher publisher = new Publisher(configKey, dirtAll);
		publisher.setTimestamp(timestamp);
		publisher.run();
		return publisher.getPublishInfo();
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
