package com.elbedor.contentnode.rest.model.response;

import com.elbedor.contentnode.rest.model.File;
import java.util.List;

/**
 * File or image list in the legacy form (folder resource)
 */
public class LegacyFileListResponse extends AbstractLegacyListResponse {
	private static final long serialVersionUID = 2234018018L;

	private List<File> files;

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
}
