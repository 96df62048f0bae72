package com.elbedor.contentnode.factory.object;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Node;

/**
 * Online status of files per node (table contentfile_online: a row per node, in which the file is online)
 */
public class FileOnlineStatus {

	/**
	 * Check whether the file is online in the node
	 * @param file file
	 * @param node node
	 * @return true if online
	 * @throws NodeException
	 */
	public static boolean isOnline(File file, Node node) throws NodeException {
		return DBUtils.select("SELECT COUNT(*) c FROM contentfile_online WHERE contentfile_id = ? AND node_id = ?", st -> {
			st.setInt(1, file.getId());
			st.setInt(2, node.getId());
		}, DBUtils.firstInt("c")) > 0;
	}

	/**
	 * Set the online status of the file in its node
	 * @param file file
	 * @param online true for online
	 * @throws NodeException
	 */
	public static void setOnline(File file, boolean online) throws NodeException {
		setOnline(file, file.getNode(), online);
	}

	/**
	 * Set the online status of the file in the node
	 * @param file file
	 * @param node node
	 * @param online true for online
	 * @throws NodeException
	 */
	public static void setOnline(File file, Node node, boolean online) throws NodeException {
		if (online) {
			DBUtils.executeUpdate("INSERT IGNORE INTO contentfile_online (contentfile_id, node_id) VALUES (?, ?)", file.getId(), node.getId());
		} else {
			DBUtils.executeUpdate("DELETE FROM contentfile_online WHERE contentfile_id = ? AND node_id = ?", file.getId(), node.getId());
		}
	}
}
