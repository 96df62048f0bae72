package com.elbedor.contentnode.object.parttype;

import com.elbedor.contentnode.object.Value;

/**
 * Part type of links to tags of pages (type 11)
 */
public class PageTagPartType extends TagPartType {

	/**
	 * Create the type for the value
	 * @param value value
	 */
	public PageTagPartType(Value value) {
		super(value);
	}
}
