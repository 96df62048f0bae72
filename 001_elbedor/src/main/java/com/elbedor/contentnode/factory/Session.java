package com.elbedor.contentnode.factory;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;

import java.io.Serializable;

/**
 * Session of a user: the session id and the user id (serializable, so that it can be handed to
 * other cluster members)
 */
public class Session implements Serializable {
	private static final long serialVersionUID = -6233904389215004751L;

	private String sessionId;

	private int userId;

	private String sessionSecret;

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
	 * Load the session with the id from the table systemsession
	 * @param id session id
	 * @param t transaction
	 * @throws NodeException if the session does not exist
	 */
	public Session(int id, Transaction t) throws NodeException {
		String[] row = DBUtils.select("SELECT user_id, secret FROM systemsession WHERE id = ?", st -> st.setInt(1, id),
				rs -> rs.next() ? new String[] { rs.getString("user_id"), rs.getString("secret") } : null);

		if (row == null) {
			throw new NodeException("Session {" + id + "} does not exist");
		}
		this.sessionId = Integer.toString(id);
		this.userId = Integer.parseInt(row[0]);
		this.sessionSecret = row[1];
	}

	/**
	 * Get the session secret (of sessions loaded from the database)
	 * @return secret or null
	 */
	public String getSessionSecret() {
		return sessionSecret;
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
