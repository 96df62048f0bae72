/*
 * Writes one logcmd row for each object the import hands it, unless the import is a dry run or the
 * action code is 3. The source table id picks the object type, and the action code picks the
 * command id and, for codes 0 and 2, a create or delete info text. The object's id is bound as the
 * only parameter, while the copy's resolved timestamp is written into the SQL text.
 */
package com.elbedor.contentnode.nodecopy;

import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.lib.cmd.dbcopy.CopyController;
import com.elbedor.lib.cmd.dbcopy.DBObject;
import com.elbedor.lib.cmd.dbcopy.ObjectModificator;
import com.elbedor.lib.cmd.dbcopy.StructureCopy;
import com.elbedor.lib.cmd.dbcopy.StructureCopyException;
import com.elbedor.lib.db.DB;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Object modificator for all files and folders, that logs the modifications in the logcmd table
 */
public class FileFolderLogcmdModificator implements ObjectModificator {
	public void modifyObject(StructureCopy copy, Connection conn, DBObject object, int actionTaken) throws StructureCopyException {
		PreparedStatement st = null;
		CopyController cc = copy.getCopyController();
		// Only imports are logged; other copy controllers, dry runs and action code 3 leave the
		// table untouched.
		if (cc instanceof ImportController && !((ImportController) cc).isDryRun() && actionTaken != 3) {
			try {
				String tableId = object.getSourceTable().getId();
				int objType = 0;
				String timestamp = copy.resolveProperties("${timestamp}");

				// Tables other than these three leave objType at 0, and the create and delete
				// branches below then fall to the file info texts.
				if ("contentfile".equals(tableId) || "contentimagefile".equals(tableId)) {
					objType = File.TYPE_FILE;
				} else if ("folder".equals(tableId)) {
					objType = Folder.TYPE_FOLDER;
				}

				String sql = "";

				if (actionTaken == 1) {
					sql = "INSERT INTO logcmd (user_id, cmd_desc_id, o_type, o_id, timestamp) VALUES (1, 350, " + objType + ", ?, " + timestamp + ");";
				} else if (actionTaken == 0) {
					String info = "";

					if (objType == Folder.TYPE_FOLDER) {
						info = "cmd_folder_create";
					} else {
						info = "cmd_file_create";
					}

					sql = "INSERT INTO logcmd (user_id, cmd_desc_id, o_type, o_id, timestamp, info) VALUES (1, 338, " + objType + ", ?, " + timestamp + ", '"
							+ info + "')";
				} else if (actionTaken == 2) {
					String info = "";

					if (objType == Folder.TYPE_FOLDER) {
						info = "cmd_folder_del";
					} else {
						info = "cmd_file_del";
					}

					sql = "INSERT INTO logcmd (user_id, cmd_desc_id, o_type, o_id, timestamp, info) VALUES (1, 340, " + objType + ", ?, " + timestamp + ", '"
							+ info + "')";
				}
				// The statement is closed in finally, so a failed update still releases it; SQL
				// errors are rethrown wrapped in StructureCopyException.
				st = conn.prepareStatement(sql);

				st.setObject(1, object.getId());

				st.executeUpdate();
			} catch (SQLException e) {
				throw new StructureCopyException(e);
			} finally {
				DB.close(st);
			}
		}
	}
}
