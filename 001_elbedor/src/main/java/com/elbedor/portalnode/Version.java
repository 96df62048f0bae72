package com.elbedor.portalnode;

/**
 * Static class, holding version- and build-information. Useful
 * to check for versionnumber without creating an instance of this
 * object
 */
public class Version {

	/**
	 * Version number
	 */
	public static final String VERSION = "4";

	/**
	 * Build number
	 */
	public static final String BUILD = "12213";

	/**
	 * Releasename
	 */
	public static final String RELEASENAME = "natori";

	/**
	 * Name of portal-node
	 */
	public static final String PORTALNAME = "Elbedor Portal.Node";

	/**
	 * Full name (suitable print)
	 */
	public static final String FULLNAME = Version.PORTALNAME + ", Version "
			+ Version.VERSION + ", BUILD " + Version.BUILD + " ("
			+ Version.RELEASENAME + ")";

	/**
	 * Prints the full name
	 */
	public static void main(String [] args) {
		// Prints with no line break, e.g. "Elbedor Portal.Node, Version 4, BUILD 12213 (natori)".
		System.out.print(Version.FULLNAME);
	}
}
