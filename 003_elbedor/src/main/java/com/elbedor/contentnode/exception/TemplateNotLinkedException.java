package com.elbedor.contentnode.exception;

import com.elbedor.contentnode.rest.model.response.Message;
import com.elbedor.contentnode.rest.model.response.ResponseCode;

import javax.ws.rs.core.Response;

/**
 * Exception thrown when a template is not linked
 */
public class TemplateNotLinkedException extends RestMappedException {
	private static final long serialVersionUID = -3834904103510575365L;

	/**
	 * Create an instance with given message
	 * @param messageText message
	 */
	public TemplateNotLinkedException(String messageText) {
		super(messageText);
		// Reported to REST clients as a warning with the INVALIDDATA code and HTTP 409 Conflict,
		// not as a server error.
		setMessageType(Message.Type.WARNING);
		setResponseCode(ResponseCode.INVALIDDATA);
		setStatus(Response.Status.CONFLICT);
	}
}
