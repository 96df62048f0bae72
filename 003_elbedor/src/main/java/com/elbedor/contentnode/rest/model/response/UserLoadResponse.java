package com.elbedor.contentnode.rest.model.response;

import com.elbedor.contentnode.rest.model.User;

/**
 * REST response holding one user.
 */
public class UserLoadResponse extends GenericResponse {
	private static final long serialVersionUID = 3234030609L;

	private User user;

	/**
	 * Get the user
	 * @return user
	 */
	public User getUser() {
		return user;
	}

	/**
	 * Set the user
	 * @param user user
	 */
	public void setUser(User user) {
		this.user = user;
	}
}
