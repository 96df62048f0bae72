package com.elbedor.contentnode.rest.model.response;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Response holding the settings of a node
 */
public class NodeSettingsResponse extends GenericResponse {
	private static final long serialVersionUID = 813151771L;

	private JsonNode data;

	/**
	 * Get the settings
	 * @return settings
	 */
	public JsonNode getData() {
		return data;
	}

	/**
	 * Set the settings
	 * @param data settings
	 */
	public void setData(JsonNode data) {
		this.data = data;
	}
}
