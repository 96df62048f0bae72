package com.elbedor.contentnode.factory.object;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.contentnode.object.AbstractContentObject;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Node;

import java.util.List;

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
	 * Get the page or file (other than the given object, its variants in other channels and objects of other
	 * channels than the given object's), that is published with the filename (ignoring the case) under the publish
	 * path of the folder in its node
	 * @param folder folder
	 * @param filename filename
	 * @param self object, that is not considered (may be null)
	 * @return page or file using the filename, null if it is available
	 * @throws NodeException
	 */
	public static NodeObject getObjectUsingFilename(Folder folder, String filename, NodeObject self) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Node node = folder.getNode();

		if (node == null) {
			return null;
		}
		String path = folder.getPublishPath();
		boolean segment = node.isPubDirSegment();
		// candidates have the same publish directory (segment mode: the same last segment)
		List<Integer> folderIds = DBUtils.select("SELECT id FROM folder WHERE node_id = ? AND pub_dir = ?", st -> {
			st.setInt(1, node.getId());
			st.setString(2, folder.getPublishDir());
		}, DBUtils.IDLIST);

		if (!folderIds.contains(folder.getId())) {
			folderIds.add(folder.getId());
		}
		for (Integer folderId : folderIds) {
			Folder other = folderId.equals(folder.getId()) ? folder : t.getObject(Folder.class, folderId);

			if (other == null || segment && !path.equals(other.getPublishPath())) {
				continue;
			}
			for (Page page : other.getPages()) {
				if (!page.equals(self) && filename.equalsIgnoreCase(page.getFilename()) && competes(self, page)) {
					return page;
				}
			}
			for (File file : other.getFilesAndImages()) {
				if (!file.equals(self) && filename.equalsIgnoreCase(file.getName()) && competes(self, file)) {
					return file;
				}
			}
		}
		return null;
	}

	/**
	 * Check whether two objects compete for a filename: they are no variants of one object (in the same channel set)
	 * and not local to two different channels
	 * @param self object, may be null
	 * @param other other object
	 * @return true if they compete
	 */
	private static boolean competes(NodeObject self, AbstractContentObject other) {
		if (!(self instanceof AbstractContentObject)) {
			return true;
		}
		AbstractContentObject object = (AbstractContentObject) self;
		int channelSet = ObjectTransformer.getInt(object.getField("channelset_id"), 0);
		int channel = ObjectTransformer.getInt(object.getField("channel_id"), 0);
		int otherChannel = ObjectTransformer.getInt(other.getField("channel_id"), 0);

		if (channelSet != 0 && channelSet == ObjectTransformer.getInt(other.getField("channelset_id"), 0)) {
			return false;
		}
		return channel == 0 || otherChannel == 0 || channel == otherChannel;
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
