package com.elbedor.contentnode.rest.model.request;

import java.io.Serializable;
import java.util.Set;

/**
 * Request to set permissions of a group on an object
 */
public class SetPermsRequest implements Serializable {
	private static final long serialVersionUID = 4134041189L;

	private int groupId;

	private String perm;

	private Set<Integer> roleIds;

	private boolean subGroups;

	private boolean subObjects;

	/**
	 * Get the id of the group
	 * @return id of the group
	 */
	public int getGroupId() {
		return groupId;
	}

	/**
	 * Set the id of the group
	 * @param groupId id of the group
	 * @return fluent API
	 */
	public SetPermsRequest setGroupId(int groupId) {
		this.groupId = groupId;
		return this;
	}

	/**
	 * Get the permission pattern
	 * @return permission pattern
	 */
	public String getPerm() {
		return perm;
	}

	/**
	 * Set the permission pattern
	 * @param perm permission pattern
	 * @return fluent API
	 */
	public SetPermsRequest setPerm(String perm) {
		this.perm = perm;
		return this;
	}

	/**
	 * Get the ids of the roles
	 * @return ids of the roles
	 */
	public Set<Integer> getRoleIds() {
		return roleIds;
	}

	/**
	 * Set the ids of the roles
	 * @param roleIds ids of the roles
	 * @return fluent API
	 */
	public SetPermsRequest setRoleIds(Set<Integer> roleIds) {
		this.roleIds = roleIds;
		return this;
	}

	/**
	 * Get the flag whether the subgroups get the permissions too
	 * @return flag whether the subgroups get the permissions too
	 */
	public boolean isSubGroups() {
		return subGroups;
	}

	/**
	 * Set the flag whether the subgroups get the permissions too
	 * @param subGroups flag whether the subgroups get the permissions too
	 * @return fluent API
	 */
	public SetPermsRequest setSubGroups(boolean subGroups) {
		this.subGroups = subGroups;
		return this;
	}

	/**
	 * Get the flag whether the subobjects get the permissions too
	 * @return flag whether the subobjects get the permissions too
	 */
	public boolean isSubObjects() {
		return subObjects;
	}

	/**
	 * Set the flag whether the subobjects get the permissions too
	 * @param subObjects flag whether the subobjects get the permissions too
	 * @return fluent API
	 */
	public SetPermsRequest setSubObjects(boolean subObjects) {
		this.subObjects = subObjects;
		return this;
	}
}
