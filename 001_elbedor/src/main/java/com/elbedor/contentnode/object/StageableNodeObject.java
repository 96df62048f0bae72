package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;

/**
 * Object that can be put into a content package of the content staging. The package stores each object in a file
 * named by its global id and the suffix of its type.
 */
public interface StageableNodeObject extends NodeObject {
	/**
	 * Get the suffix of the files of objects of this type in a content package, which is a dot and the type name that
	 * the staging resource takes (e.g. ".page")
	 * @return suffix
	 */
	default String getSuffix() {
		if (this instanceof ImageFile) {
			return ".image";
		} else if (this instanceof File) {
			return ".file";
		} else if (this instanceof Folder) {
			return ".folder";
		} else if (this instanceof Page) {
			return ".page";
		} else if (this instanceof Node) {
			return ".node";
		} else if (this instanceof Form) {
			return ".form";
		} else {
			return "." + getClass().getSimpleName().toLowerCase();
		}
	}

	/**
	 * Get the folder that holds the object in the folder tree (the mother of a folder), which decides the permissions on it
	 * @return parent folder, null for nodes and root folders
	 * @throws NodeException
	 */
	default Folder getParentObject() throws NodeException {
		if (this instanceof Folder) {
			return ((Folder) this).getMother();
		} else if (this instanceof File) {
			return ((File) this).getFolder();
		} else if (this instanceof Page) {
			return ((Page) this).getFolder();
		} else if (this instanceof Form) {
			return ((Form) this).getFolder();
		} else {
			return null;
		}
	}

	/**
	 * Delete the object
	 * @param force true to delete the object at once, false to put it into the wastebin (if the feature is active)
	 * @throws NodeException
	 */
	void delete(boolean force) throws NodeException;
}
