/*
 * Parameterized JUnit test checking where a test file is published for each combination of image,
 * inheritance, feature, force-online and dependency settings from getTestParameters.
 * prepareSandbox and setUpTestData run once for the class. Each instance stores its combination,
 * then resolves the channel, its first master and the file. It computes expected presence per node
 * from the inheritance case and requires filesystem, content repository and online status all to
 * match it.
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

/**
 * Test cases for publishing.
 */
@RunWith(value = Parameterized.class)
public class AutoOfflinePublishSandboxTest extends AbstractOfflinePublishSandboxTest {
	protected boolean image;

	protected MCSetting dependency;

	protected MCSetting forceOnline;

	protected MCSetting featureActivated;

	protected Inheritance inheritance;

	@Parameterized.Parameters(name = "{index}: image {0}, inheritance {1}, feature {2}, force {3}, dependency {4}")
	public static Collection<Object[]> data() {
		return getTestParameters();
	}

	@BeforeClass
	public static void setUpOnce() throws Exception {
		prepareSandbox();
		setUpTestData(true, false);
	}

	public AutoOfflinePublishSandboxTest(boolean image, Inheritance inheritance, MCSetting featureActivated, MCSetting forceOnline, MCSetting dependency) {
		this.image = image;
		this.inheritance = inheritance;
		this.featureActivated = featureActivated;
		this.forceOnline = forceOnline;
		this.dependency = dependency;
	}

	@Test
	public void testPublish() throws Exception {
		Node channel = getChannel(featureActivated);
		// Only the first master node is checked; get(0) requires the channel to have at least one.
		Node master = channel.getMasterNodes().get(0);
		File file = getTestFile(image, inheritance, featureActivated, forceOnline, dependency);

		// An inheritance value not covered by the switch leaves both expectations false.
		boolean expectInMaster = false;
		boolean expectInChannel = false;

		switch (inheritance) {
		case INHERITED:
			expectInMaster = !featureActivated.inMaster() || forceOnline.inMaster() || dependency.inMaster();
			// An inherited file follows the master's force-online setting but the channel's
			// feature and dependency settings; e.g. feature active in the channel, force-online
			// only in the master and no dependency gives !true || true || false, which is true.
			expectInChannel = !featureActivated.inChannel() || forceOnline.inMaster() || dependency.inChannel();
			break;
		case LOCALIZED:
			expectInMaster = !featureActivated.inMaster() || forceOnline.inMaster() || dependency.inMaster();
			// A localized file uses only channel-side settings for the channel.
			expectInChannel = !featureActivated.inChannel() || forceOnline.inChannel() || dependency.inChannel();
			break;
		case LOCAL:
			expectInMaster = false;
			expectInChannel = !featureActivated.inChannel() || forceOnline.inChannel() || dependency.inChannel();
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
