package com.elbedor.contentnode.object.parttype;

import com.elbedor.contentnode.object.Value;

/**
 * Part type of single selections (type 29): one entry of the part's datasource, whose number
 * (dsid) is kept in the value text
 */
public class SingleSelectPartType extends DatasourcePartType {

	/**
	 * Create the type for the value
	 * @param value value
	 */
	public SingleSelectPartType(Value value) {
		super(value);
	}
}
