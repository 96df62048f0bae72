package com.elbedor.contentnode.object.parttype;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Value;

/**
 * Part type of links to files (type 8)
 */
public class FileURLPartType extends UrlPartType {

	/**
	 * Create the type for the value
	 * @param value value
	 */
	public FileURLPartType(Value value) {
		super(value);
	}

	/**
	 * Get the linked file
	 * @return file or null
	 * @throws NodeException
	 */
	public File getTargetFile() throws NodeException {
		return getTarget(File.class);
	}

	/**
	 * Link the value to the file
	 * @param target file
	 */
	public void setTargetFile(File target) {
		setTarget((NodeObject) target);
	}
}
