package com.elbedor.contentnode.testutils;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Consumer;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.ContentNodeFactory;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.object.ContentLanguage;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.publish.PublishInfo;
import com.elbedor.contentnode.tests.rendering.ContentNodeTestContext;
import com.elbedor.lib.etc.NodePreferences;
import com.elbedor.testutils.database.SQLUtils;
import com.elbedor.testutils.database.TestDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * JUnit rule (class rule or rule) that provides a {@link ContentNodeTestContext} on the content
 * server database for the tests. It switches the features named by {@link GCNFeature} on the
 * test class and method, and closes the open transaction and stops the dirt queue worker after the tests.
 */
public class DBTestContext implements TestRule {

	/**
	 * Id of the user with permissions on everything (the administrator made by the schema)
	 */
	public static final int USER_WITH_PERMS = 1;

	/**
	 * Properties overwriting the node configuration of the contexts made from now on
	 */
	protected static Properties contextOverwriteProperties = new Properties();

	/**
	 * Whether the context runs the dirt queue worker
	 */
	protected boolean dirtQueueWorker;

	/**
	 * Properties overwriting the node configuration of this context
	 */
	protected Properties overwrites = new Properties();

	/**
	 * The context (set while the rule is applied)
	 */
	protected ContentNodeTestContext context;

	/**
	 * Create an instance running the dirt queue worker
	 */
	public DBTestContext() {
		this(true);
	}

	/**
	 * Create an instance (the context starts a transaction)
	 * @param dirtQueueWorker true to run the dirt queue worker, false to leave dirt events in the queue until the
	 *        tests wait for them
	 */
	public DBTestContext(boolean dirtQueueWorker) {
		this.dirtQueueWorker = dirtQueueWorker;
	}

	/**
	 * Get the properties overwriting the node configuration of the contexts made from now on
	 * @return properties
	 */
	public static Properties getContextOverwriteProperties() {
		return contextOverwriteProperties;
	}

	/**
	 * Take configuration settings from a file: a properties file, or a YAML file whose nested keys are joined with dots
	 * @param configFile path of the file
	 * @return this instance
	 * @throws java.io.UncheckedIOException if the file cannot be read
	 */
	public DBTestContext config(String configFile) {
		try {
			return readConfig(configFile);
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	/**
	 * Take configuration settings from a file (see {@link #config(String)})
	 * @param configFile path of the file
	 * @return this instance
	 * @throws IOException
	 */
	protected DBTestContext readConfig(String configFile) throws IOException {
		File file = new File(configFile);
		if (configFile.endsWith(".yml") || configFile.endsWith(".yaml")) {
			List<String> path = new ArrayList<>();
			List<Integer> indents = new ArrayList<>();
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				String trimmed = line.trim();
				if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.indexOf(':') < 0) {
					continue;
				}
				int indent = line.length() - line.replaceAll("^\\s+", "").length();
				while (!indents.isEmpty() && indents.get(indents.size() - 1) >= indent) {
					indents.remove(indents.size() - 1);
					path.remove(path.size() - 1);
				}
				String key = trimmed.substring(0, trimmed.indexOf(':')).trim();
				String value = trimmed.substring(trimmed.indexOf(':') + 1).trim();
				path.add(key);
				indents.add(indent);
				if (!value.isEmpty()) {
					overwrites.setProperty(String.join(".", path), value.replaceAll("^[\"']|[\"']$", ""));
				}
			}
		} else {
			try (java.io.InputStream in = Files.newInputStream(file.toPath())) {
				overwrites.load(in);
			}
		}
		return this;
	}

	/**
	 * Let the consumer modify the configuration settings
	 * @param modifier modifier
	 * @return this instance
	 * @throws IllegalStateException if the modifier fails
	 */
	public DBTestContext config(Consumer<Properties> modifier) {
		try {
			modifier.accept(overwrites);
		} catch (NodeException e) {
			throw new IllegalStateException(e);
		}
		return this;
	}

	@Override
	public Statement apply(Statement base, Description description) {
		return new Statement() {
			@Override
			public void evaluate() throws Throwable {
				boolean created = false;
				if (context == null) {
					Properties props = new Properties();
					props.putAll(contextOverwriteProperties);
					props.putAll(overwrites);
					context = new ContentNodeTestContext(true, dirtQueueWorker, props);
					created = true;
					ensureTestData();
				}
				List<Object[]> restore = new ArrayList<>();
				setFeatures(description.getTestClass() != null ? description.getTestClass().getAnnotation(GCNFeature.class) : null, restore);
				setFeatures(description.getAnnotation(GCNFeature.class), restore);
				try {
					base.evaluate();
				} finally {
					NodePreferences prefs = context.getNodeConfig().getDefaultPreferences();
					for (int i = restore.size() - 1; i >= 0; i--) {
						prefs.setFeature((String) restore.get(i)[0], (Boolean) restore.get(i)[1]);
					}
					if (created) {
						Transaction t = context.getTransaction();
						if (t != null && t.isOpen()) {
							t.rollback();
						}
						TransactionManager.setCurrentTransaction(null);
						context.stopDirtQueueWorker();
						context = null;
					}
				}
			}
		};
	}

	/**
	 * Switch the features of the annotation, remembering the former states
	 * @param annotation annotation (may be null)
	 * @param restore list of former states (feature name, state)
	 */
	protected void setFeatures(GCNFeature annotation, List<Object[]> restore) {
		if (annotation == null) {
			return;
		}
		NodePreferences prefs = context.getNodeConfig().getDefaultPreferences();
		for (Feature feature : annotation.set()) {
			restore.add(new Object[] { feature.toString(), prefs.getFeature(feature.toString()) });
			prefs.setFeature(feature.toString(), true);
		}
		for (Feature feature : annotation.unset()) {
			restore.add(new Object[] { feature.toString(), prefs.getFeature(feature.toString()) });
			prefs.setFeature(feature.toString(), false);
		}
	}

