package com.elbedor.contentnode.rest.model.response;

import com.elbedor.contentnode.rest.model.Folder;
import java.util.List;
import java.util.Map;

/**
 * Folder list in the legacy form (folder resource)
 */
public class LegacyFolderListResponse extends GenericResponse implements StagingResponse<String> {
	private static final long serialVersionUID = 3701375281L;

	private List<Folder> folders;

	private int numItems;

	private boolean hasMoreItems;

	private List<String> deleted;

	private Map<String, StagingStatus> stagingStatus;

	/**
	 * Get the folders
	 * @return folders
	 */
	public List<Folder> getFolders() {
		return folders;
	}

	/**
	 * Set the folders
	 * @param folders folders
	 */
	public void setFolders(List<Folder> folders) {
		this.folders = folders;
	}

	/**
	 * Get the total number of folders
	 * @return total number of folders
	 */
	public int getNumItems() {
		return numItems;
	}

	/**
	 * Set the total number of folders
	 * @param numItems total number of folders
	 */
	public void setNumItems(int numItems) {
		this.numItems = numItems;
	}

	/**
	 * Get the flag whether more folders follow the returned ones
	 * @return flag whether more folders follow the returned ones
	 */
	public boolean isHasMoreItems() {
		return hasMoreItems;
	}

	/**
	 * Set the flag whether more folders follow the returned ones
	 * @param hasMoreItems flag whether more folders follow the returned ones
	 */
	public void setHasMoreItems(boolean hasMoreItems) {
		this.hasMoreItems = hasMoreItems;
	}

	/**
	 * Get the ids of the folders removed since the given timestamp
	 * @return ids of the folders removed since the given timestamp
	 */
	public List<String> getDeleted() {
		return deleted;
	}

	/**
	 * Set the ids of the folders removed since the given timestamp
	 * @param deleted ids of the folders removed since the given timestamp
	 */
	public void setDeleted(List<String> deleted) {
		this.deleted = deleted;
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
