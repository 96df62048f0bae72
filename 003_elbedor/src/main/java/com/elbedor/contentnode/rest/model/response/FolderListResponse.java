package com.elbedor.contentnode.rest.model.response;

import com.elbedor.contentnode.rest.model.Folder;
import java.util.Map;

/**
 * Paged list of folders, with the staging status of the folders (by global id) when a package was given
 */
public class FolderListResponse extends AbstractListResponse<Folder> implements StagingResponse<String> {
	private static final long serialVersionUID = 303284855L;

	private Map<String, StagingStatus> stagingStatus;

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
