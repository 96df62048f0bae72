package com.elbedor.api.lib.upload;

import java.io.FileNotFoundException;
import java.util.Map;

import org.apache.commons.fileupload.FileUploadException;

/**
 * Access to the fields and files of a multipart request.
 */
public interface FileUploadProvider {

	/**
	 * @param fieldName name of the file field
	 * @return the uploaded file
	 * @throws FileUploadException when the request cannot be read (e.g. too large)
	 * @throws FileNotFoundException when no file was uploaded in the field
	 */
	FileInformation getFileInformation(String fieldName) throws FileUploadException, FileNotFoundException;

	/**
	 * @param fieldName name of a form field
	 * @return values of the field or null (also when the request cannot be read)
	 */
	String[] getParameterValues(String fieldName);

	/**
	 * @return all form fields (name to String[]), empty when the request cannot be read
	 */
	Map getParameterMap();

	/**
	 * @return maximum size of an upload in bytes
	 */
	long getMaxFilesize();

	/**
	 * Save an uploaded file into the upload directory
	 * @param fieldName name of the file field
	 * @param directory sub directory
	 * @return the saved file's path
	 * @throws Exception when the file cannot be saved
	 */
	String save(String fieldName, String directory) throws Exception;

	/**
	 * Release the uploaded files
	 */
	void invalidate();
}
