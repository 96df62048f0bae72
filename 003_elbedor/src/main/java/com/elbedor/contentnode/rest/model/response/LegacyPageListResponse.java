package com.elbedor.contentnode.rest.model.response;

import com.elbedor.contentnode.rest.model.Page;
import java.util.List;
import java.util.Map;

/**
 * Page list in the legacy form (folder resource)
 */
public class LegacyPageListResponse extends GenericResponse implements StagingResponse<String> {
	private static final long serialVersionUID = 2955921650L;

	private List<Page> pages;

	private int numItems;

	private boolean hasMoreItems;

	private Map<String, StagingStatus> stagingStatus;

	/**
	 * Get the pages
	 * @return pages
	 */
	public List<Page> getPages() {
		return pages;
	}

	/**
	 * Set the pages
	 * @param pages pages
	 */
	public void setPages(List<Page> pages) {
		this.pages = pages;
	}

	/**
	 * Get the total number of pages
	 * @return total number of pages
	 */
	public int getNumItems() {
		return numItems;
	}

	/**
	 * Set the total number of pages
	 * @param numItems total number of pages
	 */
	public void setNumItems(int numItems) {
		this.numItems = numItems;
	}

	/**
	 * Get the flag whether more pages follow the returned ones
	 * @return flag whether more pages follow the returned ones
	 */
	public boolean isHasMoreItems() {
		return hasMoreItems;
	}

	/**
	 * Set the flag whether more pages follow the returned ones
	 * @param hasMoreItems flag whether more pages follow the returned ones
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
