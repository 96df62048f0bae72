package com.elbedor.contentnode.factory;

import java.io.Serializable;

/**
 * Session of a user: the session id and the user id (serializable, so that it can be handed to
 * other cluster members)
 */
public class Session implements Serializable {
	private static final long serialVersionUID = -6233904389215004751L;

	private String sessionId;

	private int userId;

	/**
	 * Create a session
	 * @param sessionId session id
	 * @param userId user id
	 */
	public Session(String sessionId, int userId) {
		this.sessionId = sessionId;
		this.userId = userId;
	}

	/**
	 * Get the session id
	 * @return session id
	 */
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Get the user id
	 * @return user id
	 */
	public int getUserId() {
		return userId;
	}
}
