/*
 * Tests that ExecFileUtils.deleteDirectory removes a newly created folder under the JVM temp
 * directory, after pointing the content node config URL at the sandbox host.
 */
package com.elbedor.contentnode.tests.publish.utils;

import com.elbedor.contentnode.publish.ExecFileUtils;
import com.elbedor.contentnode.tests.edit.AbstractSandboxEditTest;
import com.elbedor.sandboxmanager.api.model.SandboxException;

import java.io.File;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ExecFileUtilsTest extends AbstractSandboxEditTest {
	
	public final static File TMPDIR = new File(System.getProperty("java.io.tmpdir"));

	@Override
	@Before
	public void setUp() throws SandboxException {
		// Runs before each test, so the config URL always names the current sandbox's host.
		System.setProperty(
			"com.elbedor.contentnode.config.url",
			"http://" + sandbox.getHostname() + "/.Node/?do=24");
	}

	@Test
	public void testDeleteDirectory() throws Exception {
		String testFolderName = "deleteDirectoryTest";
		

		File testDirectory = new File(TMPDIR,testFolderName);

		// The mkdirs result is ignored; the exists check below also passes for a folder left from
		// an earlier run.
		testDirectory.mkdirs();
		Thread.sleep(6000);
		Assert.assertTrue("Directory " + testDirectory + " does not exist.", testDirectory.exists());
		ExecFileUtils execFileUtils = new ExecFileUtils();
		// Passes only if deleteDirectory reports success by returning true.
		Assert.assertTrue("Deletion of folder failed.", execFileUtils.deleteDirectory(testDirectory));
	}
}
