package com.elbedor.testutils.infrastructure;

import java.io.File;
import java.security.SecureRandom;

/**
 * Information about the environment the tests run in
 */
public class TestEnvironment {

	/**
	 * Characters of random hashes
	 */
	private final static String HASH_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

	/**
	 * Random generator
	 */
	private final static SecureRandom RANDOM = new SecureRandom();

	/**
	 * Get a random hash of lower case letters and digits
	 * @param length length
	 * @return random hash
	 */
	public static String getRandomHash(int length) {
		StringBuilder hash = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			hash.append(HASH_CHARS.charAt(RANDOM.nextInt(HASH_CHARS.length())));
		}
		return hash.toString();
	}

	/**
	 * Get the base directory of the content server's files (system property contentnode.nodepath,
	 * default /tmp/contentnode/node)
	 * @return base directory
	 */
	public static File getNodePHPBaseDir() {
		return new File(System.getProperty("contentnode.nodepath", "/tmp/contentnode/node"));
	}

	/**
	 * Get the version of the tested program (implementation version of its package, or the
	 * system property contentnode.version)
	 * @return version
	 */
	public static String getVersion() {
		Package pkg = TestEnvironment.class.getPackage();
		String version = pkg != null ? pkg.getImplementationVersion() : null;
		return version != null ? version : System.getProperty("contentnode.version", "0.0.0-SNAPSHOT");
	}
}
