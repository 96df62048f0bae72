package com.elbedor.testutils.performance;

import java.util.LinkedHashMap;

/**
 * Values measured at one point in time of a performance test (name or key to value)
 */
public class TestSnapshot extends LinkedHashMap<Object, Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * Time of the snapshot in ms
	 */
	protected long time;

	/**
	 * Session id of the test
	 */
	protected String sessionId;

	/**
	 * Create a snapshot
	 * @param time time in ms
	 * @param sessionId session id of the test
	 */
	public TestSnapshot(long time, String sessionId) {
		this.time = time;
		this.sessionId = sessionId;
	}

	/**
	 * Get the time
	 * @return time
	 */
	public long getTime() {
		return time;
	}

	/**
	 * Get the session id
	 * @return session id
	 */
	public String getSessionId() {
		return sessionId;
	}
}
