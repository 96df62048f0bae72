package com.elbedor.contentnode.rest.model.response;

import java.io.Serializable;

/**
 * Result code and message of a REST response.
 */
public class ResponseInfo implements Serializable {
	private static final long serialVersionUID = -5434870186713846329L;

	private ResponseCode responseCode;

	private String responseMessage;

	/**
	 * Create an empty instance
	 */
	public ResponseInfo() {
	}

	/**
	 * Create an instance with code and message
	 * @param responseCode code
	 * @param responseMessage message
	 */
	public ResponseInfo(ResponseCode responseCode, String responseMessage) {
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
	}

	/**
	 * Create an OK response info
	 * @param responseMessage message
	 * @return response info
	 */
	public static ResponseInfo ok(String responseMessage) {
		return new ResponseInfo(ResponseCode.OK, responseMessage);
	}

	/**
	 * Get the response code
	 * @return response code
	 */
	public ResponseCode getResponseCode() {
		return responseCode;
	}

	/**
	 * Set the response code
	 * @param responseCode response code
	 */
	public void setResponseCode(ResponseCode responseCode) {
		this.responseCode = responseCode;
	}

	/**
	 * Get the response message
	 * @return message
	 */
	public String getResponseMessage() {
		return responseMessage;
	}

	/**
	 * Set the response message
	 * @param responseMessage message
	 */
	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}
}
