/*
 * Accepts only file names that end in ".bin", and is used to pick the database files out of the
 * test data folder.
 */
package com.elbedor.contentnode.tests.nodecopy.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filefilter for *.bin files
 *
 */
class DbFileFilter implements FilenameFilter {
	private String extension = "bin";

	DbFileFilter() {
	}

	@Override
	public boolean accept(File d, String name) {
		return name.endsWith("." + extension);
	}
}
