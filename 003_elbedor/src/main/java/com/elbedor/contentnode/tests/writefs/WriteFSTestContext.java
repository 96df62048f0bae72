/*
 * Keeps one shared test context that runs a full publish on demand and reports where its output
 * went. The reference directory is resolved once, in the constructor. The first call to
 * getWriteFSPubDirectory runs the Publisher and caches the "pub" folder under the publisher's
 * publish directory. Later calls return that cached folder.
 */
package com.elbedor.contentnode.tests.writefs;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.publish.FilePublisher;
import com.elbedor.contentnode.publish.Publisher;
import com.elbedor.lib.render.RenderResult;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.contentnode.tests.impl.SimpleTestCompareLoader;
import com.elbedor.contentnode.tests.rendering.ContentNodeTestContext;
import com.elbedor.contentnode.tests.rendering.ITestCompareLoader;
import com.elbedor.lib.log.NodeLogger;

import java.io.File;

public class WriteFSTestContext {

	private static WriteFSTestContext singleton;

	/**
	 * Get the default WriteFSTestContext. This call will auto-init the object.
	 * @return the default WriteFSTestContext
	 * @throws NodeException 
	 */
	public static WriteFSTestContext getDefault() throws NodeException {
		// The first call builds the instance and every later call returns it, so all tests that
		// use it share one publish run.
		if (singleton == null) {
			singleton = new WriteFSTestContext();
		}
		return singleton;
	}

	private static NodeLogger logger = NodeLogger.getNodeLogger(WriteFSTestContext.class);

	ITestCompareLoader testCompareLoader;

	private File pubReferenceDirectory;

	private boolean hasPublished = false;

	protected WriteFSTestContext() throws NodeException {
		pubReferenceDirectory = new SimpleTestCompareLoader(null).getReferenceDirectory();
	}

	private File pubDir;

	private ContentNodeTestContext contentNodeTestContext = new ContentNodeTestContext();

	public File getPubReferenceDirectory() {
		return pubReferenceDirectory;
	}

	public File getWriteFSPubDirectory() throws NodeException {
		// hasPublished is set only after the publish and the path lookup finish, so if run throws,
		// the next call publishes again.
		if (!hasPublished || pubDir == null) {
			logger.info("Starting writefs ....");
			Publisher pub = new Publisher(false);
			pub.run();
			logger.info("Finished publish ...");
			// A FilePublisher is built with an empty RenderResult here only to read the publish
			// directory from the node configuration.
			pubDir = new FilePublisher(NodeConfigRuntimeConfiguration.getDefault().getNodeConfig(), new RenderResult())
					.getPublishDir();
			pubDir = new File(pubDir, "pub");
			hasPublished = true;
		}

		return pubDir;
	}
}
