package com.elbedor.contentnode.export;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;

/**
 * Selection of objects for a bundle build: writes its rows into the table bundlecontainedobject
 */
public abstract class ExportSelection {

	/**
	 * Write the rows of the selection for the given build
	 * @param build build
	 * @throws NodeException
	 */
	public abstract void saveForBuild(BuildInformation build) throws NodeException;

	/**
	 * Get the type under which the object is stored in a selection: root folders are stored with the type
	 * of nodes (10001) or channels (10033)
	 * @param object object
	 * @return type
	 * @throws NodeException
	 */
	protected static int getSelectionTType(NodeObject object) throws NodeException {
		Integer ttype = object.getTType();

		if (object instanceof Folder && ((Folder) object).getMother() == null) {
			return isChannelRoot((Folder) object) ? 10033 : Node.TYPE_NODE;
		}
		return ttype != null ? ttype : -1;
	}

	/**
	 * Check whether the folder is the root folder of a channel
	 * @param folder folder
	 * @return true for root folders of channels
	 * @throws NodeException
	 */
	protected static boolean isChannelRoot(Folder folder) throws NodeException {
		Node node = folder.getNode();

		return folder.getMother() == null && node != null && node.isChannel();
	}
}
