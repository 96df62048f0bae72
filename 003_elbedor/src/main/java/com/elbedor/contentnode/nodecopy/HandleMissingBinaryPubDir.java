package com.elbedor.contentnode.nodecopy;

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
 * Modificator to handle missing node.pub_dir_bin
 * If this is not set, it will be set to the value of node.pub_dir
 *
 */
public class HandleMissingBinaryPubDir implements ObjectModificator {

    @Override
    public void modifyObject(StructureCopy copy, Connection conn, DBObject object, int actionTaken)
            throws StructureCopyException {
        CopyController cc = copy.getCopyController();
        // Only imports are handled, whether or not they are dry runs.
        if (cc instanceof ImportController) {
            // Only action 0 is handled, and other actions leave the node untouched.
            if (actionTaken == 0) {
                PreparedStatement st = null;

                try {
                    // The pub_dir_bin condition means a node that already has a binary publish
                    // directory keeps it. The copy's connection sees the node it has just inserted.
                    st = conn.prepareStatement("UPDATE node SET pub_dir_bin = pub_dir WHERE id = ? AND pub_dir_bin = ?");
                    st.setObject(1, object.getId());
                    st.setString(2, "");
                    st.executeUpdate();
                } catch (SQLException e) {
                    throw new StructureCopyException("Error while setting missing pub_dir_bin for node " + object.getId(), e);
                } finally {
                    DB.close(st);
                }
            }
        }
    }
}
