package com.elbedor.contentnode.tests.publish;

import com.elbedor.contentnode.factory.object.FileOnlineStatus;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Node;

import java.util.Collection;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Runs once for each combination from getTestParameters, and all runs share the data from
 * setUpOnce.
 */
@RunWith(Parameterized.class)
public class AutoOfflineAddDependencySandboxTest extends AbstractOfflinePublishSandboxTest {
	/**
	 * File is an image
	 */
	protected boolean image;

	/**
	 * Dependencies
	 */
	protected MCSetting dependency;

	/**
	 * Force online
	 */
	protected MCSetting forceOnline;

	/**
	 * Feature is active
	 */
	protected MCSetting featureActivated;

	/**
	 * Inheritance
	 */
	protected Inheritance inheritance;

	/**
	 * Get the test parameters
	 * @return test parameters
	 */
	@Parameterized.Parameters(name = "{index}: image {0}, inheritance {1}, feature {2}, force {3}, dependency {4}")
	public static Collection<Object[]> data() {
		return AbstractOfflinePublishSandboxTest.getTestParameters();
	}

	/**
	 * Set up the test data
	 * @throws Exception
	 */
	@BeforeClass
	public static void setUpOnce() throws Exception {
		prepareSandbox();

		// This runs a publish with instant publishing off. addAllDependencies then publishes every
		// page, so every file has dependent pages no matter what the dependency parameter says.
		setUpTestData(true, false);
		addAllDependencies();
	}

	/**
	 * Instantiate the test with the given parameters
	 * @param image true if an image shall be created, false for an ordinary file
	 * @param inheritance inheritance
	 * @param featureActivated activation of the feature
	 * @param forceOnline force online setting
	 * @param dependency dependencies
	 */
	public AutoOfflineAddDependencySandboxTest(boolean image, Inheritance inheritance, MCSetting featureActivated,
			MCSetting forceOnline, MCSetting dependency) {
		this.image = image;
		this.inheritance = inheritance;
		this.featureActivated = featureActivated;
		this.forceOnline = forceOnline;
		this.dependency = dependency;
	}

	/**
	 * Test publishing of files
	 * @throws Exception
	 */
	@Test
	public void testPublish() throws Exception {
		Node channel = getChannel(featureActivated);
		Node master = channel.getMasterNodes().get(0);
		File file = getTestFile(image, inheritance, featureActivated, forceOnline, dependency);

		boolean expectInMaster = false;
		boolean expectInChannel = false;

		// Every page is published, so the expectations depend only on inheritance: a file is
		// online wherever it is visible. LOCAL files exist only in the channel.
		switch (inheritance) {
		case INHERITED:
			// the inherited file is expected in the master as well as in the channel
			expectInMaster = true;
			expectInChannel = true;
			break;

		case LOCALIZED:
			// the master version and the localized version are both expected to be online
			expectInMaster = true;
			expectInChannel = true;
			break;

		case LOCAL:
			// since we have a local file, it will be published only in the channel
			expectInMaster = false;
			expectInChannel = true;
			break;

		default:
			break;
		}
		assertFileInFilesystem(master, file, expectInMaster);
		assertFileInContentrepository(master, file, expectInMaster);
		Assert.assertEquals("Check online status in master", expectInMaster, FileOnlineStatus.isOnline(file, master));
		assertFileInFilesystem(channel, file, expectInChannel);
		assertFileInContentrepository(channel, file, expectInChannel);
		Assert.assertEquals("Check online status in channel", expectInChannel, FileOnlineStatus.isOnline(file, channel));
	}
}
