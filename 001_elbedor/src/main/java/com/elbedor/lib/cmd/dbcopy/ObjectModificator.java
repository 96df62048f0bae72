package com.elbedor.lib.cmd.dbcopy;

import java.sql.Connection;

/**
 * Modificator that is configured for a table and called for every copied object of the table.
 */
public interface ObjectModificator {

	/**
	 * Modify the copied object
	 * @param copy structure copy
	 * @param conn connection
	 * @param object copied object
	 * @param actionTaken action of the copy controller (0 created, 1 updated, 2 deleted, 3 ignored)
	 * @throws StructureCopyException
	 */
	void modifyObject(StructureCopy copy, Connection conn, DBObject object, int actionTaken) throws StructureCopyException;
}