	/**
	 * Get the context
	 * @return context
	 */
	public ContentNodeTestContext getContext() {
		return context;
	}

	/**
	 * Get the factory
	 * @return factory
	 */
	public ContentNodeFactory getContentNodeFactory() {
		return context.getContentNodeFactory();
	}

	/**
	 * Get SQL utils of the content server database
	 * @return SQL utils
	 */
	public SQLUtils getDBSQLUtils() {
		return context.getDBSQLUtils();
	}

	/**
	 * Get the publish directory
	 * @return publish directory
	 */
	public File getPubDir() {
		return context.getPubDir();
	}

	/**
	 * Run a publish process with the current time
	 * @param dirtAll true to write all online pages
	 * @return publish info
	 * @throws NodeException
	 */
	public PublishInfo publish(boolean dirtAll) throws NodeException {
		return context.publish(dirtAll);
	}

	/**
	 * Run a publish process at the time
	 * @param timestamp time of the run in seconds
	 * @return publish info
	 * @throws NodeException
	 */
	public PublishInfo publish(int timestamp) throws NodeException {
		return context.publish(false, true, timestamp * 1000L);
	}

	/**
	 * Wait until no publish process of the program runs
	 * @throws NodeException when interrupted
	 */
	public void waitForDirtqueueWorker() throws NodeException {
		try {
			context.waitForDirtqueueWorker(null);
		} catch (InterruptedException e) {
			throw new NodeException("Interrupted while waiting for the dirt queue worker", e);
		}
	}

	/**
	 * Start a transaction of the system user
	 * @return transaction
	 * @throws NodeException
	 */
	public Transaction startSystemUserTransaction() throws NodeException {
		return context.startTransaction(USER_WITH_PERMS);
	}

	/**
	 * Start a transaction at the time
	 * @param timestamp time in seconds
	 * @return transaction
	 * @throws NodeException
	 */
	public Transaction startTransaction(int timestamp) throws NodeException {
		Transaction t = context.startTransaction();
		t.setTimestamp(timestamp * 1000L);
		return t;
	}

	/**
	 * Start a transaction of the user with permissions
	 * @param closeCurrent true to commit the current transaction of the context first
	 * @return transaction
	 * @throws NodeException
	 */
	public Transaction startTransactionWithPermissions(boolean closeCurrent) throws NodeException {
		Transaction current = context.getTransaction();
		if (closeCurrent && current != null && current.isOpen()) {
			current.commit();
		}
		return context.startTransaction(USER_WITH_PERMS);
	}

	/**
	 * Settings of the node configuration, that a modifier of {@link #updateConfig(File, Consumer)} sets
	 */
	public static class ConfigSettings {

		/**
		 * Settings
		 */
		protected Properties properties;

		/**
		 * Create an instance
		 * @param properties settings
		 */
		protected ConfigSettings(Properties properties) {
			this.properties = properties;
		}

		/**
		 * Set a setting
		 * @param key key (nested keys joined with dots)
		 * @param value value
		 */
		public void set(String key, Object value) {
			properties.setProperty(key, String.valueOf(value));
		}
	}

	/**
	 * Take the settings of the configuration file, let the modifier change them and load the node configuration again
	 * @param configFile properties or YAML file
	 * @param modifier modifier
	 * @throws IOException
	 * @throws NodeException
	 */
	public void updateConfig(File configFile, Consumer<ConfigSettings> modifier) throws IOException, NodeException {
		config(configFile.getAbsolutePath());
		modifier.accept(new ConfigSettings(overwrites));
		context.updateProperties(overwrites);
	}

	/**
	 * Languages, that the tests expect in the database (code, name)
	 */
	protected final static String[][] TEST_LANGUAGES = { { "de", "Deutsch" }, { "en", "English" }, { "fr", "Fran\u00e7ais" } };

	/**
	 * Make sure the data, that the tests expect besides the administrator of the schema, exists: the group 2
	 * below the administrators' group (the mother of the groups the tests create) and the languages
	 * @throws NodeException
	 */
	protected void ensureTestData() throws NodeException {
		try (Trx trx = new Trx()) {
			DBUtils.executeUpdate("INSERT IGNORE INTO usergroup (id, name, description, mother) VALUES (?, ?, ?, ?)", 2, "Node Admin", "test groups", 1);
			for (String[] language : TEST_LANGUAGES) {
				if (ContentNodeTestDataUtils.getLanguage(language[0]) == null) {
					ContentLanguage contentLanguage = trx.getTransaction().createObject(ContentLanguage.class);
					contentLanguage.setCode(language[0]);
					contentLanguage.setName(language[1]);
					contentLanguage.save();
				}
			}
			trx.success();
		}
	}

	/**
	 * Let the content repositories use the database of the resource: the content repositories in the database
	 * and those created by the test data utils from now on
	 * @param cr content repository resource
	 * @throws NodeException
	 */
	public void updateCRReference(ContentRepositoryResource cr) throws NodeException {
		TestDatabase database = cr.getCRTestUtils().getTestDatabase();
		System.setProperty("contentrepository.db.url", database.getJDBCUrl());
		System.setProperty("contentrepository.db.login", database.getUsername());
		System.setProperty("contentrepository.db.pw", database.getPassword());
		try (Trx trx = new Trx()) {
			DBUtils.executeUpdate("UPDATE contentrepository SET url = ?, username = ?, password = ?", database.getJDBCUrl(), database.getUsername(),
					database.getPassword());
			trx.success();
		}
	}
}
