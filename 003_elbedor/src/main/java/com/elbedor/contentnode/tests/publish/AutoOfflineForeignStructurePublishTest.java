/*
 * Parameterized JUnit test checking, for each combination supplied by getTestParameters, whether a
 * test file ends up published in a master node and in its channel. Shared sandbox data is prepared
 * once for the class, prepareSandbox first and setUpTestData second, and each instance only reads
 * it. testPublish picks the channel from featureActivated, takes its first master and the matching
 * file, and derives the expected presence per node from the inheritance case. It then asserts
 * filesystem, content repository and online status against that expectation.
 */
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

@RunWith(value = Parameterized.class)
public class AutoOfflineForeignStructurePublishTest extends AbstractOfflinePublishSandboxTest {
	protected boolean image;

	protected MCSetting dependency;

	protected MCSetting forceOnline;

	protected MCSetting featureActivated;

	protected Inheritance inheritance;

	@Parameterized.Parameters(name = "{index}: image {0}, inheritance {1}, feature {2}, force {3}, dependency {4}")
	public static Collection<Object[]> data() {
		return getTestParameters();
	}

	/**
	 * Runs once before any parameter instance, so all combinations are checked against the same
	 * published data.
	 */
	@BeforeClass
	public static void setUpOnce() throws Exception {
		prepareSandbox();
		setUpTestData(true, false, true);
	}

	public AutoOfflineForeignStructurePublishTest(boolean image, Inheritance inheritance, MCSetting featureActivated, MCSetting forceOnline, MCSetting dependency) {
		this.image = image;
		this.inheritance = inheritance;
		this.featureActivated = featureActivated;
		this.forceOnline = forceOnline;
		this.dependency = dependency;
	}

	@Test
	public void testPublish() throws Exception {
		Node channel = getChannel(featureActivated);
		Node master = channel.getMasterNodes().get(0);
		File file = getTestFile(image, inheritance, featureActivated, forceOnline, dependency, true);

		// Both start false, so an inheritance value matched by no case expects the file absent in
		// master and channel.
		boolean expectInMaster = false;
		boolean expectInChannel = false;

		switch (inheritance) {
		case INHERITED:
			// True when the feature is off in the master, when force-online is set in the master,
			// or when a dependency is set in either node; with featureActivated.inMaster() false
			// it is true whatever the other settings are.
			expectInMaster = !featureActivated.inMaster() || forceOnline.inMaster() || dependency.inMaster() || dependency.inChannel();
			// Unlike the master, the channel check ignores dependency and reads force-online from
			// the master, not the channel.
			expectInChannel = !featureActivated.inChannel() || forceOnline.inMaster();
			break;
		case LOCALIZED:
			expectInMaster = !featureActivated.inMaster() || forceOnline.inMaster() || dependency.inMaster() || dependency.inChannel();
			expectInChannel = !featureActivated.inChannel() || forceOnline.inChannel();
			break;
		case LOCAL:
			expectInMaster = false;
			expectInChannel = !featureActivated.inChannel() || forceOnline.inChannel();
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
