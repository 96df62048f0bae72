package com.elbedor.contentnode.object.parttype;

import com.elbedor.contentnode.object.Value;

/**
 * Part type of links to images
 */
public class ImageURLPartType extends UrlPartType {

	/**
	 * Create the type for the value
	 * @param value value
	 */
	public ImageURLPartType(Value value) {
		super(value);
	}
}
