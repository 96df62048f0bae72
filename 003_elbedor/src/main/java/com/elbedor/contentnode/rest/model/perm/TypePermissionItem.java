package com.elbedor.contentnode.rest.model.perm;

import java.io.Serializable;

/**
 * One permission bit of a group
 */
public class TypePermissionItem implements Serializable {
	private static final long serialVersionUID = 3616941274L;

	private PermType type;

	private String label;

	private String description;

	private String category;

	private boolean value;

	private boolean editable;

	/**
	 * Get the permission type
	 * @return permission type
	 */
	public PermType getType() {
		return type;
	}

	/**
	 * Set the permission type
	 * @param type permission type
	 * @return fluent API
	 */
	public TypePermissionItem setType(PermType type) {
		this.type = type;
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
	public TypePermissionItem setLabel(String label) {
		this.label = label;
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
	public TypePermissionItem setDescription(String description) {
		this.description = description;
		return this;
	}

	/**
	 * Get the category
	 * @return category
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * Set the category
	 * @param category category
	 * @return fluent API
	 */
	public TypePermissionItem setCategory(String category) {
		this.category = category;
		return this;
	}

	/**
	 * Get the flag whether the permission is granted
	 * @return flag whether the permission is granted
	 */
	public boolean isValue() {
		return value;
	}

	/**
	 * Set the flag whether the permission is granted
	 * @param value flag whether the permission is granted
	 * @return fluent API
	 */
	public TypePermissionItem setValue(boolean value) {
		this.value = value;
		return this;
	}

	/**
	 * Get the flag whether the permission is editable
	 * @return flag whether the permission is editable
	 */
	public boolean isEditable() {
		return editable;
	}

	/**
	 * Set the flag whether the permission is editable
	 * @param editable flag whether the permission is editable
	 * @return fluent API
	 */
	public TypePermissionItem setEditable(boolean editable) {
		this.editable = editable;
		return this;
	}
}
