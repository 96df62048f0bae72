package com.elbedor.contentnode.object.parttype;

import com.elbedor.contentnode.object.Value;

/**
 * Part type of links to pages
 */
public class PageURLPartType extends UrlPartType {

	/**
	 * Create the type for the value
	 * @param value value
	 */
	public PageURLPartType(Value value) {
		super(value);
	}
}
