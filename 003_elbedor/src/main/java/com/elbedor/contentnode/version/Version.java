package com.elbedor.contentnode.version;

import com.elbedor.lib.version.AbstractVersion;

/**
 * Version of the content server: the implementation version of this package (from the manifest),
 * else the system property contentnode.version
 */
public class Version extends AbstractVersion {

	/**
	 * Create the version of the running content server
	 */
	public Version() {
		Package pkg = Version.class.getPackage();
		String implementationVersion = pkg != null ? pkg.getImplementationVersion() : null;
		version = implementationVersion != null ? implementationVersion : System.getProperty("contentnode.version", "0.0.0-SNAPSHOT");
	}
}
