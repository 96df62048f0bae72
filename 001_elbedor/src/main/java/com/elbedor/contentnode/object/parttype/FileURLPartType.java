package com.elbedor.contentnode.object.parttype;

import com.elbedor.contentnode.object.Value;

/**
 * Part type of links to files
 */
public class FileURLPartType extends UrlPartType {

	/**
	 * Create the type for the value
	 * @param value value
	 */
	public FileURLPartType(Value value) {
		super(value);
	}
}
