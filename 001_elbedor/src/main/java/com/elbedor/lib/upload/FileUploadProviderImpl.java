/*
 * Gives cached access to the file and form fields of a multipart servlet request through
 * commons-fileupload. The setters configure the size limit, the in-memory threshold, the
 * repository directory and the request. getItems reads these settings only when it parses, so they
 * take effect only before the first access or after invalidate. getItems parses the request once
 * and caches the item list, and getFileInformation, save and getParameterMap all read from that
 * list. invalidate deletes the items' stored data and clears the cache.
 */
package com.elbedor.lib.upload;

import com.elbedor.api.lib.upload.FileInformation;
import com.elbedor.api.lib.upload.FileUploadProvider;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * File upload provider over commons-fileupload: parses the multipart request on first use.
 */
public class FileUploadProviderImpl implements FileUploadProvider {

	/**
	 * The default of -1 is the commons-fileupload value for no limit on the size of a single file.
	 */
	private long maxFilesize = -1;

	private int sizeThreshold = DiskFileItemFactory.DEFAULT_SIZE_THRESHOLD;

	private String repositoryPath;

	private HttpServletRequest request;

	private List<FileItem> files;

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
	 * @param repositoryPath directory for uploaded files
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

	private synchronized List<FileItem> getItems() throws FileUploadException {
		if (files == null) {
			// A missing or non-multipart request caches an empty list, so every lookup finds
			// nothing instead of failing.
			if (request == null || !ServletFileUpload.isMultipartContent(request)) {
				files = Collections.emptyList();
			} else {
				// With no repository path, DiskFileItemFactory writes items larger than
				// sizeThreshold to the JVM temp directory.
				DiskFileItemFactory factory = new DiskFileItemFactory(sizeThreshold, repositoryPath != null ? new File(repositoryPath) : null);
				ServletFileUpload upload = new ServletFileUpload(factory);
				upload.setFileSizeMax(maxFilesize);
				// If parsing throws, files stays null, so the next call tries to parse again.
				files = upload.parseRequest(request);
			}
		}
		return files;
	}

	private FileItem getItem(String fieldName, boolean formField) throws FileUploadException {
		for (FileItem item : getItems()) {
			// The first match wins, so later items with the same field name are ignored. The
			// formField flag keeps a text field from being mistaken for a file of the same name.
			if (item.getFieldName().equals(fieldName) && item.isFormField() == formField) {
				return item;
			}
		}
		return null;
	}

	public FileInformation getFileInformation(String fieldName) throws FileUploadException, FileNotFoundException {
		FileItem item = getItem(fieldName, false);
		// A file field with size 0 is handled as if no file had been uploaded.
		if (item == null || item.getSize() == 0) {
			throw new FileNotFoundException("no file uploaded in field {" + fieldName + "}");
		}
		// Only the last segment of the name the client sent is kept, so "dir/a.png" becomes
		// "a.png". item.get() holds the whole file in memory.
		return new FileInformation(new File(item.getName()).getName(), item.getSize(), item.getContentType(), item.get());
	}

	public String[] getParameterValues(String fieldName) {
		return (String[]) getParameterMap().get(fieldName);
	}

	public Map getParameterMap() {
		Map<String, String[]> parameters = new HashMap<String, String[]>();
		List<FileItem> items;
		try {
			items = getItems();
		} catch (FileUploadException e) {
			return parameters;
		}
		for (FileItem item : items) {
			if (item.isFormField()) {
				String[] old = parameters.get(item.getFieldName());
				// A repeated field grows its array by one per item, in request order. For example,
				// two "tag" fields give {"a", "b"}.
				String[] values = old == null ? new String[1] : java.util.Arrays.copyOf(old, old.length + 1);
				try {
					values[values.length - 1] = item.getString("UTF-8");
				} catch (java.io.UnsupportedEncodingException e) {
					values[values.length - 1] = item.getString();
				}
				parameters.put(item.getFieldName(), values);
			}
		}
		return parameters;
	}

	public long getMaxFilesize() {
		return maxFilesize;
	}

	/**
	 * Save an uploaded file into a sub directory of the repository path
	 * @see FileUploadProvider#save(String, String)
	 */
	public String save(String fieldName, String directory) throws Exception {
		FileItem item = getItem(fieldName, false);
		if (item == null) {
			throw new FileNotFoundException("no file uploaded in field {" + fieldName + "}");
		}
		// A null directory writes straight into the repository path.
		File dir = new File(repositoryPath, directory != null ? directory : "");
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new FileNotFoundException("cannot create directory " + dir.getAbsolutePath());
		}
		File file = new File(dir, new File(item.getName()).getName());
		item.write(file);
		return file.getAbsolutePath();
	}

	public synchronized void invalidate() {
		if (files != null) {
			for (Iterator<FileItem> i = files.iterator(); i.hasNext();) {
				i.next().delete();
			}
			files = null;
		}
	}
}
