package com.elbedor.contentnode.rest.model;

/**
 * REST model of an object tag (object property) with the data of its definition.
 */
public class ObjectTag extends Tag {
	private static final long serialVersionUID = 2675567608L;

	private String displayName;

	private String description;

	private String categoryName;

	private int sortOrder;

	private boolean required;

	private boolean inheritable;

	private boolean readOnly;

	/**
	 * Get the display name of the definition
	 * @return display name of the definition
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Set the display name of the definition
	 * @param displayName display name of the definition
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Get the description of the definition
	 * @return description of the definition
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Set the description of the definition
	 * @param description description of the definition
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Get the name of the category of the definition
	 * @return name of the category of the definition
	 */
	public String getCategoryName() {
		return categoryName;
	}

	/**
	 * Set the name of the category of the definition
	 * @param categoryName name of the category of the definition
	 */
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	/**
	 * Get the sort order within the category
	 * @return sort order within the category
	 */
	public int getSortOrder() {
		return sortOrder;
	}

	/**
	 * Set the sort order within the category
	 * @param sortOrder sort order within the category
	 */
	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	/**
	 * Get the flag whether the object tag is required
	 * @return flag whether the object tag is required
	 */
	public boolean isRequired() {
		return required;
	}

	/**
	 * Set the flag whether the object tag is required
	 * @param required flag whether the object tag is required
	 */
	public void setRequired(boolean required) {
		this.required = required;
	}

	/**
	 * Get the flag whether the object tag is inherited by subobjects
	 * @return flag whether the object tag is inherited by subobjects
	 */
	public boolean isInheritable() {
		return inheritable;
	}

	/**
	 * Set the flag whether the object tag is inherited by subobjects
	 * @param inheritable flag whether the object tag is inherited by subobjects
	 */
	public void setInheritable(boolean inheritable) {
		this.inheritable = inheritable;
	}

	/**
	 * Get the flag whether the object tag is read-only for the user
	 * @return flag whether the object tag is read-only for the user
	 */
	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * Set the flag whether the object tag is read-only for the user
	 * @param readOnly flag whether the object tag is read-only for the user
	 */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}
}
