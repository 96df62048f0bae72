package com.elbedor.contentnode.exception;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.Message;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;

import javax.ws.rs.core.Response;

/**
 * Exception that is answered to REST clients with an HTTP status, a response code and a message
 * of a type (by the RestMappedExceptionMapper). By default: 500, FAILURE, CRITICAL.
 */
public class RestMappedException extends NodeException {
	private static final long serialVersionUID = 3520158737393592826L;

	private Message.Type messageType = Message.Type.CRITICAL;

	private ResponseCode responseCode = ResponseCode.FAILURE;

	private Response.Status status = Response.Status.INTERNAL_SERVER_ERROR;

	/**
	 * Create an instance with message
	 * @param message message
	 */
	public RestMappedException(String message) {
		super(message);
	}

	/**
	 * Set the message type
	 * @param messageType message type
	 */
	public void setMessageType(Message.Type messageType) {
		this.messageType = messageType;
	}

	/**
	 * Set the response code
	 * @param responseCode response code
	 */
	public void setResponseCode(ResponseCode responseCode) {
		this.responseCode = responseCode;
	}

	/**
	 * Set the HTTP status
	 * @param status status
	 */
	public void setStatus(Response.Status status) {
		this.status = status;
	}

	/**
	 * Get the HTTP status
	 * @return status
	 */
	public Response.Status getStatus() {
		return status;
	}

	/**
	 * Get the REST response for this exception
	 * @return response
	 */
	public Response getRestResponse() {
		GenericResponse entity = new GenericResponse(new Message(messageType, getMessage()), new ResponseInfo(responseCode, getMessage()));
		return Response.status(status).entity(entity).build();
	}
}
