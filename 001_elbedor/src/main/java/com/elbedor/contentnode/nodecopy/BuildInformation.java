package com.elbedor.contentnode.nodecopy;

import com.elbedor.lib.cmd.dbcopy.StructureCopyException;
import com.elbedor.lib.db.DB;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * Information about a build of a bundle (table bundlebuild) and its bundle (table bundle).
 */
public class BuildInformation {

	protected Integer id;

	protected int date;

	protected String changelog;

	protected Bundle bundle;

	/**
	 * Read the build
	 * @param conn connection
	 * @param buildId id of the build
	 * @throws StructureCopyException if the build or its bundle does not exist
	 */
	public BuildInformation(Connection conn, Integer buildId) throws StructureCopyException {
		PreparedStatement st = null;
		ResultSet res = null;

		try {
			st = conn.prepareStatement("SELECT bundlebuild.id, bundlebuild.date, bundlebuild.changelog, bundle.id bundle_id, bundle.name, bundle.description, "
					+ "bundle.globalprefix, bundle.globalid, bundle.creator FROM bundlebuild JOIN bundle ON bundle.id = bundlebuild.bundle_id WHERE bundlebuild.id = ?");
			st.setObject(1, buildId);
			res = st.executeQuery();
			if (!res.next()) {
				throw new StructureCopyException("Could not find bundle build {" + buildId + "}");
			}
			id = Integer.valueOf(res.getInt("id"));
			date = res.getInt("date");
			changelog = res.getString("changelog");
			bundle = new Bundle(Integer.valueOf(res.getInt("bundle_id")), res.getString("name"), res.getString("description"), res.getString("globalprefix"),
					res.getInt("globalid"), res.getInt("creator"));
		} catch (SQLException e) {
			throw new StructureCopyException("Error while reading bundle build {" + buildId + "}", e);
		} finally {
			DB.close(res);
			DB.close(st);
		}
	}

	public Integer getId() {
		return id;
	}

	public int getDate() {
		return date;
	}

	public String getChangelog() {
		return changelog;
	}

	public Bundle getBundle() {
		return bundle;
	}

	/**
	 * Check whether the objects put into this build differ from those of the previous build of the bundle
	 * @param conn connection
	 * @return true if they differ (or if there is no previous build)
	 * @throws StructureCopyException
	 */
	public boolean contentsDiffers(Connection conn) throws StructureCopyException {
		PreparedStatement st = null;
		ResultSet res = null;

		try {
			st = conn.prepareStatement("SELECT max(id) FROM bundlebuild WHERE bundle_id = ? AND id < ?");
			st.setObject(1, bundle.getId());
			st.setObject(2, id);
			res = st.executeQuery();
			int previous = res.next() ? res.getInt(1) : 0;

			if (previous == 0) {
				return true;
			}
			return !getContainedObjects(conn, previous).equals(getContainedObjects(conn, id.intValue()));
		} catch (SQLException e) {
			throw new StructureCopyException("Error while comparing bundle builds", e);
		} finally {
			DB.close(res);
			DB.close(st);
		}
	}

	/**
	 * Get the objects put into the build (type.id, excluded objects with a leading "-")
	 * @param conn connection
	 * @param buildId build id
	 * @return set of objects
	 * @throws SQLException
	 */
	protected Set getContainedObjects(Connection conn, int buildId) throws SQLException {
		PreparedStatement st = null;
		ResultSet res = null;
		Set objects = new HashSet();

		try {
			st = conn.prepareStatement("SELECT obj_type, obj_id, excluded FROM bundlecontainedobject WHERE bundlebuild_id = ? AND referrer_obj_id = 0 AND autoadded = 0");
			st.setInt(1, buildId);
			res = st.executeQuery();
			while (res.next()) {
				objects.add((res.getBoolean("excluded") ? "-" : "") + res.getInt("obj_type") + "." + res.getInt("obj_id"));
			}
		} finally {
			DB.close(res);
			DB.close(st);
		}
		return objects;
	}

	/**
	 * A bundle
	 */
	public static class Bundle {

		protected Integer id;

		protected String name;

		protected String description;

		protected String globalPrefix;

		protected int globalId;

		protected int creator;

		public Bundle(Integer id, String name, String description, String globalPrefix, int globalId, int creator) {
			this.id = id;
			this.name = name;
			this.description = description;
			this.globalPrefix = globalPrefix;
			this.globalId = globalId;
			this.creator = creator;
		}

		public Integer getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public String getGlobalPrefix() {
			return globalPrefix;
		}

		public int getGlobalId() {
			return globalId;
		}

		/**
		 * Check whether the user may edit the bundle: the creator of the bundle may, and every user with the
		 * permission bit 1 on the bundle (perm row o_type 10300) for one of his groups
		 * @param conn connection
		 * @param userId user id
		 * @return true if the user may edit
		 * @throws StructureCopyException
		 */
		public boolean userMayEdit(Connection conn, int userId) throws StructureCopyException {
			if (userId == creator) {
				return true;
			}
			PreparedStatement st = null;
			ResultSet res = null;

			try {
				st = conn.prepareStatement("SELECT perm.perm FROM perm JOIN user_group ON user_group.usergroup_id = perm.usergroup_id WHERE user_group.user_id = ? AND perm.o_type = ? AND perm.o_id = ?");
				st.setInt(1, userId);
				st.setInt(2, 10300);
				st.setObject(3, id);
				res = st.executeQuery();
				while (res.next()) {
					String perm = res.getString(1);

					if (perm != null && perm.length() > 1 && perm.charAt(1) == '1') {
						return true;
					}
				}
				return false;
			} catch (SQLException e) {
				throw new StructureCopyException("Error while checking permissions on bundle {" + id + "}", e);
			} finally {
				DB.close(res);
				DB.close(st);
			}
		}
	}
}
