package com.elbedor.lib.upload;

import com.elbedor.api.lib.upload.FileUploadProvider;
import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * File upload provider over commons-fileupload.
 */
public class FileUploadProviderImpl implements FileUploadProvider {

	private long maxFilesize = -1;

	private int sizeThreshold = DiskFileItemFactory.DEFAULT_SIZE_THRESHOLD;

	private String repositoryPath;

	private HttpServletRequest request;

	private List files;

	/**
	 * @param maxFilesize maximum size of a file
	 */
	public void setMaxFilesize(long maxFilesize) {
		this.maxFilesize = maxFilesize;
	}

	/**
	 * @param sizeThreshold size above which files are stored on disk
	 */
	public void setSizeThreshold(int sizeThreshold) {
		this.sizeThreshold = sizeThreshold;
	}

	/**
	 * @param repositoryPath directory for files stored on disk
	 */
	public void setRepositoryPath(String repositoryPath) {
		this.repositoryPath = repositoryPath;
	}

	/**
	 * @param request the request with the upload
	 */
	public void setHttpServletRequest(HttpServletRequest request) {
		this.request = request;
	}

	public synchronized List getFiles() throws Exception {
		if (files == null) {
			if (request == null || !ServletFileUpload.isMultipartContent(request)) {
				files = Collections.EMPTY_LIST;
			} else {
				DiskFileItemFactory factory = new DiskFileItemFactory(sizeThreshold, repositoryPath != null ? new File(repositoryPath) : null);
				ServletFileUpload upload = new ServletFileUpload(factory);
				upload.setFileSizeMax(maxFilesize);
				files = upload.parseRequest(request);
			}
		}
		return files;
	}

	public synchronized void invalidate() {
		if (files != null) {
			for (Iterator i = files.iterator(); i.hasNext();) {
				((FileItem) i.next()).delete();
			}
			files = null;
		}
	}
}
