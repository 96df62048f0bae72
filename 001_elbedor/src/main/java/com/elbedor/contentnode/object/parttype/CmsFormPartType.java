package com.elbedor.contentnode.object.parttype;

import com.elbedor.contentnode.object.Value;

/**
 * Part type of forms (type 42): the value text holds the form's settings
 */
public class CmsFormPartType extends TextPartType {

	/**
	 * Create the type for the value
	 * @param value value
	 */
	public CmsFormPartType(Value value) {
		super(value);
	}
}
