package com.elbedor.contentnode.object.parttype;

import com.elbedor.contentnode.object.Value;

/**
 * Part type of velocity templates (type 33): the value text is the template
 */
public class VelocityPartType extends TextPartType {

	/**
	 * Create the type for the value
	 * @param value value
	 */
	public VelocityPartType(Value value) {
		super(value);
	}
}
