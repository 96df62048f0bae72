package com.elbedor.contentnode.publish;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.lib.etc.NodeConfig;
import com.elbedor.lib.etc.NodePreferences;
import com.elbedor.lib.render.RenderResult;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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

	/**
	 * Write the data of a file of a node into the publish directory: &lt;host&gt;/&lt;publish directory of files (or
	 * of the node)&gt;/&lt;folder publish directory&gt;/&lt;file name&gt;
	 * @param node node
	 * @param file file
	 * @return written file
	 * @throws NodeException
	 */
	public java.io.File writeFile(Node node, File file) throws NodeException {
		java.io.File target = getPublishFile(node.getHostname(), getPublishPath(node, file.getFolder(), file.getName()));
		try (InputStream in = file.getFileStream()) {
			if (in == null) {
				throw new NodeException("The data of " + file + " are missing");
			}
			target.getParentFile().mkdirs();
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			renderResult.error(FilePublisher.class, "Could not write " + file + " to " + target, e);
			throw new NodeException("Could not write " + file + " to " + target, e);
		}
		return target;
	}

	/**
	 * Remove the written data of a file of a node
	 * @param node node
	 * @param folder folder of the file
	 * @param name file name
	 * @return true if a written file was removed
	 */
	public boolean removeFile(Node node, Folder folder, String name) {
		return getPublishFile(node.getHostname(), getPublishPath(node, folder, name)).delete();
	}

	/**
	 * Get the path of a file below the host
	 * @param node node
	 * @param folder folder of the file
	 * @param name file name
	 * @return path
	 */
	public static String getPublishPath(Node node, Folder folder, String name) {
		String binaryDir = node.getBinaryPublishDir();
		String nodeDir = binaryDir != null && !binaryDir.isEmpty() ? binaryDir : ObjectTransformer.getString(node.getPublishDir(), "");
		return (nodeDir + "/" + (folder != null ? ObjectTransformer.getString(folder.getPublishDir(), "") : "") + "/" + name).replaceAll("/+", "/");
	}
}
