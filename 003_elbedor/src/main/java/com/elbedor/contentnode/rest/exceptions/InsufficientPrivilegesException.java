package com.elbedor.contentnode.rest.exceptions;

import com.elbedor.contentnode.exception.RestMappedException;
import com.elbedor.contentnode.rest.model.response.Message;
import com.elbedor.contentnode.rest.model.response.ResponseCode;

import javax.ws.rs.core.Response;

/**
 * Exception thrown when the user lacks the permission for a REST request (403)
 */
public class InsufficientPrivilegesException extends RestMappedException {
	private static final long serialVersionUID = 1953218419512378442L;

	/**
	 * Create an instance with message
	 * @param message message
	 */
	public InsufficientPrivilegesException(String message) {
		super(message);
		setMessageType(Message.Type.CRITICAL);
		setResponseCode(ResponseCode.PERMISSION);
		setStatus(Response.Status.FORBIDDEN);
	}
}
