package com.elbedor.contentnode.rest.resource.impl.internal;

import com.elbedor.contentnode.rest.filters.Authenticated;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Base of the internal resources (under /internal), which need an authenticated session and answer JSON
 */
@Authenticated
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public abstract class InternalResource {
}
