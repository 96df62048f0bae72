package com.elbedor.contentnode.nodecopy;

import com.elbedor.lib.cmd.dbcopy.CopyController;
import com.elbedor.lib.cmd.dbcopy.DBObject;
import com.elbedor.lib.cmd.dbcopy.ReferenceRestrictor;
import com.elbedor.lib.cmd.dbcopy.StructureCopy;
import com.elbedor.lib.cmd.dbcopy.StructureCopyException;
import com.elbedor.lib.cmd.dbcopy.StructureCopyInterruptedException;
import com.elbedor.lib.cmd.dbcopy.Table;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base of the copy controllers: interruption checks and the default order of copying an object structure.
 */
public abstract class AbstractCopyController implements CopyController {

	/**
	 * Throw an exception, if the current thread was interrupted (the interrupted flag is cleared)
	 * @throws StructureCopyInterruptedException
	 */
	public static void checkInterrupted() throws StructureCopyInterruptedException {
		if (Thread.interrupted()) {
			throw new StructureCopyInterruptedException("The copy was interrupted");
		}
	}

	/**
	 * No object is excluded by default
	 */
	public int isExcluded(StructureCopy copy, Table table, Object id) {
		return 0;
	}

	/**
	 * No reference restrictor by default
	 */
	public ReferenceRestrictor getCurrentReferenceRestrictor() {
		return null;
	}

	/**
	 * Copy the objects of normal tables, then the objects of cross tables, then update the links of the objects
	 * of normal tables
	 */
	public void copyObjectStructure(StructureCopy copy, Map objectStructure) throws StructureCopyException {
		Connection conn = copy.getConnection();
		List objects = new ArrayList(objectStructure.values());

		for (Iterator i = objects.iterator(); i.hasNext();) {
			DBObject object = (DBObject) i.next();

			object.getSourceTable().copyObject(copy, conn, object, true);
		}
		for (Iterator i = objects.iterator(); i.hasNext();) {
			DBObject object = (DBObject) i.next();

			object.getSourceTable().copyObject(copy, conn, object, false);
		}
		for (Iterator i = objects.iterator(); i.hasNext();) {
			DBObject object = (DBObject) i.next();

			if (!object.getSourceTable().isCrossTable()) {
				copy.getCopyController().updateObjectLinks(copy, object);
			}
		}
	}
}
