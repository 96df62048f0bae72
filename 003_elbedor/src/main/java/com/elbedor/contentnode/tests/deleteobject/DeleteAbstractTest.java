package com.elbedor.contentnode.tests.deleteobject;

import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.tests.rendering.ContentNodeTestContext;
import com.elbedor.testutils.database.SQLUtils;
import com.elbedor.testutils.database.SQLUtilsFactory;
import com.elbedor.testutils.database.TestDatabase;
import com.elbedor.testutils.database.pool.TestDatabaseRepository;
import com.elbedor.testutils.sandbox.GCNSandbox;

import java.io.File;
import java.util.Properties;

import junit.framework.TestCase;

/**
 * Base of the tests of deleting objects (JUnit 3 style): before each test a sandbox with the
 * content server database of the test data (nodes "Node A" and "Node B") is reserved and set up,
 * the context works on that database, and a content repository database is created; after the
 * test the sandbox is freed and the content repository database removed.
 */
public abstract class DeleteAbstractTest extends TestCase {

	/**
	 * Sandbox of the test
	 */
	protected GCNSandbox sandbox;

	/**
	 * Context on the sandbox database
	 */
	protected ContentNodeTestContext context;

	/**
	 * Utils of the sandbox database
	 */
	protected SQLUtils dbUtils;

	/**
	 * Utils of the content repository database (a new database on the test database server)
	 */
	protected SQLUtils crDBUtils;

	/**
	 * Publish directory of the context
	 */
	protected File pubDir;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		sandbox = new GCNSandbox();
		sandbox.reserve();
		Properties sandboxProperties = sandbox.setupGCNDB();
		dbUtils = SQLUtilsFactory.getSQLUtils(sandboxProperties);
		dbUtils.connectDatabase();

		TestDatabase crTestDB = TestDatabaseRepository.getMySQLNewStableDatabase();
		crTestDB.setRandomDatabasename("sandbox_" + sandbox.getHash());
		crDBUtils = SQLUtilsFactory.getSQLUtils(crTestDB);
		crDBUtils.connectDatabase();
		crDBUtils.createCRDatabase(getClass());

		Properties contextProperties = new Properties();
		contextProperties.setProperty("contentnode.db.settings.url", sandboxProperties.getProperty("url") + "?characterEncoding=UTF8");
		contextProperties.setProperty("contentnode.db.settings.login", sandboxProperties.getProperty("username"));
		contextProperties.setProperty("contentnode.db.settings.pw", sandboxProperties.getProperty("password", ""));
		context = new ContentNodeTestContext(true, contextProperties);
		pubDir = context.getPubDir();
	}

	@Override
	protected void tearDown() throws Exception {
		try {
			Transaction t = context != null ? context.getTransaction() : null;
			if (t != null && t.isOpen()) {
				t.rollback();
			}
			if (dbUtils != null) {
				dbUtils.disconnectDatabase();
			}
			if (crDBUtils != null) {
				crDBUtils.removeDatabase();
				crDBUtils.disconnectDatabase();
			}
		} finally {
			if (sandbox != null) {
				sandbox.free();
			}
			super.tearDown();
		}
	}
}
