package com.elbedor.contentnode.nodecopy;

import com.elbedor.lib.cmd.dbcopy.DBObject;
import com.elbedor.lib.cmd.dbcopy.Table;

/**
 * An object that was imported before, but is no longer contained in the bundle, so it is removed.
 */
public class DeletedDBObject extends DBObject {

	/**
	 * Create an instance
	 * @param sourceTable table
	 */
	public DeletedDBObject(Table sourceTable) {
		super(sourceTable, (String) null);
	}
}
