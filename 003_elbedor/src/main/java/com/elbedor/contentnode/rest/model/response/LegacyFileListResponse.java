package com.elbedor.contentnode.rest.model.response;

import com.elbedor.contentnode.rest.model.File;
import java.util.List;
import java.util.Map;

/**
 * File or image list in the legacy form (folder resource)
 */
public class LegacyFileListResponse extends GenericResponse implements StagingResponse<String> {
	private static final long serialVersionUID = 2234018018L;

	private List<File> files;

	private int numItems;

	private boolean hasMoreItems;

	private Map<String, StagingStatus> stagingStatus;

	/**
	 * Get the files (or images)
	 * @return files (or images)
	 */
	public List<File> getFiles() {
		return files;
	}

	/**
	 * Set the files (or images)
	 * @param files files (or images)
	 */
	public void setFiles(List<File> files) {
		this.files = files;
	}

	/**
	 * Get the total number of files
	 * @return total number of files
	 */
	public int getNumItems() {
		return numItems;
	}

	/**
	 * Set the total number of files
	 * @param numItems total number of files
	 */
	public void setNumItems(int numItems) {
		this.numItems = numItems;
	}

	/**
	 * Get the flag whether more files follow the returned ones
	 * @return flag whether more files follow the returned ones
	 */
	public boolean isHasMoreItems() {
		return hasMoreItems;
	}

	/**
	 * Set the flag whether more files follow the returned ones
	 * @param hasMoreItems flag whether more files follow the returned ones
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
