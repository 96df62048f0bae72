/*
 * Turns the library's InsufficientPrivilegesException (the api.lib type, not the same-named REST
 * exception of this package) into a 403 response with response code PERMISSION.
 */
package com.elbedor.contentnode.rest.exceptions;

import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.Message;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Maps an {@link InsufficientPrivilegesException} to 403 with response code PERMISSION
 */
@Provider
public class InsufficientPrivilegesMapper implements ExceptionMapper<InsufficientPrivilegesException> {
	@Override
	public Response toResponse(InsufficientPrivilegesException exception) {
		// The exception message is used unchanged both as the critical message shown to the user
		// and as the text of the response info.
		GenericResponse entity = new GenericResponse(new Message(Message.Type.CRITICAL, exception.getMessage()),
				new ResponseInfo(ResponseCode.PERMISSION, exception.getMessage()));
		return Response.status(Response.Status.FORBIDDEN).entity(entity).build();
	}
}
