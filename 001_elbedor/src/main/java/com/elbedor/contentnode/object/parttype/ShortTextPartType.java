package com.elbedor.contentnode.object.parttype;

import com.elbedor.contentnode.object.Value;

/**
 * Part type of short texts (type 9)
 */
public class ShortTextPartType extends TextPartType {

	/**
	 * Create the type for the value
	 * @param value value
	 */
	public ShortTextPartType(Value value) {
		super(value);
	}
}
