package com.elbedor.contentnode.rest.model.request;

import com.elbedor.contentnode.rest.model.Page;
import java.io.Serializable;

/**
 * Request to publish a page (now or at a time)
 */
public class PagePublishRequest implements Serializable {
	private static final long serialVersionUID = 3333539499L;

	private Page page;

	private boolean alllang;

	private int at;

	private boolean unlock;

	private boolean clearPublishAt;

	private boolean clearOfflineAt;

	/**
	 * Get the page (with the data to save before publishing)
	 * @return page (with the data to save before publishing)
	 */
	public Page getPage() {
		return page;
	}

	/**
	 * Set the page (with the data to save before publishing)
	 * @param page page (with the data to save before publishing)
	 */
	public void setPage(Page page) {
		this.page = page;
	}

	/**
	 * Get the flag whether all language variants are published
	 * @return flag whether all language variants are published
	 */
	public boolean isAlllang() {
		return alllang;
	}

	/**
	 * Set the flag whether all language variants are published
	 * @param alllang flag whether all language variants are published
	 */
	public void setAlllang(boolean alllang) {
		this.alllang = alllang;
	}

	/**
	 * Get the timestamp of the planned publishing (0 for now)
	 * @return timestamp of the planned publishing (0 for now)
	 */
	public int getAt() {
		return at;
	}

	/**
	 * Set the timestamp of the planned publishing (0 for now)
	 * @param at timestamp of the planned publishing (0 for now)
	 */
	public void setAt(int at) {
		this.at = at;
	}

	/**
	 * Get the flag whether the page is unlocked
	 * @return flag whether the page is unlocked
	 */
	public boolean isUnlock() {
		return unlock;
	}

	/**
	 * Set the flag whether the page is unlocked
	 * @param unlock flag whether the page is unlocked
	 */
	public void setUnlock(boolean unlock) {
		this.unlock = unlock;
	}

	/**
	 * Get the flag whether the planned publish time shall be cleared
	 * @return flag whether the planned publish time shall be cleared
	 */
	public boolean isClearPublishAt() {
		return clearPublishAt;
	}

	/**
	 * Set the flag whether the planned publish time shall be cleared
	 * @param clearPublishAt flag whether the planned publish time shall be cleared
	 */
	public void setClearPublishAt(boolean clearPublishAt) {
		this.clearPublishAt = clearPublishAt;
	}

	/**
	 * Get the flag whether the planned offline time shall be cleared
	 * @return flag whether the planned offline time shall be cleared
	 */
	public boolean isClearOfflineAt() {
		return clearOfflineAt;
	}

	/**
	 * Set the flag whether the planned offline time shall be cleared
	 * @param clearOfflineAt flag whether the planned offline time shall be cleared
	 */
	public void setClearOfflineAt(boolean clearOfflineAt) {
		this.clearOfflineAt = clearOfflineAt;
	}
}
