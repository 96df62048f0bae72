package com.elbedor.contentnode.object.parttype;

import com.elbedor.contentnode.object.Value;

/**
 * Part type of HTML (type 3, and the HTML texts of type 2)
 */
public class HTMLPartType extends TextPartType {

	/**
	 * Create the type for the value
	 * @param value value
	 */
	public HTMLPartType(Value value) {
		super(value);
	}
}
