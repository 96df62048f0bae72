package com.elbedor.contentnode.rest.model.perm;

import java.io.Serializable;

/**
 * One role of a group on a folder
 */
public class RoleItem implements Serializable {
	private static final long serialVersionUID = 3901508923L;

	private int id;

	private String label;

	private String description;

	private boolean value;

	private boolean editable;

	/**
	 * Get the id of the role
	 * @return id of the role
	 */
	public int getId() {
		return id;
	}

	/**
	 * Set the id of the role
	 * @param id id of the role
	 * @return fluent API
	 */
	public RoleItem setId(int id) {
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
	public RoleItem setLabel(String label) {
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
	public RoleItem setDescription(String description) {
		this.description = description;
		return this;
	}

	/**
	 * Get the flag whether the role is assigned
	 * @return flag whether the role is assigned
	 */
	public boolean isValue() {
		return value;
	}

	/**
	 * Set the flag whether the role is assigned
	 * @param value flag whether the role is assigned
	 * @return fluent API
	 */
	public RoleItem setValue(boolean value) {
		this.value = value;
		return this;
	}

	/**
	 * Get the flag whether the role assignment is editable
	 * @return flag whether the role assignment is editable
	 */
	public boolean isEditable() {
		return editable;
	}

	/**
	 * Set the flag whether the role assignment is editable
	 * @param editable flag whether the role assignment is editable
	 * @return fluent API
	 */
	public RoleItem setEditable(boolean editable) {
		this.editable = editable;
		return this;
	}
}
