package com.elbedor.contentnode.rest.model.request;

import java.io.Serializable;

/**
 * Request to take a page offline (now or at a time)
 */
public class PageOfflineRequest implements Serializable {
	private static final long serialVersionUID = 987107245L;

	private boolean alllang;

	private int at;

	/**
	 * Get the flag whether all language variants are taken offline
	 * @return flag whether all language variants are taken offline
	 */
	public boolean isAlllang() {
		return alllang;
	}

	/**
	 * Set the flag whether all language variants are taken offline
	 * @param alllang flag whether all language variants are taken offline
	 */
	public void setAlllang(boolean alllang) {
		this.alllang = alllang;
	}

	/**
	 * Get the timestamp of the planned offline time (0 for now)
	 * @return timestamp of the planned offline time (0 for now)
	 */
	public int getAt() {
		return at;
	}

	/**
	 * Set the timestamp of the planned offline time (0 for now)
	 * @param at timestamp of the planned offline time (0 for now)
	 */
	public void setAt(int at) {
		this.at = at;
	}
}
