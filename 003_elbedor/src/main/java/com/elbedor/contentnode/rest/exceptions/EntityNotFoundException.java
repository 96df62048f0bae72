package com.elbedor.contentnode.rest.exceptions;

import com.elbedor.contentnode.exception.RestMappedException;
import com.elbedor.contentnode.rest.model.response.Message;
import com.elbedor.contentnode.rest.model.response.ResponseCode;

import javax.ws.rs.core.Response;

/**
 * Exception thrown when a requested object does not exist (404)
 */
public class EntityNotFoundException extends RestMappedException {
	private static final long serialVersionUID = -6343407447733498585L;

	/**
	 * Create an instance with message
	 * @param message message
	 */
	public EntityNotFoundException(String message) {
		super(message);
		setMessageType(Message.Type.WARNING);
		setResponseCode(ResponseCode.NOTFOUND);
		setStatus(Response.Status.NOT_FOUND);
	}
}
