/*
 * Lets callers read the uploaded files and plain form fields of a multipart portlet action request
 * by field name. getItems parses the request with commons-fileupload on its first call and caches
 * the items grouped by field name. getFileInformation, save, getParameterValues and
 * getParameterMap all read that cache. invalidate deletes each cached item's stored data and
 * clears the cache.
 */
package com.elbedor.api.portalnode.plugin;

import com.elbedor.api.lib.upload.FileInformation;
import com.elbedor.api.lib.upload.FileUploadProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.portlet.ActionRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.portlet.PortletFileUpload;

/**
 * Reads a multipart action request with commons-fileupload (parsed once, on first access).
 */
public class PortletFileUploadProvider implements FileUploadProvider {

	/**
	 * default maximum size of an upload (10 MB)
	 */
	public final static long DEFAULT_MAX_FILESIZE = 10 * 1024 * 1024;

	private ActionRequest request;

	private long maxFilesize;

	private File uploadDirectory;

	/**
	 * Null until getItems first runs; each list keeps the items in the order the parser returned
	 * them.
	 */
	private Map<String, List<FileItem>> items;

	/**
	 * Create an instance
	 * @param request action request
	 * @param maxFilesize maximum size of an upload
	 * @param uploadDirectory directory saved files go into
	 */
	public PortletFileUploadProvider(ActionRequest request, long maxFilesize, File uploadDirectory) {
		this.request = request;
		this.maxFilesize = maxFilesize;
		this.uploadDirectory = uploadDirectory;
	}

	private Map<String, List<FileItem>> getItems() throws FileUploadException {
		if (items == null) {
			PortletFileUpload upload = new PortletFileUpload(new DiskFileItemFactory());

			// setSizeMax limits the whole request, not each file; a larger request makes
			// parseRequest throw, so the cache stays null.
			upload.setSizeMax(maxFilesize);
			Map<String, List<FileItem>> parsed = new HashMap<String, List<FileItem>>();
			for (Iterator i = upload.parseRequest(request).iterator(); i.hasNext();) {
				FileItem item = (FileItem) i.next();

				// Repeated field names share one list, e.g. two "tags" fields give a list of two
				// items.
				parsed.computeIfAbsent(item.getFieldName(), k -> new ArrayList<FileItem>()).add(item);
			}
			items = parsed;
		}
		return items;
	}

	private FileItem getFileItem(String fieldName) throws FileUploadException, FileNotFoundException {
		List<FileItem> list = getItems().get(fieldName);

		// Only the first item of the field is checked, so a field whose first item is a form field
		// counts as having no file.
		if (list == null || list.isEmpty() || list.get(0).isFormField()) {
			throw new FileNotFoundException("no file uploaded in field " + fieldName);
		}
		return list.get(0);
	}

	public FileInformation getFileInformation(String fieldName) throws FileUploadException, FileNotFoundException {
		FileItem item = getFileItem(fieldName);

		// new File(...).getName() keeps only the last segment of the client-sent file name, e.g.
		// "C:/x/a.png" on a Unix host gives "a.png".
		return new FileInformation(new File(item.getName()).getName(), item.getSize(), item.getContentType(), item.get());
	}

	public String[] getParameterValues(String fieldName) {
		List<FileItem> list;

		try {
			list = getItems().get(fieldName);
		} catch (FileUploadException e) {
			return null;
		}

		if (list == null) {
			return null;
		}
		List<String> values = new ArrayList<String>();

		for (FileItem item : list) {
			if (item.isFormField()) {
				values.add(item.getString());
			}
		}
		// File items are skipped, and a field holding only files gives null rather than an empty
		// array.
		return values.isEmpty() ? null : values.toArray(new String[values.size()]);
	}

	public Map getParameterMap() {
		Map map = new HashMap();
		Map<String, List<FileItem>> all;

		try {
			all = getItems();
		} catch (FileUploadException e) {
			return map;
		}
		for (String name : all.keySet()) {
			// Because this reuses getParameterValues, fields that hold only files are left out of
			// the map.
			String[] values = getParameterValues(name);

			if (values != null) {
				map.put(name, values);
			}
		}
		return map;
	}

	public long getMaxFilesize() {
		return maxFilesize;
	}

	public String save(String fieldName, String directory) throws Exception {
		FileItem item = getFileItem(fieldName);
		File dir = new File(uploadDirectory, directory);

		dir.mkdirs();
		// The file is written as uploadDirectory/directory/<last name segment>, and that path is
		// returned.
		File file = new File(dir, new File(item.getName()).getName());

		item.write(file);
		return file.getPath();
	}

	/**
	 * Delete the uploaded files
	 * @see FileUploadProvider#invalidate()
	 */
	public void invalidate() {
		if (items != null) {
			for (List<FileItem> list : items.values()) {
				for (FileItem item : list) {
					item.delete();
				}
			}
			items = null;
		}
	}
}
