package com.elbedor.contentnode.rest.model.response;

import java.util.Map;

/**
 * Base of the object lists in the legacy form (folder resource): the total number of objects, whether more follow
 * the returned ones, and their staging status by global id
 */
public abstract class AbstractLegacyListResponse extends GenericResponse implements StagingResponse<String> {
	private static final long serialVersionUID = 1405932817L;

	private int numItems;

	private boolean hasMoreItems;

	private Map<String, StagingStatus> stagingStatus;

	/**
	 * Get the total number of objects
	 * @return total number of objects
	 */
	public int getNumItems() {
		return numItems;
	}

	/**
	 * Set the total number of objects
	 * @param numItems total number of objects
	 */
	public void setNumItems(int numItems) {
		this.numItems = numItems;
	}

	/**
	 * Get the flag whether more objects follow the returned ones
	 * @return flag whether more objects follow the returned ones
	 */
	public boolean isHasMoreItems() {
		return hasMoreItems;
	}

	/**
	 * Set the flag whether more objects follow the returned ones
	 * @param hasMoreItems flag whether more objects follow the returned ones
	 */
	public void setHasMoreItems(boolean hasMoreItems) {
		this.hasMoreItems = hasMoreItems;
	}

	/**
	 * Get the staging status by global id
	 * @return staging status by global id
	 */
	public Map<String, StagingStatus> getStagingStatus() {
		return stagingStatus;
	}

	/**
	 * Set the staging status by global id
	 * @param stagingStatus staging status by global id
	 */
	public void setStagingStatus(Map<String, StagingStatus> stagingStatus) {
		this.stagingStatus = stagingStatus;
	}
}
