package com.elbedor.contentnode.tests.sandbox;

import com.elbedor.sandboxmanager.api.model.SandboxException;
import com.elbedor.testutils.database.SQLUtilException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

public class AbstractRegularSetupGCNDBSandboxTest extends AbstractGCNDBSandboxTest {

	/**
	 * The sandbox is reserved once per class. Each test gets a restored filesystem snapshot, a
	 * fresh CR database and a fresh context in setUp.
	 */
	@BeforeClass
	
	public static void setupOnce() throws Exception {
		reserveAndSetupSandbox();
	}
	
	@Before
	public void setUp() throws Exception {
		setupGCN(AbstractRegularSetupGCNDBSandboxTest.class);
	}
	
	/**
	 * Clears the caches and removes the CR database
	 */
	@After
	public void tearDown() throws Exception {
		clearCacheAndRemoveDBs();
	}
	
	/**
	 * Frees the sandbox and removes the CR database. The snapshot is not restored at this point but in setup()
	 */
	@AfterClass
	public static void tearDownOnce() throws SandboxException, SQLUtilException {
		// The CR database is usually already gone after tearDown, so only freeing the sandbox
		// remains.
		freeSandboxAndRemoveCR();
	}
}
