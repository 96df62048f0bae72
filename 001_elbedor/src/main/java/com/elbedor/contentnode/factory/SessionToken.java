package com.elbedor.contentnode.factory;

import com.elbedor.api.lib.exception.NodeException;

/**
 * Token of a session of the content server: the session secret followed by the session id, as given to the
 * transactions as their session id.
 */
public class SessionToken {

	/**
	 * Session id
	 */
	private int sessionId;

	/**
	 * Session secret
	 */
	private String sessionSecret;

	/**
	 * Create a token
	 * @param sessionId session id
	 * @param sessionSecret session secret
	 */
	public SessionToken(int sessionId, String sessionSecret) {
		this.sessionId = sessionId;
		this.sessionSecret = sessionSecret;
	}

	/**
	 * Create a token
	 * @param sessionId session id (numeric)
	 * @param sessionSecret session secret
	 * @throws NodeException if the session id is not numeric
	 */
	public SessionToken(String sessionId, String sessionSecret) throws NodeException {
		this(parseId(sessionId), sessionSecret);
	}

	/**
	 * Parse a session id
	 * @param sessionId session id
	 * @return id
	 * @throws NodeException if it is not numeric
	 */
	private static int parseId(String sessionId) throws NodeException {
		try {
			return Integer.parseInt(sessionId);
		} catch (NumberFormatException e) {
			throw new NodeException("{" + sessionId + "} is no session id", e);
		}
	}

	/**
	 * Get the session id
	 * @return session id
	 */
	public int getSessionId() {
		return sessionId;
	}

	/**
	 * Get the session secret
	 * @return session secret
	 */
	public String getSessionSecret() {
		return sessionSecret;
	}

	/**
	 * Check whether the token authenticates the session: it has the session's id and secret
	 * @param session session
	 * @return true if authenticated
	 */
	public boolean authenticates(Session session) {
		return session != null && Integer.toString(sessionId).equals(session.getSessionId()) && sessionSecret != null
				&& sessionSecret.equals(session.getSessionSecret());
	}

	@Override
	public String toString() {
		return sessionSecret + sessionId;
	}
}
