package com.elbedor.lib.cmd.dbcopy.jaxb.impl;

/**
 * Marks the JAXB version the binding classes were made for.
 */
public class JAXBVersion {
	/**
	 * version of the binding
	 */
	public static final String VERSION = "1.0";
}
