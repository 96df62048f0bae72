package com.elbedor.contentnode.object.parttype;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.object.Overview;
import com.elbedor.contentnode.object.Value;

/**
 * Part type of overviews: the value lists the objects selected by its overview
 */
public class OverviewPartType extends PartType {

	/**
	 * Create the type for the value
	 * @param value value
	 */
	public OverviewPartType(Value value) {
		super(value);
	}

	/**
	 * Set the overview of the value (stored with the value: the value reference holds its id)
	 * @param overview overview
	 */
	public void setOverview(Overview overview) {
		value.setOverview(overview);
	}

	/**
	 * Get the overview of the value (a new one, stored with the value, if it has none yet)
	 * @return overview
	 * @throws NodeException
	 */
	public Overview getOverview() throws NodeException {
		return value.getOverview();
	}
}
