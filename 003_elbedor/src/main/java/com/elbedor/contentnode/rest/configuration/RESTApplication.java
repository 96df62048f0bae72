package com.elbedor.contentnode.rest.configuration;

import org.glassfish.jersey.jackson.internal.jackson.jaxrs.json.JacksonJaxbJsonProvider;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

/**
 * The providers of the REST API (JSON by Jackson) as application, for JAX-RS clients that read and
 * write the REST models
 */
public class RESTApplication extends Application {
	/**
	 * Provider instances
	 */
	private final Set<Object> singletons = new HashSet<>();

	/**
	 * Create the application
	 */
	public RESTApplication() {
		singletons.add(new JacksonJaxbJsonProvider());
	}

	@Override
	public Set<Object> getSingletons() {
		return singletons;
	}
}
