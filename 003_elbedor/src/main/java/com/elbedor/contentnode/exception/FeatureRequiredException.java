package com.elbedor.contentnode.exception;

import com.elbedor.contentnode.rest.model.response.Message;
import com.elbedor.contentnode.rest.model.response.ResponseCode;

import javax.ws.rs.core.Response;

/**
 * Exception thrown when a required feature is not activated (403)
 */
public class FeatureRequiredException extends RestMappedException {
	private static final long serialVersionUID = 6021773853478221316L;

	/**
	 * Create an instance with message
	 * @param message message
	 */
	public FeatureRequiredException(String message) {
		super(message);
		setMessageType(Message.Type.CRITICAL);
		setResponseCode(ResponseCode.FAILURE);
		setStatus(Response.Status.FORBIDDEN);
	}
}
