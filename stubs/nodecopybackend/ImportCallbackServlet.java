/*
 * Stand-in for the call of the content server's back end (a separate server that is not served by any
 * registry), that ImportController makes after a bundle import (contentnode.global.config.cn_local_server and
 * cn_local_path): GET ?do=1035&bundleimport_id=..&user_id=.. (or &group_id=..). It gives the folders and nodes
 * imported by the bundleimport (bundleimportobject rows created, replaced or copied, with their local ids from
 * mappedglobalid) the permissions (table perm) that the groups of the user (or the group) have on the target
 * folder: the nearest mother folder, that was not imported with them. Folders and nodes without such a folder
 * (a node imported with its root folder) get all permissions for those of the groups, that get them on new nodes
 * (top groups and groups that may create nodes). Permissions already set are kept. Pages, files and templates
 * have the permissions of their folders. The answer has the lines that ImportController reads: ADDWORK<tab>n,
 * DONEWORK<tab>1 per object, DONE (or ERROR<tab>message). Init parameters url, username, password name the
 * database (default jdbc:mysql://localhost:3306/node_db, node/node).
 */
package nodecopybackend;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers the import callback (see the comment at the top of the file).
 */
public class ImportCallbackServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final String ALL_PERMISSIONS = "11111111111111111111111111111111";

	private String param(String name, String def) {
		String value = getInitParameter(name);
		return value != null ? value : def;
	}

	private Connection connect() throws SQLException {
		return DriverManager.getConnection(param("url", "jdbc:mysql://localhost:3306/node_db?sslMode=DISABLED"), param("username", "node"), param(
				"password", "node"));
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.setContentType("text/plain; charset=UTF-8");
		PrintWriter out = resp.getWriter();
		int importId = number(req.getParameter("bundleimport_id"));
		int groupId = number(req.getParameter("group_id"));
		int userId = number(req.getParameter("user_id"));
		if (!"1035".equals(req.getParameter("do")) || importId <= 0 || (groupId <= 0 && userId <= 0)) {
			out.println("ERROR\tunknown call");
			return;
		}
		// the groups, whose permissions are given: the group or the groups of the user
		String groups = groupId > 0 ? "= ?" : "IN (SELECT usergroup_id FROM user_group WHERE user_id = ?)";
		int groupParam = groupId > 0 ? groupId : userId;

		try (Connection connection = connect()) {
			// imported folders and nodes: type and local id
			List<int[]> objects = new ArrayList<int[]>();
			Set<Integer> folders = new HashSet<Integer>();
			try (PreparedStatement st = connection.prepareStatement("SELECT DISTINCT bio.obj_type, m.localid FROM bundleimportobject bio JOIN mappedglobalid m"
					+ " ON m.globalprefix = bio.globalprefix AND m.globalid = bio.globalid WHERE bio.bundleimport_id = ? AND bio.obj_type IN (10001, 10002)"
					+ " AND bio.action IN ('created', 'replaced', 'copied')")) {
				st.setInt(1, importId);
				try (ResultSet res = st.executeQuery()) {
					while (res.next()) {
						objects.add(new int[] { res.getInt(1), res.getInt(2) });
						if (res.getInt(1) == 10002) {
							folders.add(res.getInt(2));
						}
					}
				}
			}
			out.println("ADDWORK\t" + objects.size());
			out.flush();
			for (int[] object : objects) {
				int type = object[0];
				int id = object[1];
				// the folder of a node is its root folder; the target folder is the first mother, that was not imported
				int target = type == 10001 ? select(connection, "SELECT folder_id FROM node WHERE id = ?", id) : id;
				while (target > 0 && folders.contains(target)) {
					target = select(connection, "SELECT mother FROM folder WHERE id = ?", target);
				}
				try (PreparedStatement st = connection.prepareStatement(target > 0
						? "INSERT IGNORE INTO perm (usergroup_id, o_type, o_id, perm) SELECT usergroup_id, ?, ?, perm FROM perm WHERE o_type = 10002 AND o_id = ?"
								+ " AND usergroup_id " + groups
						: "INSERT IGNORE INTO perm (usergroup_id, o_type, o_id, perm) SELECT id, ?, ?, ? FROM usergroup WHERE (mother = 0 OR id IN"
								+ " (SELECT usergroup_id FROM perm WHERE o_type = 10000 AND o_id = 1 AND SUBSTRING(perm, 9, 1) = '1')) AND id " + groups)) {
					st.setInt(1, type);
					st.setInt(2, id);
					if (target > 0) {
						st.setInt(3, target);
					} else {
						st.setString(3, ALL_PERMISSIONS);
					}
					st.setInt(4, groupParam);
					st.executeUpdate();
				}
				out.println("DONEWORK\t1");
			}
			out.println("DONE");
		} catch (SQLException e) {
			log("import callback failed", e);
			out.println("ERROR\t" + e.getMessage());
		}
	}

	private static int select(Connection connection, String sql, int id) throws SQLException {
		try (PreparedStatement st = connection.prepareStatement(sql)) {
			st.setInt(1, id);
			try (ResultSet res = st.executeQuery()) {
				return res.next() ? res.getInt(1) : 0;
			}
		}
	}

	private static int number(String value) {
		try {
			return value != null ? Integer.parseInt(value) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
