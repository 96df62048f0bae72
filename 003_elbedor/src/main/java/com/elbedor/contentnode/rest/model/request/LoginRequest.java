package com.elbedor.contentnode.rest.model.request;

import java.io.Serializable;

/**
 * REST request of a login with login name and password.
 */
public class LoginRequest implements Serializable {
	private static final long serialVersionUID = 8818120331094716522L;

	private String login;

	private String password;

	/**
	 * Get the login name
	 * @return login
	 */
	public String getLogin() {
		return login;
	}

	/**
	 * Set the login name
	 * @param login login
	 */
	public void setLogin(String login) {
		this.login = login;
	}

	/**
	 * Get the password
	 * @return password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Set the password
	 * @param password password
	 */
	public void setPassword(String password) {
		this.password = password;
	}
}
