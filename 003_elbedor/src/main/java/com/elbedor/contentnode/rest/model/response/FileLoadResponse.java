package com.elbedor.contentnode.rest.model.response;

import com.elbedor.contentnode.rest.model.File;

/**
 * REST response holding one file.
 */
public class FileLoadResponse extends GenericResponse {
	private static final long serialVersionUID = 17910892L;

	private File file;

	/**
	 * Get the file
	 * @return file
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Set the file
	 * @param file file
	 */
	public void setFile(File file) {
		this.file = file;
	}
}
