/*
 * Parameterized JUnit test that repeats the publish checks after removeAllDependencies runs in the
 * once-per-class setup. The dependency parameter is still passed to getTestFile, but no
 * expectation uses it. Presence in master and channel depends only on the feature and force-online
 * settings and the inheritance case. Filesystem, content repository and online status must each
 * agree with that expectation.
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
public class AutoOfflineRemoveDependencySandboxTest extends AbstractOfflinePublishSandboxTest {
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
		// Runs after setUpTestData, so it acts on the data that call created.
		removeAllDependencies();
	}

	public AutoOfflineRemoveDependencySandboxTest(boolean image, Inheritance inheritance, MCSetting featureActivated, MCSetting forceOnline, MCSetting dependency) {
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

		boolean expectInMaster = false;
		boolean expectInChannel = false;

		switch (inheritance) {
		case INHERITED:
			// With featureActivated.inMaster() true and forceOnline.inMaster() false the file is
			// expected offline in the master, whatever the dependency value.
			expectInMaster = !featureActivated.inMaster() || forceOnline.inMaster();
			// The inherited case reads force-online from the master; the localized case reads it
			// from the channel.
			expectInChannel = !featureActivated.inChannel() || forceOnline.inMaster();
			break;
		case LOCALIZED:
			expectInMaster = !featureActivated.inMaster() || forceOnline.inMaster();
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
