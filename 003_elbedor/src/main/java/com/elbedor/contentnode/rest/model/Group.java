package com.elbedor.contentnode.rest.model;

import java.io.Serializable;
import java.util.List;

/**
 * REST model of a user group with its child groups.
 */
public class Group implements Serializable {
	private static final long serialVersionUID = -3958702553226127467L;

	private Integer id;

	private String name;

	private String description;

	private List<Group> children;

	/**
	 * Get the group id
	 * @return id
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * Set the group id
	 * @param id id
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * Get the name
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the name
	 * @param name name
	 */
	public void setName(String name) {
		this.name = name;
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
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Get the child groups
	 * @return child groups (may be null)
	 */
	public List<Group> getChildren() {
		return children;
	}

	/**
	 * Set the child groups
	 * @param children child groups
	 */
	public void setChildren(List<Group> children) {
		this.children = children;
	}
}
