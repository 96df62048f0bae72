package com.elbedor.contentnode.testutils;

import com.elbedor.contentnode.rest.RestApplication;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.rules.ExternalResource;

/**
 * Rule that serves a JAX-RS application over HTTP on a free local port while the tests run:
 * either the given application or the program's own REST application.
 */
public class RESTAppContext extends ExternalResource {
	/**
	 * Type of the served application
	 */
	public enum Type {
		/**
		 * The program's REST application, served by Jetty
		 */
		jetty
	}

	/**
	 * Application to serve (null for the program's REST application, which is created at start)
	 */
	protected ResourceConfig application;

	/**
	 * Running server
	 */
	protected Server server;

	/**
	 * Base URI of the application, ending with a slash
	 */
	protected String baseUri;

	/**
	 * Create a context serving the given application
	 * @param application application
	 */
	public RESTAppContext(ResourceConfig application) {
		this.application = application;
	}

	/**
	 * Create a context serving the program's REST application
	 * @param type type
	 */
	public RESTAppContext(Type type) {
	}

	@Override
	protected void before() throws Throwable {
		ResourceConfig config = application != null ? application : new RestApplication();
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("localhost");
		connector.setPort(0);
		server.addConnector(connector);

		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");
		context.addServlet(new ServletHolder(new ServletContainer(config)), "/*");
		server.setHandler(context);
		server.start();
		baseUri = "http://localhost:" + connector.getLocalPort() + "/";
	}

	@Override
	protected void after() {
		if (server != null) {
			try {
				server.stop();
			} catch (Exception e) {
				throw new RuntimeException("Error while stopping the REST application server", e);
			} finally {
				server = null;
			}
		}
	}

	/**
	 * Get the base URI of the served application
	 * @return base URI, ending with a slash
	 */
	public String getBaseUri() {
		return baseUri;
	}
}
