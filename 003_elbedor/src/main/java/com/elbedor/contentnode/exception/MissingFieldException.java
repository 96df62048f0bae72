package com.elbedor.contentnode.exception;

import com.elbedor.contentnode.i18n.I18NHelper;
import com.elbedor.contentnode.rest.model.response.Message;
import com.elbedor.contentnode.rest.model.response.ResponseCode;

import javax.ws.rs.core.Response;

/**
 * Exception thrown when a required field of a request is missing (400)
 */
public class MissingFieldException extends RestMappedException {
	private static final long serialVersionUID = -2117335683218542011L;

	/**
	 * Create an instance for the field
	 * @param field name of the missing field
	 */
	public MissingFieldException(String field) {
		super(I18NHelper.get("exception.missing.field", field));
		setMessageType(Message.Type.CRITICAL);
		setResponseCode(ResponseCode.INVALIDDATA);
		setStatus(Response.Status.BAD_REQUEST);
	}
}
