package com.elbedor.contentnode.rest.resource.impl;

import com.elbedor.contentnode.rest.filters.Authenticated;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Base of the resources that need an authenticated session: each request runs in the transaction
 * of the session's user, which the authentication filter makes current before the resource method
 * is called and finishes after it.
 */
@Authenticated
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public abstract class AuthenticatedContentNodeResource {
}
