package com.elbedor.contentnode.rest.model.response;

import com.elbedor.contentnode.rest.model.perm.RoleItem;
import com.elbedor.contentnode.rest.model.perm.TypePermissionItem;
import java.util.List;

/**
 * Permissions and roles of a group on a type or instance
 */
public class TypePermissionResponse extends GenericResponse {
	private static final long serialVersionUID = 1197910049L;

	private List<TypePermissionItem> perms;

	private List<RoleItem> roles;

	/**
	 * Get the permission items
	 * @return permission items
	 */
	public List<TypePermissionItem> getPerms() {
		return perms;
	}

	/**
	 * Set the permission items
	 * @param perms permission items
	 */
	public void setPerms(List<TypePermissionItem> perms) {
		this.perms = perms;
	}

	/**
	 * Get the role items
	 * @return role items
	 */
	public List<RoleItem> getRoles() {
		return roles;
	}

	/**
	 * Set the role items
	 * @param roles role items
	 */
	public void setRoles(List<RoleItem> roles) {
		this.roles = roles;
	}
}
