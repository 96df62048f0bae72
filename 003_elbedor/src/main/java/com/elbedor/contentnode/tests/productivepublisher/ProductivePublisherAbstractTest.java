/*
 * Base for JUnit 3 tests that drive a remote publisher. setUp starts a local HTTP config server,
 * opens a publish controller at the test properties' "baseURL" and wraps the node database in
 * ProductivePublisherTestUtils. Subclasses supply the four Properties sources. doFullPublish
 * merges settings over the node defaults, serves them at "/config", reloads and starts the
 * publisher and polls until status 2. The prepare methods reset page marks and publish tables
 * before a run, and clearCR recreates the content repository.
 */
package com.elbedor.contentnode.tests.productivepublisher;

import com.elbedor.contentnode.tests.productivepublisher.control.PublishControllerException;
import com.elbedor.contentnode.tests.productivepublisher.control.RemotePublishController;
import com.elbedor.lib.datasource.SQLHandle;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.testutils.SimpleHttpServer;
import com.elbedor.testutils.database.SQLUtilException;
import com.elbedor.testutils.database.SQLUtils;
import com.elbedor.testutils.database.SQLUtilsFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Properties;

import junit.framework.TestCase;

public abstract class ProductivePublisherAbstractTest extends TestCase {
	protected RemotePublishController publishController;

	/**
	 * Static, so one logger is shared by every subclass, and it is named after
	 * ProductivePublisherCompareTest whichever subclass runs.
	 */
	static NodeLogger logger = NodeLogger.getNodeLogger(ProductivePublisherCompareTest.class);

	protected SimpleHttpServer configServer;

	/**
	 * Fixed port the config server binds in setUp.
	 */
	public static final int PUBLISHER_CONFIG_PORT = 42901;

	/**
	 * DBUTil helper functions
	 */
	protected SQLUtils sqlUtils;

	/**
	 * Built in setUp from the node database handle and used by the prepare and unmark methods.
	 */
	protected ProductivePublisherTestUtils publisherUtils;

	/**
	 * @return Node Properties
	 */
	public abstract Properties getNodeProperties();

	/**
	 * @return Test properties
	 */
	public abstract Properties getTestProperties();

	/**
	 * @return Gets CR properties
	 */
	public abstract Properties getCRProperties();

	/**
	 * @return Gets CR Reference properties
	 */
	public abstract Properties getCRReferenceProperties();

	@Override
	public void setUp() throws Exception {
		super.setUp();
		this.configServer = new SimpleHttpServer(PUBLISHER_CONFIG_PORT);
		this.configServer.startServing();
		// getTestProperties is called again here and below, so subclasses that reload a file on
		// each call read it twice.
		publishController = new RemotePublishController(getTestProperties().getProperty("baseURL"));
		// The node database handle is configured from the test properties, not from
		// getNodeProperties.
		SQLHandle sqlHandle = new SQLHandle("nodeDB");
		sqlHandle.init(getTestProperties());
		this.publisherUtils = new ProductivePublisherTestUtils(sqlHandle.getDBHandle());
	}

	@Override
	public void tearDown() {
		// Stops the server started in setUp.
		configServer.stopServing();
	}

	/**
	 * Initializes the SQLUtils for this test.
	 * 
	 * @param props
	 */
	protected void setupDBUtils(Properties props) {
		try {
			// On failure the error is only logged, and sqlUtils keeps its previous value, which is
			// null before the first successful call.
			this.sqlUtils = SQLUtilsFactory.getSQLUtils(props);
		} catch (Exception e) {
			logger.error("Failure while init sql utils", e);
		}
	}

	/**
	 * override defaults with given settings
	 * @param overridedSettings
	 * @return full configration to test with
	 */
	protected String loadFullConfig(Properties overridedSettings) {
		String propertiesString = null;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		try {
			Properties defaults = getNodeProperties();

			// Override values win on shared keys: defaults a=1 with override a=2 stores a=2.
			defaults.putAll(overridedSettings);
			// store writes key=value text, with a timestamp comment line even though the comment
			// argument is null; on IOException the method returns null.
			defaults.store(outputStream, null);

			propertiesString = outputStream.toString();
		} catch (IOException e) {
			logger.error("Error while loading Properties: ", e);
		}

		return propertiesString;
	}

