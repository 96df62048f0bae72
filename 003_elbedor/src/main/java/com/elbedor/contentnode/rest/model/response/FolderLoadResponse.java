package com.elbedor.contentnode.rest.model.response;

import com.elbedor.contentnode.rest.model.Folder;

/**
 * REST response holding one folder.
 */
public class FolderLoadResponse extends GenericResponse {
	private static final long serialVersionUID = 569420252L;

	private Folder folder;

	/**
	 * Get the folder
	 * @return folder
	 */
	public Folder getFolder() {
		return folder;
	}

	/**
	 * Set the folder
	 * @param folder folder
	 */
	public void setFolder(Folder folder) {
		this.folder = folder;
	}
}
