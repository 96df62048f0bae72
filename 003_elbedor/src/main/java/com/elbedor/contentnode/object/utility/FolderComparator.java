package com.elbedor.contentnode.object.utility;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.object.Folder;

import java.util.Comparator;

/**
 * Comparator of folders by an attribute: "name" (case insensitive), "masterNode" (name of the
 * master node's root folder, then the name) or the id for any other attribute; way "desc" for
 * descending order, ascending otherwise
 */
public class FolderComparator implements Comparator<Folder> {

	/**
	 * Attribute to compare
	 */
	protected String attribute;

	/**
	 * True for descending order
	 */
	protected boolean descending;

	/**
	 * Create a comparator
	 * @param attribute attribute
	 * @param way "asc" or "desc"
	 */
	public FolderComparator(String attribute, String way) {
		this.attribute = attribute;
		this.descending = "desc".equalsIgnoreCase(way);
	}

	@Override
	public int compare(Folder f1, Folder f2) {
		int result;
		switch (String.valueOf(attribute)) {
		case "name":
			result = String.valueOf(f1.getName()).compareToIgnoreCase(String.valueOf(f2.getName()));
			break;
		case "masterNode":
			result = String.valueOf(masterNodeName(f1)).compareToIgnoreCase(String.valueOf(masterNodeName(f2)));
			if (result == 0) {
				result = String.valueOf(f1.getName()).compareToIgnoreCase(String.valueOf(f2.getName()));
			}
			break;
		default:
			result = Integer.compare(f1.getId() != null ? f1.getId() : 0, f2.getId() != null ? f2.getId() : 0);
			break;
		}
		return descending ? -result : result;
	}

	/**
	 * Get the name of the master node of the folder
	 * @param folder folder
	 * @return name
	 */
	protected String masterNodeName(Folder folder) {
		try {
			return folder.getMasterNodeFolderName();
		} catch (NodeException e) {
			throw new IllegalStateException("Could not get the master node of " + folder, e);
		}
	}
}
