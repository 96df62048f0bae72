/*
 * Refuses a request with 403 before the resource runs when a RequiredFeature on the invoked method
 * or its class names a feature that the runtime configuration does not activate. Its priority,
 * AUTHORIZATION + 1, places it after the authentication and authorization filters. It carries no
 * name binding, so it runs for every resource.
 */
package com.elbedor.contentnode.rest.filters;

import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.Message;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.Provider;

/**
 * Request filter that refuses requests to resources or resource methods annotated with
 * {@link RequiredFeature}, when the feature is not activated (403).
 */
@Provider
@Priority(Priorities.AUTHORIZATION + 1)
public class FeatureRequestFilter implements ContainerRequestFilter {

	/**
	 * Resource Information of the resource that has been invoked.
	 */
	@Context
	ResourceInfo resourceInfo;

	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {
		// The method annotation goes first, then the class annotation; both must be active, and
		// the first inactive one decides the response text.
		List<RequiredFeature> features = new ArrayList<>();
		// ResourceInfo may return null for the method or the class; that level then adds nothing.
		if (resourceInfo.getResourceMethod() != null && resourceInfo.getResourceMethod().getAnnotation(RequiredFeature.class) != null) {
			features.add(resourceInfo.getResourceMethod().getAnnotation(RequiredFeature.class));
		}
		// Only the class itself is checked, since RequiredFeature is not @Inherited and a
		// superclass annotation stays unseen.
		if (resourceInfo.getResourceClass() != null && resourceInfo.getResourceClass().getAnnotation(RequiredFeature.class) != null) {
			features.add(resourceInfo.getResourceClass().getAnnotation(RequiredFeature.class));
		}
		for (RequiredFeature required : features) {
			Feature feature = required.value();
			if (!NodeConfigRuntimeConfiguration.isFeature(feature)) {
				GenericResponse response = new GenericResponse(new Message(Message.Type.CRITICAL, "Feature " + feature + " is not activated"),
						new ResponseInfo(ResponseCode.FAILURE, "Feature " + feature + " is not activated"));
				// abortWith sends this response instead of calling the resource; return ends the
				// loop so at most one abort happens.
				requestContext.abortWith(Response.status(Status.FORBIDDEN).entity(response).build());
				return;
			}
		}
	}
}
