package com.elbedor.contentnode.object.parttype;

import com.elbedor.contentnode.object.Value;

/**
 * Part type of links to tags of pages or templates: the value reference holds the id of the page or template, the info the id of the tag
 */
public class TagPartType extends PartType {

	/**
	 * Create the type for the value
	 * @param value value
	 */
	public TagPartType(Value value) {
		super(value);
	}
}
