package com.elbedor.contentnode.rest.exceptions;

import com.elbedor.contentnode.rest.util.MiscUtils;
import com.elbedor.lib.log.NodeLogger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Maps the exceptions that no other mapper takes to 500 with the general server error (a
 * {@link WebApplicationException} keeps its response), so that the response filters finish the
 * request's transaction
 */
@Provider
public class GeneralExceptionMapper implements ExceptionMapper<Exception> {
	@Override
	public Response toResponse(Exception exception) {
		if (exception instanceof WebApplicationException) {
			return ((WebApplicationException) exception).getResponse();
		}
		NodeLogger.getNodeLogger(getClass()).error("Error while handling the request", exception);
		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(MiscUtils.serverError()).build();
	}
}
