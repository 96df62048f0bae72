package com.elbedor.api.lib.upload;

import java.io.Serializable;

/**
 * Information about a file: name, size, content type and data.
 */
public class FileInformation implements Serializable {
	private static final long serialVersionUID = 1L;

	private String fileName;

	private long fileSize;

	private String contentType;

	private byte[] data;

	/**
	 * Create an instance
	 * @param fileName file name
	 * @param fileSize size in bytes
	 * @param contentType content (MIME) type
	 * @param data contents
	 */
	public FileInformation(String fileName, long fileSize, String contentType, byte[] data) {
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.contentType = contentType;
		this.data = data;
	}

	/**
	 * @return file name
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @return size in bytes
	 */
	public long getFileSize() {
		return fileSize;
	}

	/**
	 * @return content type
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * @return contents
	 */
	public byte[] getData() {
		return data;
	}
}
