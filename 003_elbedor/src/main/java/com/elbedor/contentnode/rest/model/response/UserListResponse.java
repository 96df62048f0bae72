package com.elbedor.contentnode.rest.model.response;

import com.elbedor.contentnode.rest.model.User;

import java.util.List;

/**
 * REST response of user/list: the users (with their groups when requested).
 */
public class UserListResponse extends GenericResponse {
	private static final long serialVersionUID = 1187505459L;

	private List<User> users;

	/**
	 * Get the users
	 * @return users
	 */
	public List<User> getUsers() {
		return users;
	}

	/**
	 * Set the users
	 * @param users users
	 */
	public void setUsers(List<User> users) {
		this.users = users;
	}
}
