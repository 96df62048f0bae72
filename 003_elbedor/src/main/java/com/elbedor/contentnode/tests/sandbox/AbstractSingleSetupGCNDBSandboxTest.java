package com.elbedor.contentnode.tests.sandbox;

import org.junit.AfterClass;

/**
 * This test helper sets up the sandbox and GCN once via {@link #setupSandbox()}
 * and frees it after all the tests in the class
 * Builds on top of {@link AbstractGCNDBSandboxTest}
 */
public class AbstractSingleSetupGCNDBSandboxTest extends AbstractGCNDBSandboxTest {

	public static void setupSandbox() throws Exception {
		reserveAndSetupSandbox();
		setupGCN(AbstractSingleSetupGCNDBSandboxTest.class);
	}

	/**
	 * Clears the caches, frees the sandbox and removes the CR database
	 * @throws Exception
	 */
	@AfterClass
	public static void removeSandbox() throws Exception {
		// Drops the CR database and clears the caches before the sandbox is freed.
		clearCacheAndRemoveDBs();
		freeSandboxAndRemoveCR();
	}
}
