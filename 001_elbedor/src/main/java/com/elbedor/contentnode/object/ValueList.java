package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;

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

	/**
	 * Get the value of the part with the keyname
	 * @param keyname keyname of the part
	 * @return value or null
	 * @throws NodeException
	 */
	public Value get(String keyname) throws NodeException {
		return getByKeyname(keyname);
	}

	/**
	 * Get the value of the part with the keyname
	 * @param keyname keyname of the part
	 * @return value or null
	 * @throws NodeException
	 */
	public Value getByKeyname(String keyname) throws NodeException {
		for (Value value : this) {
			Part part = value.getPart();

			if (part != null && keyname != null && keyname.equals(part.getKeyname())) {
				return value;
			}
		}
		return null;
	}
}
