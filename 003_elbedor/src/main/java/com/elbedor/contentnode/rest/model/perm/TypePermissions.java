package com.elbedor.contentnode.rest.model.perm;

import java.io.Serializable;
import java.util.List;

/**
 * A type or instance with the permissions of a group on it
 */
public class TypePermissions implements Serializable {
	private static final long serialVersionUID = 3194961524L;

	private String type;

	private Integer id;

	private String label;

	private Integer channelId;

	private String description;

	private boolean editable;

	private boolean children;

	private List<TypePermissionItem> perms;

	private List<RoleItem> roles;

	/**
	 * Get the type
	 * @return type
	 */
	public String getType() {
		return type;
	}

	/**
	 * Set the type
	 * @param type type
	 * @return fluent API
	 */
	public TypePermissions setType(String type) {
		this.type = type;
		return this;
	}

	/**
	 * Get the id of the instance
	 * @return id of the instance
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * Set the id of the instance
	 * @param id id of the instance
	 * @return fluent API
	 */
	public TypePermissions setId(Integer id) {
		this.id = id;
		return this;
	}

	/**
	 * Get the label
	 * @return label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Set the label
	 * @param label label
	 * @return fluent API
	 */
	public TypePermissions setLabel(String label) {
		this.label = label;
		return this;
	}

	/**
	 * Get the id of the channel
	 * @return id of the channel
	 */
	public Integer getChannelId() {
		return channelId;
	}

	/**
	 * Set the id of the channel
	 * @param channelId id of the channel
	 * @return fluent API
	 */
	public TypePermissions setChannelId(Integer channelId) {
		this.channelId = channelId;
		return this;
	}

	/**
	 * Get the description
	 * @return description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Set the description
	 * @param description description
	 * @return fluent API
	 */
	public TypePermissions setDescription(String description) {
		this.description = description;
		return this;
	}

	/**
	 * Get the flag whether the permissions are editable
	 * @return flag whether the permissions are editable
	 */
	public boolean isEditable() {
		return editable;
	}

	/**
	 * Set the flag whether the permissions are editable
	 * @param editable flag whether the permissions are editable
	 * @return fluent API
	 */
	public TypePermissions setEditable(boolean editable) {
		this.editable = editable;
		return this;
	}

	/**
	 * Get the flag whether the instance has children
	 * @return flag whether the instance has children
	 */
	public boolean isChildren() {
		return children;
	}

	/**
	 * Set the flag whether the instance has children
	 * @param children flag whether the instance has children
	 * @return fluent API
	 */
	public TypePermissions setChildren(boolean children) {
		this.children = children;
		return this;
	}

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
	 * @return fluent API
	 */
	public TypePermissions setPerms(List<TypePermissionItem> perms) {
		this.perms = perms;
		return this;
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
	 * @return fluent API
	 */
	public TypePermissions setRoles(List<RoleItem> roles) {
		this.roles = roles;
		return this;
	}
}
