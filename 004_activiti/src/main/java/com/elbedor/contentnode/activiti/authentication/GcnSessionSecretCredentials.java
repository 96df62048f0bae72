package com.elbedor.contentnode.activiti.authentication;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Credentials of a content server session: session id and session secret.
 */
public class GcnSessionSecretCredentials implements Serializable {
	private static final long serialVersionUID = 3627906405226104870L;

	/**
	 * Session id
	 */
	protected String sid;

	/**
	 * Session secret
	 */
	protected String sessionSecret;

	/**
	 * Create an instance
	 * @param sid session id
	 * @param sessionSecret session secret
	 */
	public GcnSessionSecretCredentials(String sid, String sessionSecret) {
		this.sid = sid;
		this.sessionSecret = sessionSecret;
	}

	/**
	 * Read credentials from a JSON object with the properties "sid" and "sessionSecret", e.g.
	 * {"sid":"4711","sessionSecret":"abc"}
	 * @param json JSON string
	 * @return credentials
	 * @throws IllegalArgumentException if the string is no such JSON object
	 */
	public static GcnSessionSecretCredentials instanceFromJSON(String json) throws IllegalArgumentException {
		if (json == null) {
			throw new IllegalArgumentException("No JSON given");
		}
		try {
			JSONObject o = new JSONObject(json);
			return new GcnSessionSecretCredentials(o.getString("sid"), o.getString("sessionSecret"));
		} catch (JSONException e) {
			throw new IllegalArgumentException("Not a JSON object with sid and sessionSecret", e);
		}
	}

	/**
	 * Get the session id
	 * @return session id
	 */
	public String getSid() {
		return sid;
	}

	/**
	 * Get the session secret
	 * @return session secret
	 */
	public String getSessionSecret() {
		return sessionSecret;
	}
}
