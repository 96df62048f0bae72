package com.elbedor.contentnode.object.parttype;

import com.elbedor.contentnode.object.Value;

/**
 * Part type of long HTML (type 21, and the long HTML texts of type 10)
 */
public class LongHTMLPartType extends TextPartType {

	/**
	 * Create the type for the value
	 * @param value value
	 */
	public LongHTMLPartType(Value value) {
		super(value);
	}
}
