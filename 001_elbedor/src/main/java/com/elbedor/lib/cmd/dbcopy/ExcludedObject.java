package com.elbedor.lib.cmd.dbcopy;

/**
 * An object that is excluded from the copy: only its id and name are handled.
 */
public class ExcludedObject extends DBObject {

	/**
	 * Create an instance
	 * @param sourceTable table
	 * @param name name of the object
	 */
	public ExcludedObject(Table sourceTable, String name) {
		super(sourceTable, name);
	}
}
