package com.elbedor.contentnode.rest.model.request;

import com.elbedor.contentnode.rest.model.Page;
import java.io.Serializable;
import java.util.List;

/**
 * Request to save a page
 */
public class PageSaveRequest implements Serializable {
	private static final long serialVersionUID = 3824764851L;

	private Page page;

	private boolean unlock;

	private boolean deriveFileName;

	private boolean clearPublishAt;

	private boolean clearOfflineAt;

	private List<String> delete;

	/**
	 * Create an empty request
	 */
	public PageSaveRequest() {
	}

	/**
	 * Create a request for saving the given page
	 * @param page page
	 */
	public PageSaveRequest(Page page) {
		this.page = page;
	}

	/**
	 * Get the page
	 * @return page
	 */
	public Page getPage() {
		return page;
	}

	/**
	 * Set the page
	 * @param page page
	 */
	public void setPage(Page page) {
		this.page = page;
	}

	/**
	 * Get the unlock flag: unlock the page after saving
	 * @return unlock flag: unlock the page after saving
	 */
	public boolean isUnlock() {
		return unlock;
	}

	/**
	 * Set the unlock flag: unlock the page after saving
	 * @param unlock unlock flag: unlock the page after saving
	 */
	public void setUnlock(boolean unlock) {
		this.unlock = unlock;
	}

	/**
	 * Get the flag whether the filename shall be derived from the page name
	 * @return flag whether the filename shall be derived from the page name
	 */
	public boolean isDeriveFileName() {
		return deriveFileName;
	}

	/**
	 * Set the flag whether the filename shall be derived from the page name
	 * @param deriveFileName flag whether the filename shall be derived from the page name
	 */
	public void setDeriveFileName(boolean deriveFileName) {
		this.deriveFileName = deriveFileName;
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

	/**
	 * Get the names of the tags to delete
	 * @return names of the tags to delete
	 */
	public List<String> getDelete() {
		return delete;
	}

	/**
	 * Set the names of the tags to delete
	 * @param delete names of the tags to delete
	 */
	public void setDelete(List<String> delete) {
		this.delete = delete;
	}
}
