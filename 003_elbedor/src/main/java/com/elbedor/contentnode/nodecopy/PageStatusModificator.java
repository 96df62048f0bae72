/*
 * Moves a copied page from status 2 back to status 1 and stamps its ddate with the current time in
 * whole seconds. It runs for every DBCopyController copy, and for imports only when they are not
 * dry runs and the action code is neither 2 nor 3. The status condition in the WHERE clause leaves
 * pages with any other status unchanged.
 */
package com.elbedor.contentnode.nodecopy;

import com.elbedor.lib.cmd.dbcopy.CopyController;
import com.elbedor.lib.cmd.dbcopy.DBCopyController;
import com.elbedor.lib.cmd.dbcopy.DBObject;
import com.elbedor.lib.cmd.dbcopy.ObjectModificator;
import com.elbedor.lib.cmd.dbcopy.StructureCopy;
import com.elbedor.lib.cmd.dbcopy.StructureCopyException;
import com.elbedor.lib.db.DB;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Object modificator, that sets pages with status 2 to status 1 and updates their ddate
 */
public class PageStatusModificator implements ObjectModificator {

	public void modifyObject(StructureCopy copy, Connection conn, DBObject object, int actionTaken) throws StructureCopyException {
		PreparedStatement st = null;
		CopyController cc = copy.getCopyController();
		if (cc instanceof DBCopyController || (cc instanceof ImportController && !((ImportController) cc).isDryRun() && actionTaken != 2 && actionTaken != 3)) {
			try {
				st = conn.prepareStatement("UPDATE page SET status = 1, ddate = ? WHERE id = ? AND status = 2");
				// Integer division drops the milliseconds, e.g. 5999 ms becomes 5.
				st.setInt(1, (int) (System.currentTimeMillis() / 1000));
				st.setObject(2, object.getId());

				st.executeUpdate();
			} catch (SQLException e) {
				throw new StructureCopyException(e);
			} finally {
				DB.close(st);
			}
		}
	}
}
