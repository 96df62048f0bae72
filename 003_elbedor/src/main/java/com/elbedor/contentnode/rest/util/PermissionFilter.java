package com.elbedor.contentnode.rest.util;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.perm.PermHandler.ObjectPermission;

/**
 * Filter for objects on which the user has a permission. Pages are checked with the page bit of
 * the permission on their folder; nodes with the node permission on the root folder (of the master), folders and files (their folder) with bit 0 (view) for
 * viewing and with the page bit otherwise.
 */
public final class PermissionFilter {

	/**
	 * Get the filter for the permission
	 * @param perm permission
	 * @return filter
	 */
	public static NodeObjectFilter get(ObjectPermission perm) {
		return object -> check(object, perm);
	}

	/**
	 * Check whether the user has the permission on the object
	 * @param object object
	 * @param perm permission
	 * @return true when permitted
	 * @throws NodeException
	 */
	public static boolean check(NodeObject object, ObjectPermission perm) throws NodeException {
		// transactions without user (of the system) are not restricted
		if (TransactionManager.getCurrentTransaction().getUserId() == 0) {
			return true;
		}
		Folder folder;
		int bit;
		if (object instanceof Page) {
			folder = ((Page) object).getFolder();
			bit = perm.getPageBit();
		} else {
			folder = object instanceof Node ? ((Node) object).getMaster().getFolder() : object instanceof Folder ? (Folder) object
					: object instanceof File ? ((File) object).getFolder() : null;
			bit = perm == ObjectPermission.view ? 0 : perm.getPageBit();
		}
		// the node, in which the object is seen, for groups whose membership is restricted to nodes (a page: its channel or the node of its folder)
		Node node = object instanceof Page ? ((Page) object).getNode() : object instanceof Node ? (Node) object : folder != null ? folder.getNode() : null;
		return folder != null && TransactionManager.getCurrentTransaction().getPermHandler().checkPermissionBit(
				object instanceof Node ? Node.TYPE_NODE : Folder.TYPE_FOLDER, folder.getId(), bit, node != null ? node.getId() : null);
	}
}
