package com.elbedor.contentnode.rest.model.response;

import com.elbedor.contentnode.rest.model.User;

/**
 * REST response of a login: the session id and the logged in user.
 * The session secret comes as the cookie GCN_SESSION_SECRET.
 */
public class LoginResponse extends GenericResponse {
	private static final long serialVersionUID = -1792389361407519064L;

	private String sid;

	private User user;

	/**
	 * Get the session id
	 * @return session id
	 */
	public String getSid() {
		return sid;
	}

	/**
	 * Set the session id
	 * @param sid session id
	 */
	public void setSid(String sid) {
		this.sid = sid;
	}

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
