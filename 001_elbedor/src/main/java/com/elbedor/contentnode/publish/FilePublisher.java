package com.elbedor.contentnode.publish;

import com.elbedor.lib.etc.NodeConfig;
import com.elbedor.lib.etc.NodePreferences;
import com.elbedor.lib.render.RenderResult;

/**
 * Publishing into the filesystem: where the stored binaries of the files are and where the publish
 * process writes the pages and files (below &lt;publish dir&gt;/pub).
 */
public class FilePublisher {

	/**
	 * Node configuration
	 */
	protected NodeConfig config;

	/**
	 * Render result of the run
	 */
	protected RenderResult renderResult;

	/**
	 * Create an instance
	 * @param config node configuration
	 * @param renderResult render result of the run
	 */
	public FilePublisher(NodeConfig config, RenderResult renderResult) {
		this.config = config;
		this.renderResult = renderResult;
	}

	/**
	 * Get the directory of the stored file binaries (&lt;id&gt;.bin): the property
	 * contentnode.dbfiles, else &lt;contentnode.nodepath&gt;/content/dbfiles
	 * @param prefs node preferences
	 * @return directory
	 */
	public static java.io.File getDBFilePath(NodePreferences prefs) {
		String path = prefs.getProperty("contentnode.dbfiles");

		return new java.io.File(path != null ? path : prefs.getProperty("contentnode.nodepath") + "/content/dbfiles");
	}

	/**
	 * Get the publish directory: the property contentnode.publishdir, else
	 * &lt;contentnode.nodepath&gt;/content/publish. Pages and files are written below its
	 * subdirectory "pub".
	 * @return publish directory
	 */
	public java.io.File getPublishDir() {
		NodePreferences prefs = config.getDefaultPreferences();
		String path = prefs.getProperty("contentnode.publishdir");

		return new java.io.File(path != null ? path : prefs.getProperty("contentnode.nodepath") + "/content/publish");
	}

	/**
	 * Get the file an object is written to: &lt;publish dir&gt;/pub/&lt;host&gt;/&lt;path&gt;
	 * @param host host name of the node
	 * @param path path below the host (publish directories and file name)
	 * @return file
	 */
	public java.io.File getPublishFile(String host, String path) {
		return new java.io.File(new java.io.File(getPublishDir(), "pub"), (host + "/" + path).replaceAll("/+", "/"));
	}
}
