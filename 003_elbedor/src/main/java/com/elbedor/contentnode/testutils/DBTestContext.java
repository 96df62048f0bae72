package com.elbedor.contentnode.testutils;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Consumer;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.ContentNodeFactory;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.publish.PublishInfo;
import com.elbedor.contentnode.tests.rendering.ContentNodeTestContext;
import com.elbedor.lib.etc.NodePreferences;
import com.elbedor.testutils.database.SQLUtils;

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
 * test class and method, and closes the open transaction after the tests.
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
	 * Whether the context starts a transaction
	 */
	protected boolean startTransaction;

	/**
	 * Properties overwriting the node configuration of this context
	 */
	protected Properties overwrites = new Properties();

	/**
	 * The context (set while the rule is applied)
	 */
	protected ContentNodeTestContext context;

	/**
	 * Create an instance that starts a transaction
	 */
	public DBTestContext() {
		this(true);
	}

	/**
	 * Create an instance
	 * @param startTransaction true to start a transaction in the context
	 */
	public DBTestContext(boolean startTransaction) {
		this.startTransaction = startTransaction;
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
	 * @throws IOException
	 */
	public DBTestContext config(String configFile) throws IOException {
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
	 * @throws NodeException
	 */
	public DBTestContext config(Consumer<Properties> modifier) throws NodeException {
		modifier.accept(overwrites);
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
					context = new ContentNodeTestContext(startTransaction, props);
					created = true;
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
	 * @throws InterruptedException
	 */
	public void waitForDirtqueueWorker() throws InterruptedException {
		context.waitForDirtqueueWorker(null);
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
}
