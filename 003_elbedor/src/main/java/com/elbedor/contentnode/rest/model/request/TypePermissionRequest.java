package com.elbedor.contentnode.rest.model.request;

import java.io.Serializable;
import java.util.List;

/**
 * Request to change the permissions of a group on a type or instance
 */
public class TypePermissionRequest implements Serializable {
	private static final long serialVersionUID = 4194904024L;

	private List<com.elbedor.contentnode.rest.model.perm.TypePermissionItem> perms;

	private List<com.elbedor.contentnode.rest.model.perm.RoleItem> roles;

	private boolean subGroups;

	private boolean subObjects;

	/**
	 * Get the permission items
	 * @return permission items
	 */
	public List<com.elbedor.contentnode.rest.model.perm.TypePermissionItem> getPerms() {
		return perms;
	}

	/**
	 * Set the permission items
	 * @param perms permission items
	 * @return fluent API
	 */
	public TypePermissionRequest setPerms(List<com.elbedor.contentnode.rest.model.perm.TypePermissionItem> perms) {
		this.perms = perms;
		return this;
	}

	/**
	 * Get the role items
	 * @return role items
	 */
	public List<com.elbedor.contentnode.rest.model.perm.RoleItem> getRoles() {
		return roles;
	}

	/**
	 * Set the role items
	 * @param roles role items
	 * @return fluent API
	 */
	public TypePermissionRequest setRoles(List<com.elbedor.contentnode.rest.model.perm.RoleItem> roles) {
		this.roles = roles;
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
	public TypePermissionRequest setSubGroups(boolean subGroups) {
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
	public TypePermissionRequest setSubObjects(boolean subObjects) {
		this.subObjects = subObjects;
		return this;
	}
}
