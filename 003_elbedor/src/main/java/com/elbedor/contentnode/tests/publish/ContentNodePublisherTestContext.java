/*
 * Sets up a shared publishing environment for the publisher tests, built once per instance from a
 * CR database settings object and a node database settings object. The constructor stores both and
 * runs init, which registers expression functions, builds and loads the "nodedb" node
 * configuration, registers the renderer, sets up Velocity, initializes renderers, gets the
 * factory, starts a publish transaction and makes it current. The order matters: later steps look
 * up the "nodedb" configuration or the factory created by earlier ones. Any failure is rethrown as
 * a RuntimeException, so a constructed context is fully initialized.
 */
package com.elbedor.contentnode.tests.publish;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.ContentNodeFactory;
import com.elbedor.contentnode.factory.url.StaticUrlFactory;
import com.elbedor.contentnode.parser.ContentRenderer;
import com.elbedor.contentnode.servlet.ContentNodeProcessor;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.lib.etc.NodeConfig;
import com.elbedor.lib.etc.NodeConfigManager;
import com.elbedor.lib.etc.NodePreferences;
import com.elbedor.lib.etc.PropertyNodeConfig;
import com.elbedor.lib.expressionparser.functions.FunctionRegistry;
import com.elbedor.lib.jaxb.JAXBHelper;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.lib.render.PublishRenderResult;
import com.elbedor.lib.render.RenderResult;
import com.elbedor.lib.render.RenderType;
import com.elbedor.lib.render.RendererFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.velocity.app.Velocity;

/**
 * Create a context for the publisher test. It contains all information that is used in every test
 *
 */
public class ContentNodePublisherTestContext {
	/**
	 * Created by setupTransaction; the same object is installed as the current transaction and
	 * returned by getTransaction.
	 */
	private Transaction transaction;
	private ContentNodeFactory factory;
	private NodePreferences nodePerferences;
	/**
	 * Keyed to CNPublisherTest, so this class's log output appears under that test's logger
	 * category.
	 */
	private Logger logger = NodeLogger.getLogger(CNPublisherTest.class);
	private ContentNodeProcessor processor;
	private Properties crDBSettings;
	private Properties nodeDBSettings;
	private NodeConfig nodeConfig;

	/**
	 * Initialization happens inside the constructor, so construction either completes the whole
	 * setup or throws a RuntimeException wrapping the cause.
	 */
	public ContentNodePublisherTestContext(Properties crDBSettings,
			Properties nodeDBSettings, boolean enableDBFileFromDB) {
		this.crDBSettings = crDBSettings;
		this.nodeDBSettings = nodeDBSettings;
		init(enableDBFileFromDB);
	}

	public Transaction getTransaction() {
		return transaction;
	}

	/**
	 * enableDBFileFromDB only reaches the configuration, as the
	 * contentnode.feature.contentfile_data_to_db property.
	 */
	protected void init(boolean enableDBFileFromDB) {
		try {
			// initialize the function registry (which is a singleton)
			FunctionRegistry.getInstance().registerFunction("com.elbedor.contentnode.parser.xnl.expression.IsPublishModeFunction");
			FunctionRegistry.getInstance().registerFunction("com.elbedor.contentnode.parser.xnl.expression.IsPublishingFunction");
			FunctionRegistry.getInstance().registerFunction("com.elbedor.contentnode.parser.xnl.expression.IsEditModeFunction");
			FunctionRegistry.getInstance().registerFunction("com.elbedor.contentnode.parser.xnl.expression.IsPreviewModeFunction");
			FunctionRegistry.getInstance().registerFunction("com.elbedor.contentnode.parser.xnl.expression.IsLiveModeFunction");
			FunctionRegistry.getInstance().registerFunction("com.elbedor.contentnode.parser.xnl.expression.IsRealModeFunction");
			FunctionRegistry.getInstance().registerFunction("com.elbedor.contentnode.parser.xnl.expression.ContainsFunction");
			FunctionRegistry.getInstance().registerFunction("com.elbedor.contentnode.parser.xnl.expression.StrToLowerFunction");
			FunctionRegistry.getInstance().registerFunction("com.elbedor.contentnode.parser.xnl.expression.TrimFunction");
			FunctionRegistry.getInstance().registerFunction("com.elbedor.contentnode.parser.xnl.expression.SubstrFunction");
			FunctionRegistry.getInstance().registerFunction("com.elbedor.contentnode.parser.xnl.expression.DivFunction");

			// Must run before initPageRender, RendererFactory and the factory lookup, which all
			// read the "nodedb" configuration or the nodePerferences it sets.
			setupNodeConfig(enableDBFileFromDB);
			initPageRender();

			// initialize the renderer factory
			RendererFactory.initRenderers(nodePerferences);

			factory = ContentNodeFactory.getInstance("nodedb");

			// Needs both the factory from the line above and nodeConfig, so it cannot move
			// earlier.
			setupTransaction();

			JAXBHelper.init(null);
		} catch (Exception e) {
			throw new RuntimeException("Error during initialization of test context.", e);
		}
	}

