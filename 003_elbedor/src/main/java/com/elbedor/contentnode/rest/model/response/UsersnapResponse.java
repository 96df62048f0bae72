package com.elbedor.contentnode.rest.model.response;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Response with the usersnap settings
 */
public class UsersnapResponse extends GenericResponse {
	private static final long serialVersionUID = -3007623066398545497L;

	private JsonNode settings;

	/**
	 * Create an OK response
	 */
	public UsersnapResponse() {
		super(null, ResponseInfo.ok(""));
	}

	/**
	 * Get the settings
	 * @return settings
	 */
	public JsonNode getSettings() {
		return settings;
	}

	/**
	 * Set the settings
	 * @param settings settings
	 * @return fluent API
	 */
	public UsersnapResponse setSettings(JsonNode settings) {
		this.settings = settings;
		return this;
	}
}
