package com.elbedor.contentnode.rest.model.request;

import java.util.List;

/**
 * Request to push several objects of a channel to its master
 */
public class MultiPushToMasterRequest extends PushToMasterRequest {
	private static final long serialVersionUID = 3261925167L;

	private List<Integer> ids;

	/**
	 * Get the ids of the objects
	 * @return ids of the objects
	 */
	public List<Integer> getIds() {
		return ids;
	}

	/**
	 * Set the ids of the objects
	 * @param ids ids of the objects
	 */
	public void setIds(List<Integer> ids) {
		this.ids = ids;
	}
}
