package com.elbedor.contentnode.rest.model.response;

import com.elbedor.contentnode.rest.model.File;
import java.util.List;
import java.util.Map;

/**
 * Paged list of files
 */
public class FileListResponse extends AbstractListResponse<File> implements StagingResponse<String> {
	private static final long serialVersionUID = 1090730275L;

	private Map<String, StagingStatus> stagingStatus;

	/**
	 * Get the files (the items of the list)
	 * @return files
	 */
	public List<File> getFiles() {
		return getItems();
	}

	/**
	 * Set the files (the items of the list)
	 * @param files files
	 */
	public void setFiles(List<File> files) {
		setItems(files);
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
