package com.elbedor.contentnode.tests.sandbox;

import com.elbedor.sandboxmanager.api.model.SandboxException;
import com.elbedor.testutils.database.SQLUtilException;
import com.elbedor.testutils.sandbox.GCNDBChangelogHandler;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Setup is similar to {@link AbstractRegularSetupGCNDBSandboxTest}
 * No sandbox is reserved; the GCN database is set up with the changelog handler.
 * Use this for tests with modifications done only in the GCN Database (and CR)
 */
public class AbstractDBOnlyGCNDBSandboxTest extends AbstractGCNDBSandboxTest {

	/**
	 * Runs once per class. The database comes from the changelog handler and no sandbox is
	 * reserved here, so setupGCN restores no snapshot and transfers no dbfiles.
	 */
	@BeforeClass
	public static void setupOnce() throws Exception {
		GCNDBChangelogHandler changelogHandler = new GCNDBChangelogHandler();
		sandboxProperties = changelogHandler.setupGCNDatabase(420);

		// These override the static default login; setupGCN reads them when it builds the context,
		// so they must be set before the first setUp.
		getContextProperties().setProperty("contentnode.db.settings.url", sandboxProperties.getProperty("url") + "?characterEncoding=UTF8");
		getContextProperties().setProperty("contentnode.db.settings.login", sandboxProperties.getProperty("username"));
		String file = AbstractGCNDBSandboxTest.class.getResource("default_gcn_config.properties").toExternalForm();
		getContextProperties().setProperty("gcnConfigKey", file);
	}

	@Before
	public void setUp() throws Exception {
		setupGCN(AbstractDBOnlyGCNDBSandboxTest.class);
	}

	/**
	 * Clears the caches and removes the CR database
	 */
	@After
	public void tearDown() throws Exception {
		clearCacheAndRemoveDBs();
	}

	/**
	 * Removes the CR database and the CMS database
	 */
	@AfterClass
	public static void tearDownOnce() throws SandboxException, SQLUtilException {
		// The CR database goes first, then the CMS database; each step does nothing when its utils
		// were never created.
		removeCR();
		removeCMSDB();
	}
}
