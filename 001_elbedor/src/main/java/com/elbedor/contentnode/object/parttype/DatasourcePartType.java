package com.elbedor.contentnode.object.parttype;

import com.elbedor.contentnode.object.Value;

/**
 * Part type of selections from a datasource: the value reference holds the datasource id, the value text the selected entries
 */
public class DatasourcePartType extends PartType {

	/**
	 * Create the type for the value
	 * @param value value
	 */
	public DatasourcePartType(Value value) {
		super(value);
	}
}
