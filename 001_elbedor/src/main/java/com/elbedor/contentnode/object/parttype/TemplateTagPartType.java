package com.elbedor.contentnode.object.parttype;

import com.elbedor.contentnode.object.Value;

/**
 * Part type of links to tags of templates (type 20)
 */
public class TemplateTagPartType extends TagPartType {

	/**
	 * Create the type for the value
	 * @param value value
	 */
	public TemplateTagPartType(Value value) {
		super(value);
	}
}
