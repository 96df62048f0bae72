package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A user of the content server.
 */
public class SystemUser extends AbstractContentObject {

	/**
	 * T_TYPE of users
	 */
	public final static int TYPE_SYSTEMUSER = 10;

	private String firstname;

	private String lastname;

	private String login;

	private String email;

	/**
	 * Create the user from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public SystemUser(ResultSet rs) throws SQLException {
		super(rs);
		firstname = rs.getString("firstname");
		lastname = rs.getString("lastname");
		login = rs.getString("login");
		email = rs.getString("email");
	}

	/**
	 * Create a new user, that is not stored yet
	 */
	public SystemUser() {
	}

	@Override
	protected String getTableName() {
		return "systemuser";
	}

	/**
	 * Get the groups of the user
	 * @return groups
	 * @throws NodeException
	 */
	public List<UserGroup> getUserGroups() throws NodeException {
		return isEmptyId(id) ? new ArrayList<UserGroup>() : loadObjects(UserGroup.class, "SELECT usergroup_id id FROM user_group WHERE user_id = ? ORDER BY usergroup_id", id);
	}

	/**
	 * Node restrictions as last returned by {@link #getGroupNodeRestrictions()}, stored by {@link #save()}
	 */
	private Map<Integer, Set<Integer>> groupNodeRestrictions;

	/**
	 * Get the nodes, the user's membership in a group is restricted to, by group id (groups without entry are
	 * not restricted); changes to the map are stored by {@link #save()}
	 * @return node ids by group id
	 * @throws NodeException
	 */
	public Map<Integer, Set<Integer>> getGroupNodeRestrictions() throws NodeException {
		if (groupNodeRestrictions == null) {
			groupNodeRestrictions = new HashMap<Integer, Set<Integer>>();
			if (!isEmptyId(id)) {
				DBUtils.select("SELECT usergroup_id, node_id FROM user_group_node WHERE user_id = ?", st -> st.setInt(1, id), rs -> {
					while (rs.next()) {
						groupNodeRestrictions.computeIfAbsent(rs.getInt("usergroup_id"), k -> new HashSet<Integer>()).add(rs.getInt("node_id"));
					}
					return null;
				});
			}
		}
		return groupNodeRestrictions;
	}

	/**
	 * Save the user with the node restrictions of its groups
	 * @return true if anything was written
	 * @throws NodeException
	 */
	@Override
	public boolean save() throws NodeException {
		boolean modified = super.save();

		if (groupNodeRestrictions != null) {
			modified |= DBUtils.executeUpdate("DELETE FROM user_group_node WHERE user_id = ?", id) > 0;
			for (Map.Entry<Integer, Set<Integer>> entry : groupNodeRestrictions.entrySet()) {
				for (Integer nodeId : entry.getValue()) {
					DBUtils.executeUpdate("INSERT INTO user_group_node (user_id, usergroup_id, node_id) VALUES (?, ?, ?)", id, entry.getKey(), nodeId);
					modified = true;
				}
			}
		}
		return modified;
	}

	public String getFirstname() {
		return firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public String getLogin() {
		return login;
	}

	public String getEmail() {
		return email;
	}

	@Override
	public Object getProperty(String key) {
		switch (key) {
		case "firstname":
			return firstname;
		case "lastname":
			return lastname;
		case "login":
			return login;
		case "email":
			return email;
		default:
			return super.getProperty(key);
		}
	}

	@Override
	public String toString() {
		return firstname + " " + lastname;
	}
}
