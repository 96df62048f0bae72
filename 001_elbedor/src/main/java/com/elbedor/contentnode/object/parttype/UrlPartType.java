package com.elbedor.contentnode.object.parttype;

import com.elbedor.contentnode.object.Value;

/**
 * Part type of links to objects: the value reference holds the id of the linked object
 */
public abstract class UrlPartType extends PartType {

	/**
	 * Create the type for the value
	 * @param value value
	 */
	public UrlPartType(Value value) {
		super(value);
	}
}
