package com.elbedor.contentnode.perm;

import com.elbedor.contentnode.perm.PermHandler.Permission;

/**
 * The permissions of groups on an object: the group permissions and the permissions granted by roles
 */
public class PermissionPair {

	/**
	 * Group permissions
	 */
	private final Permission groupPermissions;

	/**
	 * Role permissions
	 */
	private final Permission rolePermissions;

	/**
	 * Create an instance
	 * @param groupPermissions group permissions
	 * @param rolePermissions role permissions
	 */
	public PermissionPair(Permission groupPermissions, Permission rolePermissions) {
		this.groupPermissions = groupPermissions;
		this.rolePermissions = rolePermissions;
	}

	/**
	 * Get the group permissions
	 * @return group permissions
	 */
	public Permission getGroupPermissions() {
		return groupPermissions;
	}

	/**
	 * Get the role permissions
	 * @return role permissions
	 */
	public Permission getRolePermissions() {
		return rolePermissions;
	}
}
