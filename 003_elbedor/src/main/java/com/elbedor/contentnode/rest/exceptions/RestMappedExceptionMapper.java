/*
 * Lets each RestMappedException build its own response, so the status, response code and message
 * type set on the exception reach the client.
 */
package com.elbedor.contentnode.rest.exceptions;

import com.elbedor.contentnode.exception.RestMappedException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Maps a {@link RestMappedException} to its REST response
 */
@Provider
public class RestMappedExceptionMapper implements ExceptionMapper<RestMappedException> {
	@Override
	public Response toResponse(RestMappedException exception) {
		return exception.getRestResponse();
	}
}
