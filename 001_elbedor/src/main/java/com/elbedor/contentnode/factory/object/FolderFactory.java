package com.elbedor.contentnode.factory.object;

import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;

/**
 * Factory of folders and nodes.
 */
public class FolderFactory extends AbstractFactory {

	/**
	 * Create the factory
	 * @param configKey configuration key
	 */
	public FolderFactory(String configKey) {
		super(configKey);
		provide(Folder.class, Folder.TYPE_FOLDER, "folder", Folder::new);
		provide(Node.class, Node.TYPE_NODE, "node", Node::new);
	}

	/**
	 * Clean a publish directory: characters other than letters, digits, ".", "_", "-", "~" and "/" become "_"
	 * and repeated slashes one. A segment (of a node publishing folders as segments) has no slashes at its
	 * start or end; another publish directory starts with a slash (and ends with one, if requested).
	 * @param pubDir publish directory
	 * @param pubDirSegment true for a segment
	 * @param trailingSlash true to end a publish directory, that is no segment, with a slash
	 * @return cleaned publish directory
	 */
	public static String cleanPubDir(String pubDir, boolean pubDirSegment, boolean trailingSlash) {
		String clean = (pubDir != null ? pubDir : "").replaceAll("[^A-Za-z0-9._~/\\-]", "_").replaceAll("/{2,}", "/");

		if (pubDirSegment) {
			return clean.replaceAll("^/+|/+$", "");
		}
		if (!clean.startsWith("/")) {
			clean = "/" + clean;
		}
		if (trailingSlash && !clean.endsWith("/")) {
			clean = clean + "/";
		}
		return clean;
	}
}
