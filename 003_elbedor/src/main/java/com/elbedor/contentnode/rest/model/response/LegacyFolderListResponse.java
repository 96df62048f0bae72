package com.elbedor.contentnode.rest.model.response;

import com.elbedor.contentnode.rest.model.Folder;
import java.util.List;

/**
 * Folder list in the legacy form (folder resource)
 */
public class LegacyFolderListResponse extends AbstractLegacyListResponse {
	private static final long serialVersionUID = 3701375281L;

	private List<Folder> folders;

	private List<String> deleted;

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
}
