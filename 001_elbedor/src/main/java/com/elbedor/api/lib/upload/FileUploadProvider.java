package com.elbedor.api.lib.upload;

import java.util.List;

/**
 * Gives access to the files uploaded with a multipart request.
 */
public interface FileUploadProvider {

	/**
	 * @return the uploaded files (commons-fileupload FileItem objects)
	 * @throws Exception if the request cannot be parsed
	 */
	List getFiles() throws Exception;

	/**
	 * Release the uploaded files
	 */
	void invalidate();
}
