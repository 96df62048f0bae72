package com.elbedor.contentnode.object.parttype;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Value;

/**
 * Part type of links to folders (type 25)
 */
public class FolderURLPartType extends UrlPartType {

	/**
	 * Create the type for the value
	 * @param value value
	 */
	public FolderURLPartType(Value value) {
		super(value);
	}

	/**
	 * Get the linked folder
	 * @return folder or null
	 * @throws NodeException
	 */
	public Folder getTargetFolder() throws NodeException {
		return getTarget(Folder.class);
	}

	/**
	 * Link the value to the folder
	 * @param target folder
	 */
	public void setTargetFolder(Folder target) {
		setTarget((NodeObject) target);
	}
}
