package com.elbedor.contentnode.factory.object;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of an operation that updates pages: the numbers of updated pages, of pages without
 * permission and of locked pages, and messages
 */
public class UpdatePagesResult {

	private int numPagesUpdated;

	private int noPermission;

	private int locked;

	private List<String> messages = new ArrayList<>();

	/**
	 * Count an updated page
	 */
	public void incUpdated() {
		numPagesUpdated++;
	}

	/**
	 * Count a page that could not be updated for the missing permission
	 */
	public void incNoPermission() {
		noPermission++;
	}

	/**
	 * Count a page that could not be updated because it is locked
	 */
	public void incLocked() {
		locked++;
	}

	/**
	 * Get the number of updated pages
	 * @return number
	 */
	public int getNumPagesUpdated() {
		return numPagesUpdated;
	}

	/**
	 * Get the number of pages without permission
	 * @return number
	 */
	public int getNoPermission() {
		return noPermission;
	}

	/**
	 * Get the number of locked pages
	 * @return number
	 */
	public int getLocked() {
		return locked;
	}

	/**
	 * Get the messages
	 * @return messages
	 */
	public List<String> getMessages() {
		return messages;
	}

	/**
	 * Check whether all pages could be updated
	 * @return true when no page was left out
	 */
	public boolean isOK() {
		return noPermission == 0 && locked == 0;
	}
}
