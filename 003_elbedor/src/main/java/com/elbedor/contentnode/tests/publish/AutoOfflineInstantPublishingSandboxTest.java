/*
 * Parameterized JUnit test running the same inheritance and setting combinations with instant
 * content-repository publishing switched on in the default preferences. setUpOnce enables that
 * feature before setUpTestData, so the shared data is created with it active. testPublish asserts
 * only content repository presence and online status, with no filesystem check. It checks the
 * channel through the file's channel variant and the master through the file itself.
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
public class AutoOfflineInstantPublishingSandboxTest extends AbstractOfflinePublishSandboxTest {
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
		// Set before setUpTestData so the shared test data is created with this feature on.
		testContext.getContext().getNodeConfig().getDefaultPreferences().setFeature("instant_cr_publishing", true);
		setUpTestData(false, true);
	}

	public AutoOfflineInstantPublishingSandboxTest(boolean image, Inheritance inheritance, MCSetting featureActivated, MCSetting forceOnline, MCSetting dependency) {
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
		File file = getTestFile(image, inheritance, featureActivated, forceOnline, dependency);
		// Channel assertions use this variant, while master assertions use the file itself.
		File channelFile = file.getChannelVariant(channel);

		boolean expectInMaster = false;
		boolean expectInChannel = false;

		switch (inheritance) {
		case INHERITED:
			expectInMaster = !featureActivated.inMaster() || forceOnline.inMaster() || dependency.inMaster();
			// For an inherited file the channel expectation depends only on
			// dependency.inChannel(); feature and force-online settings play no part.
			expectInChannel = dependency.inChannel();
			break;
		case LOCALIZED:
			expectInMaster = !featureActivated.inMaster() || forceOnline.inMaster() || dependency.inMaster();
			expectInChannel = !featureActivated.inChannel() || forceOnline.inChannel() || dependency.inChannel();
			break;
		case LOCAL:
			// A local file is never expected in the master.
			expectInMaster = false;
			expectInChannel = !featureActivated.inChannel() || forceOnline.inChannel() || dependency.inChannel();
			break;
		}

		assertFileInContentrepository(master, file, expectInMaster);
		Assert.assertEquals("Check online status in master", expectInMaster, FileOnlineStatus.isOnline(file, master));

		assertFileInContentrepository(channel, channelFile, expectInChannel);
		Assert.assertEquals("Check online status in channel", expectInChannel, FileOnlineStatus.isOnline(channelFile, channel));
	}
}
