package com.elbedor.contentnode.object;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A group of users, placed below its mother group; permissions are granted to groups.
 */
public class UserGroup extends AbstractContentObject {

	/**
	 * T_TYPE of user groups
	 */
	public final static int TYPE_USERGROUP = 6;

	/**
	 * Create the group from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public UserGroup(ResultSet rs) throws SQLException {
		super(rs);
	}

	/**
	 * Create a new group, that is not stored yet
	 */
	public UserGroup() {
	}

	@Override
	protected String getTableName() {
		return "usergroup";
	}

	/**
	 * Get the name
	 * @return name
	 */
	public String getName() {
		return ObjectTransformer.getString(getField("name"), null);
	}

	/**
	 * Set the name
	 * @param name name
	 */
	public void setName(String name) {
		setField("name", name);
	}

	/**
	 * Get the id of the mother group
	 * @return mother group id (0 for none)
	 */
	public int getMotherId() {
		return ObjectTransformer.getInt(getField("mother"), 0);
	}

	/**
	 * Set the mother group
	 * @param motherId mother group id
	 */
	public void setMotherId(Integer motherId) {
		setField("mother", motherId);
	}

	/**
	 * Get the groups above this group, the mother group first
	 * @return parent groups
	 * @throws NodeException
	 */
	public List<UserGroup> getParents() throws NodeException {
		List<UserGroup> parents = new ArrayList<UserGroup>();
		UserGroup mother = getMotherId() > 0 ? t().getObject(UserGroup.class, getMotherId()) : null;

		while (mother != null && !parents.contains(mother) && !mother.equals(this)) {
			parents.add(mother);
			mother = mother.getMotherId() > 0 ? t().getObject(UserGroup.class, mother.getMotherId()) : null;
		}
		return parents;
	}

	/**
	 * Get the groups directly below this group
	 * @return child groups
	 * @throws NodeException
	 */
	public List<UserGroup> getChildGroups() throws NodeException {
		return loadObjects(UserGroup.class, "SELECT id FROM usergroup WHERE mother = ? ORDER BY id", id);
	}

	/**
	 * Delete the group with its subgroups, memberships and permissions
	 * @throws NodeException
	 */
	@Override
	public void delete() throws NodeException {
		for (UserGroup child : getChildGroups()) {
			child.delete();
		}
		DBUtils.executeUpdate("DELETE FROM user_group WHERE usergroup_id = ?", id);
		DBUtils.executeUpdate("DELETE FROM user_group_node WHERE usergroup_id = ?", id);
		DBUtils.executeUpdate("DELETE FROM perm WHERE usergroup_id = ?", id);
		super.delete();
	}

	@Override
	public UserGroup reload() throws NodeException {
		return (UserGroup) super.reload();
	}
}
