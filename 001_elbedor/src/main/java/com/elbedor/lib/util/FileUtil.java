package com.elbedor.lib.util;

import java.io.File;
import java.net.URLConnection;

/**
 * File helpers.
 */
public class FileUtil {

	private FileUtil() {
	}

	/**
	 * Delete all files and subdirectories of a directory (the directory stays)
	 * @param directory directory
	 */
	public static void cleanDirectory(File directory) {
		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				cleanDirectory(file);
			}
			file.delete();
		}
	}

	/**
	 * Get the mime type of a file by the extension of its name
	 * @param filename file name
	 * @return mime type, "application/octet-stream" when unknown
	 */
	public static String getMimeTypeByExtension(String filename) {
		String mimeType = filename != null ? URLConnection.guessContentTypeFromName(filename.toLowerCase()) : null;
		return mimeType != null ? mimeType : "application/octet-stream";
	}
}
