package com.elbedor.contentnode.tests.multichannelling;

/**
 * Tests for multithreaded publishing, using a channel as publish target
 */
public class ChannelMTPublishSandboxTest extends ChannelPublishSandboxTest {

	/* (non-Javadoc)
	 * @see com.elbedor.contentnode.tests.multichannelling.ChannelPublishSandboxTest#setUp()
	 */
	@Override
	public void setUp() throws Exception {
		super.setUp();
		// Runs every inherited test again with multithreaded publishing switched on and limited to
		// two threads. This is set after the parent setup.
		context.getNodeConfig().getDefaultPreferences().setFeature("multithreaded_publishing", true);
		context.getNodeConfig().getDefaultPreferences().setProperty("contentnode.config.loadbalancing.threadlimit", "2");
	}

}
