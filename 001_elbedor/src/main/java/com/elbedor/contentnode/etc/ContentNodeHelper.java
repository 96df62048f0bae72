package com.elbedor.contentnode.etc;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.Session;
import com.elbedor.contentnode.factory.Trx;

/**
 * Settings of the current thread's request: the language and the user agent.
 */
public class ContentNodeHelper {

	private static ThreadLocal<Integer> languageId = ThreadLocal.withInitial(() -> 1);

	private static ThreadLocal<String> httpUserAgent = new ThreadLocal<String>();

	private static ThreadLocal<Object[]> session = new ThreadLocal<Object[]>();

	/**
	 * Set the session of the thread's request (set by the REST authentication)
	 * @param sessionId session id, null to unset
	 * @param userId user id of the session
	 */
	public static void setSession(String sessionId, Integer userId) {
		if (sessionId == null) {
			session.remove();
		} else {
			session.set(new Object[] { sessionId, userId });
		}
	}

	/**
	 * Open a transaction for the session of the thread (without user when there is none)
	 * @return Trx instance
	 * @throws NodeException
	 */
	/**
	 * Open a transaction for the session (without user when the session is null)
	 * @param session session, may be null
	 * @return Trx instance
	 * @throws NodeException
	 */
	public static Trx trx(Session session) throws NodeException {
		return session == null ? new Trx() : new Trx(session.getSessionId(), session.getUserId());
	}

	/**
	 * Open a transaction for the session of the thread (without user when there is none)
	 * @return Trx instance
	 * @throws NodeException
	 */
	public static Trx trx() throws NodeException {
		Object[] current = session.get();
		return current == null ? new Trx() : new Trx((String) current[0], (Integer) current[1]);
	}

	/**
	 * Set the language of the thread
	 * @param id language id (-1 for none)
	 */
	public static void setLanguageId(int id) {
		languageId.set(id);
	}

	/**
	 * Get the language of the thread
	 * @return language id, 1 by default
	 */
	public static int getLanguageId() {
		return languageId.get();
	}

	/**
	 * Set the user agent of the thread's request
	 * @param userAgent user agent
	 */
	public static void setHttpUserAgent(String userAgent) {
		httpUserAgent.set(userAgent);
	}

	/**
	 * Get the user agent of the thread's request
	 * @return user agent or null
	 */
	public static String getHttpUserAgent() {
		return httpUserAgent.get();
	}
}