	/**
	 * Loads properties from given file name.
	 * 
	 * @param propertiesFile
	 * @return Properties loaded from given file.
	 */
	protected Properties loadProperties(String propertiesFile) {
		Properties props = new Properties();

		// A name without a leading slash resolves against this class's package. For a missing
		// resource the stream is null, load throws NullPointerException, and that is printed and
		// an empty Properties is returned.
		try (InputStream stream = this.getClass().getResourceAsStream(propertiesFile)) {
			props.load(stream);
		} catch (IOException e) {
			logger.error("Could not load properties file.", e);
		} catch(RuntimeException e) {
			e.printStackTrace();
		}

		return props;
	}

	protected void waitForCompletion() {
		// Sleeps one second before each poll and has no upper bound. It returns only on status 2
		// or when the sleep throws, and controller errors are logged while polling continues.
		for (;;) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				logger.error("Error while waiting for completion:", e);
				return;
			}

			try {
				int status = publishController.getPublishStatus();

				if (status == 2) {
					return;
				}
			} catch (PublishControllerException e) {
				logger.error("Error occured while fetching publish status:", e);
			}
		}
	}

	/**
	 * Performs a full publish run and waits for completion.
	 * 
	 * @param testProperties
	 * @param multithreaded
	 * @param referenceMode
	 * @throws Exception
	 */
	protected void doFullPublish(Properties testProperties, boolean multithreaded, boolean referenceMode)
			throws Exception {

		String nodePropertiesStr = new String();

		// load properties
		Properties crSettings = new Properties();
		Properties settings;

		// Both branches set the same database URL key from the "url" test property; only the
		// settings file differs.
		if (!multithreaded) {
			settings = loadProperties(this.getTestProperties().getProperty("singleThreadedSettings"));
			settings.put("contentnode.db.settings.url", testProperties.getProperty("url"));
		} else {
			settings = loadProperties(this.getTestProperties().getProperty("multiThreadedSettings"));
			settings.put("contentnode.db.settings.url", testProperties.getProperty("url"));
		}

		if (!referenceMode) {
			crSettings = getCRProperties();
		} else {
			crSettings = getCRReferenceProperties();
		}

		// init properties
		Iterator i = crSettings.keySet().iterator();

		while (i.hasNext()) {
			Object key = i.next();

			// Each CR key gets a prefix: "url" becomes "contentnode.db.cn_map_db_settings.url".
			settings.put("contentnode.db.cn_map_db_settings." + key.toString(), crSettings.get(key));
		}

		nodePropertiesStr = loadFullConfig(settings);

		// The merged config is registered before the controller is reloaded and started.
		configServer.registerPage("/config", nodePropertiesStr);
		configServer.startServing();
		publishController.waitForServer(-1);
		// sqlUtils is set from the caller's test properties, not from the CR properties.
		setupDBUtils(testProperties);

		try {
			// Reloaded twice with one-second pauses before the start call.
			publishController.reloadConfiguration();
			Thread.sleep(1000);
			publishController.reloadConfiguration();
			Thread.sleep(1000);
			publishController.start();

		} catch (PublishControllerException e) {
			// A failed start is printed and rethrown instead of waiting for status 2.
			e.printStackTrace();
			throw e;
		}
		// Waits five seconds after start before the first status poll.
		Thread.sleep(5000);

		waitForCompletion();
		configServer.stopServing();
	}

	/**
	 * Marks all pages to be republished after this.
	 * 
	 * @throws SQLException
	 */
	public void prepareFullCleanPublish() throws SQLException {
		// Marks every published page, then empties the publish and dependencymap2 tables.
		publisherUtils.markRepublishAll();
		publisherUtils.clearPublishTable();
		publisherUtils.clearDependencyMap2();
	}
	
	/**
	 * Marks the given number of pages to be republished after this.
	 * 
	 * @throws SQLException
	 */
	public void preparePartialPublish(int pageCount) throws SQLException {
		// Same sequence as the full variant, but only pageCount pages are marked.
		publisherUtils.markRepublish(pageCount);
		publisherUtils.clearPublishTable();
		publisherUtils.clearDependencyMap2();
	}

	public void unmarkRepublish() throws SQLException {
		publisherUtils.unmarkRepublish();
	}
	
	/**
	 * Cleans the content repository in order to receive a correct state for
	 * CRComparator
	 */
	public void clearCR(Properties properties) throws SQLUtilException {

		SQLUtils sqlUtils;

		try {
			// Uses a local SQLUtils, so the sqlUtils field is left unchanged.
			sqlUtils = SQLUtilsFactory.getSQLUtils(properties);
		} catch (Exception e) {
			fail("Database settins are not correct! Cannot clear content repository.");
			return;
		}

		// Connects, drops the database and creates a fresh CR database.
		sqlUtils.connectDatabase();
		sqlUtils.removeDatabase();
		sqlUtils.createCRDatabase(this.getClass());
	}
}
