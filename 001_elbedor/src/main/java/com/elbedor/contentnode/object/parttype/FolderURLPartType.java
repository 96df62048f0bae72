package com.elbedor.contentnode.object.parttype;

import com.elbedor.contentnode.object.Value;

/**
 * Part type of links to folders
 */
public class FolderURLPartType extends UrlPartType {

	/**
	 * Create the type for the value
	 * @param value value
	 */
	public FolderURLPartType(Value value) {
		super(value);
	}
}
