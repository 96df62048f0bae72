package com.elbedor.testutils.fs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File system helpers of the tests
 */
public class FileUtils {

	/**
	 * Copy a file or directory (recursively)
	 * @param source source path
	 * @param target target
	 * @throws IOException
	 */
	public static void copy(String source, File target) throws IOException {
		copy(new File(source), target);
	}

	/**
	 * Copy a file or directory (recursively)
	 * @param source source
	 * @param target target
	 * @throws IOException
	 */
	public static void copy(File source, File target) throws IOException {
		if (source.isDirectory()) {
			target.mkdirs();
			String[] names = source.list();
			if (names != null) {
				for (String name : names) {
					copy(new File(source, name), new File(target, name));
				}
			}
		} else {
			if (target.getParentFile() != null) {
				target.getParentFile().mkdirs();
			}
			Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Delete a file or directory (recursively)
	 * @param file file
	 * @return true if it is gone
	 */
	public static boolean deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		return file.delete() || !file.exists();
	}
}
