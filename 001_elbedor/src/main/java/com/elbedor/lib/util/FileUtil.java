package com.elbedor.lib.util;

import java.io.File;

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
}
