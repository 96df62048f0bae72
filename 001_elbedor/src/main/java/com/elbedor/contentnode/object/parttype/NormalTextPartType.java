package com.elbedor.contentnode.object.parttype;

import com.elbedor.contentnode.object.Value;

/**
 * Part type of normal texts (type 1)
 */
public class NormalTextPartType extends TextPartType {

	/**
	 * Create the type for the value
	 * @param value value
	 */
	public NormalTextPartType(Value value) {
		super(value);
	}
}
