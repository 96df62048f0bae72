package com.elbedor.contentnode.rest.model.response;

import java.util.List;
import java.util.Map;

/**
 * Response with a (paged) list of items, the total number of items and optionally the
 * permissions of the user on the items (by item id)
 * @param <T> type of the items
 */
public abstract class AbstractListResponse<T> extends GenericResponse {
	private static final long serialVersionUID = 3121637286526373546L;

	private List<T> items;

	private int numItems;

	private boolean hasMoreItems;

	private Map<Integer, Map<String, Boolean>> perms;

	/**
	 * Get the items
	 * @return items
	 */
	public List<T> getItems() {
		return items;
	}

	/**
	 * Set the items
	 * @param items items
	 */
	public void setItems(List<T> items) {
		this.items = items;
	}

	/**
	 * Get the total number of items
	 * @return number of items
	 */
	public int getNumItems() {
		return numItems;
	}

	/**
	 * Set the total number of items
	 * @param numItems number of items
	 */
	public void setNumItems(int numItems) {
		this.numItems = numItems;
	}

	/**
	 * Check whether more items follow the page
	 * @return true when more items follow
	 */
	public boolean isHasMoreItems() {
		return hasMoreItems;
	}

	/**
	 * Set whether more items follow the page
	 * @param hasMoreItems true when more items follow
	 */
	public void setHasMoreItems(boolean hasMoreItems) {
		this.hasMoreItems = hasMoreItems;
	}

	/**
	 * Get the permissions on the items by item id
	 * @return permissions, may be null
	 */
	public Map<Integer, Map<String, Boolean>> getPerms() {
		return perms;
	}

	/**
	 * Set the permissions on the items by item id
	 * @param perms permissions
	 */
	public void setPerms(Map<Integer, Map<String, Boolean>> perms) {
		this.perms = perms;
	}
}
