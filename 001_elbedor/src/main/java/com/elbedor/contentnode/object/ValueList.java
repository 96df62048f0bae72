package com.elbedor.contentnode.object;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The values of a tag; values added to the list are stored with the tag
 */
public class ValueList extends ArrayList<Value> {

	private static final long serialVersionUID = 1L;

	/**
	 * Create a list of the values
	 * @param values values
	 */
	public ValueList(Collection<Value> values) {
		super(values);
	}
}
