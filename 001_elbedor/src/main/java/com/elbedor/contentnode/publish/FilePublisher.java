package com.elbedor.contentnode.publish;

import com.elbedor.lib.etc.NodePreferences;

/**
 * Publishing of files: where the stored binaries of the files are.
 */
public class FilePublisher {

	/**
	 * Get the directory of the stored file binaries (&lt;id&gt;.bin): the property
	 * contentnode.dbfiles, else &lt;contentnode.nodepath&gt;/content/dbfiles
	 * @param prefs node preferences
	 * @return directory
	 */
	public static java.io.File getDBFilePath(NodePreferences prefs) {
		String path = prefs.getProperty("contentnode.dbfiles");

		return new java.io.File(path != null ? path : prefs.getProperty("contentnode.nodepath") + "/content/dbfiles");
	}
}