	public void setupNodeConfig(boolean enableDBFileFromDB) throws IOException {

		Properties nodeconfProperties = new Properties();
		try (InputStream in = ContentNodePublisherTestContext.class.getResourceAsStream("javaparser.properties")) {
			nodeconfProperties.load(in);
		}
		// Resolves to the directory of this class's package; the URL path encodes spaces as %20,
		// which the next line turns back into spaces, e.g. "/my%20dir/com/" becomes "/my
		// dir/com/"; other escapes are left as they are.
		String pathToDBFiles = ContentNodePublisherTestContext.class.getResource(".").getPath();
		pathToDBFiles = pathToDBFiles.replaceAll("%20", " ");
		logger.info("NodePath is: " + pathToDBFiles);
		nodeconfProperties.setProperty("contentnode.nodepath", pathToDBFiles);

		nodeconfProperties.setProperty("contentnode.feature.contentfile_data_to_db", String.valueOf(enableDBFileFromDB));

		nodeconfProperties.setProperty("contentnode.db.cn_map_db_settings.url", crDBSettings.getProperty("url") + "?characterEncoding=UTF8");
		nodeconfProperties.setProperty("contentnode.db.cn_map_db_settings.driverClass", crDBSettings.getProperty("driverClass"));
		nodeconfProperties.setProperty("contentnode.db.cn_map_db_settings.login", crDBSettings.getProperty("username"));
		nodeconfProperties.setProperty("contentnode.db.cn_map_db_settings.pw", crDBSettings.getProperty("passwd"));

		nodeconfProperties.setProperty("contentnode.db.settings.url", nodeDBSettings.getProperty("url") + "?characterEncoding=UTF8");
		nodeconfProperties.setProperty("contentnode.db.settings.driverClass", nodeDBSettings.getProperty("driverClass"));
		nodeconfProperties.setProperty("contentnode.db.settings.login", nodeDBSettings.getProperty("username"));
		nodeconfProperties.setProperty("contentnode.db.settings.pw", nodeDBSettings.getProperty("passwd"));

		PropertyNodeConfig propnodeconfig = new PropertyNodeConfig(nodeconfProperties);
		// The name "nodedb" is the key that getConfiguration, ContentNodeFactory.getInstance,
		// ContentRenderer and ContentNodeProcessor use to find this configuration.
		NodeConfigManager.loadConfiguration("nodedb", propnodeconfig);

		nodeConfig = NodeConfigManager.getConfiguration("nodedb");
		nodePerferences = nodeConfig.getDefaultPreferences();
	}

	public void setupTransaction() throws NodeException {
		Transaction t = factory.startTransaction(true);

		RenderType renderType = RenderType.getDefaultRenderType(nodeConfig.getDefaultPreferences(), 2, null, -1);

		// Page links and file links each get their own link style parsed from the preferences,
		// plus a file path prefix.
		renderType.setRenderUrlFactory(new StaticUrlFactory(RenderType.parseLinkWay(nodePerferences.getProperty("contentnode.linkway")),
				RenderType.parseLinkWay(nodePerferences.getProperty("contentnode.linkway_file")),
				nodePerferences.getProperty("contentnode.linkway_file_path")));
		renderType.setHandleDependencies(true);

		t.setRenderType(renderType);
		// Render problems at ERROR level are logged to this fixed file.
		File logfile = new File("/tmp/publog.log");
		RenderResult renderResult = new PublishRenderResult(logfile, Level.ERROR);

		t.setRenderResult(renderResult);
		transaction = t;

		// Installing it as current lets code that asks TransactionManager for the current
		// transaction use this one.
		this.setCurrentTransaction();
	}

	public ContentNodeFactory getContentNodeFactory() {
		return factory;
	}

	public NodeConfig getNodeConf() {
		return nodeConfig;
	}

	/**
	 * Can be called again to reinstall this context's transaction as the current one.
	 */
	public void setCurrentTransaction() {
		TransactionManager.setCurrentTransaction(transaction);
	}

	public void initPageRender() {
		// register the Content Node renderer
		ContentRenderer.registerRenderer("nodedb");

		processor = new ContentNodeProcessor("nodedb");

		// With userId 0 the check below picks the default preferences rather than user
		// preferences.
		int userId = 0;
		NodePreferences userPrefs = null;

		if (userId > 0) {
			userPrefs = NodeConfigManager.getConfiguration("nodedb").getUserPreferences(userId);
		} else {
			userPrefs = NodeConfigManager.getConfiguration("nodedb").getDefaultPreferences();
		}

		processor.setSessionInfo(userId, userPrefs);

		// initialize velocity
		Velocity.setProperty("resource.loader", "string");
		// These Velocity properties select the string resource loader and allow inline macros, and
		// they must be set before Velocity.init reads them.
		Velocity.setProperty("string.loader.description", "String Resource Loader");
		Velocity.setProperty("string.resource.loader.class", "org.apache.velocity.runtime.resource.loader.StringResourceLoader");
		Velocity.setProperty("velocimacro.permissions.allow.inline.local.scope", "true");
		Velocity.setProperty("velocimacro.permissions.allow.inline.to.replace.global", "true");

		try {
			// A failure here becomes a RuntimeException, which init's catch wraps once more.
			Velocity.init();
		} catch (Exception e) {
			throw new RuntimeException("Error initializing velocity.", e);
		}
	}
}
