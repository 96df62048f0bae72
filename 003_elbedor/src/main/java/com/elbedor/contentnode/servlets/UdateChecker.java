package com.elbedor.contentnode.servlets;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.lib.db.DB;
import com.elbedor.lib.db.DBHandle;
import com.elbedor.lib.etc.NodeConfig;
import com.elbedor.lib.log.NodeLogger;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Start-up checks of the node database: the installation has a global prefix (nodesetup row
 * "globalprefix"), and the sequence of mapped global ids (table mappedglobalidsequence) is not
 * behind the ids already used in mappedglobalid, which happens when inserts into the sequence
 * were rolled back and the database restarted.
 */
public class UdateChecker {

	/**
	 * Name of the nodesetup row holding the global prefix
	 */
	public final static String GLOBALPREFIX = "globalprefix";

	/**
	 * Logger
	 */
	private static NodeLogger logger = NodeLogger.getNodeLogger(UdateChecker.class);

	/**
	 * Run all checks on the node database. Errors are logged.
	 */
	public static void check() {
		try {
			ensureGlobalPrefix();
			NodeConfig config = NodeConfigRuntimeConfiguration.getDefault().getNodeConfig();

			checkRolledBackMappedIdSequence(config.getSQLHandle("nodedb", true).getDBHandle());
		} catch (SQLException | NodeException e) {
			logger.error("Error while checking the node database", e);
		}
	}

	/**
	 * Make sure the installation has a global prefix; a missing one is generated (four random
	 * digits, as the global ids of this installation get it in front of their local part)
	 * @return the global prefix
	 * @throws SQLException
	 * @throws NodeException if there is no connection to the node database
	 */
	public static String ensureGlobalPrefix() throws SQLException, NodeException {
		NodeConfig config = NodeConfigRuntimeConfiguration.getDefault().getNodeConfig();
		Connection conn = config.getConnection("nodedb", false);

		if (conn == null) {
			throw new NodeException("Could not connect to the node database");
		}
		try (PreparedStatement select = conn.prepareStatement("SELECT textvalue FROM nodesetup WHERE name = ?")) {
			select.setString(1, GLOBALPREFIX);
			try (ResultSet rs = select.executeQuery()) {
				if (rs.next() && rs.getString("textvalue") != null && rs.getString("textvalue").length() > 0) {
					return rs.getString("textvalue");
				}
			}
			String prefix = String.valueOf(1000 + new SecureRandom().nextInt(9000));

			try (PreparedStatement insert = conn.prepareStatement("REPLACE INTO nodesetup (name, intvalue, textvalue) VALUES (?, 0, ?)")) {
				insert.setString(1, GLOBALPREFIX);
				insert.setString(2, prefix);
				insert.executeUpdate();
			}
			logger.info("Generated the global prefix {" + prefix + "}");
			return prefix;
		} finally {
			config.returnConnection(conn);
		}
	}

	/**
	 * Move the sequence of mapped global ids past the highest global id of this installation's
	 * prefix that is already used, when it is behind.
	 * @param handle handle of the node database
	 * @return true if the sequence had to be moved
	 * @throws SQLException
	 */
	public static boolean checkRolledBackMappedIdSequence(DBHandle handle) throws SQLException {
		int[] max = new int[2];

		DB.query(handle, "SELECT MAX(CAST(globalid AS UNSIGNED)) FROM mappedglobalid WHERE globalprefix = (SELECT textvalue FROM nodesetup WHERE name = ?)",
				new Object[] { GLOBALPREFIX }, new IntReader(max, 0));
		DB.query(handle, "SELECT MAX(id) FROM mappedglobalidsequence", null, new IntReader(max, 1));
		if (max[1] >= max[0]) {
			return false;
		}
		logger.warn("The sequence of mapped global ids {" + max[1] + "} is behind the used ids {" + max[0] + "}, moving it");
		DB.update(handle, "INSERT INTO mappedglobalidsequence (id) VALUES (?)", new Object[] { max[0] });
		return true;
	}

	/**
	 * Reads the int of the first column of the first row into an array slot
	 */
	private static class IntReader implements com.elbedor.lib.db.ResultProcessor {

		private int[] target;

		private int index;

		IntReader(int[] target, int index) {
			this.target = target;
			this.index = index;
		}

		public void process(ResultSet rs) throws SQLException {
			target[index] = rs.next() ? rs.getInt(1) : 0;
		}

		public void takeOver(com.elbedor.lib.db.ResultProcessor p) {
			if (p instanceof IntReader) {
				target[index] = ((IntReader) p).target[((IntReader) p).index];
			}
		}
	}
}
