package com.elbedor.contentnode.publish;

import java.io.File;
import java.io.IOException;

/**
 * File operations of the publisher: links and copies of published files.
 */
public interface FileUtils {

	/**
	 * Check whether symbolic links are supported
	 * @return true if supported
	 */
	boolean supportsSymlinks();

	/**
	 * Create a symbolic link dest pointing to src
	 * @param src link target
	 * @param dest link
	 * @return true on success
	 * @throws IOException
	 */
	boolean createSymlink(File src, File dest) throws IOException;

	/**
	 * Create a hard link dest of src
	 * @param src source
	 * @param dest link
	 * @return true on success
	 * @throws IOException
	 */
	boolean createLink(File src, File dest) throws IOException;

	/**
	 * Copy src to dest
	 * @param src source
	 * @param dest copy
	 * @return true on success
	 * @throws IOException
	 */
	boolean createCopy(File src, File dest) throws IOException;
}
