package com.elbedor.contentnode.rest.model;

import java.io.Serializable;
import java.util.List;

/**
 * REST model of a user with the groups the user is a member of.
 */
public class User implements Serializable {
	private static final long serialVersionUID = 6466512379874421530L;

	private Integer id;

	private String firstName;

	private String lastName;

	private String email;

	private List<Group> groups;

	/**
	 * Get the user id
	 * @return id
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * Set the user id
	 * @param id id
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * Get the first name
	 * @return first name
	 */
	public String getFirstName() {
		return firstName;
	}

	/**
	 * Set the first name
	 * @param firstName first name
	 */
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	/**
	 * Get the last name
	 * @return last name
	 */
	public String getLastName() {
		return lastName;
	}

	/**
	 * Set the last name
	 * @param lastName last name
	 */
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * Get the email address
	 * @return email
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * Set the email address
	 * @param email email
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Get the groups of the user (listed when requested with groups=true)
	 * @return groups
	 */
	public List<Group> getGroups() {
		return groups;
	}

	/**
	 * Set the groups
	 * @param groups groups
	 */
	public void setGroups(List<Group> groups) {
		this.groups = groups;
	}
}
