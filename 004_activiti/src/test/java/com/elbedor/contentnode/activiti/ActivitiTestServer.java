package com.elbedor.contentnode.activiti;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * The workflow engine with its REST application, started once for all tests in Jetty with the same
 * entries as the web application's web.xml (listener, security filter, dispatcher servlet), and the
 * content server's REST API answered by {@link ContentServerStub}.
 */
public class ActivitiTestServer {
	private static ActivitiTestServer instance;

	public final ContentServerStub contentServer;

	public final Server server;

	public final WebApplicationContext context;

	protected final HttpClient http = HttpClient.newHttpClient();

	/**
	 * Get the started server (started on first call)
	 * @return server
	 * @throws Exception
	 */
	public static synchronized ActivitiTestServer get() throws Exception {
		if (instance == null) {
			instance = new ActivitiTestServer();
		}
		return instance;
	}

	private ActivitiTestServer() throws Exception {
		contentServer = new ContentServerStub();
		System.setProperty("activiti.contentnode.rest.url", contentServer.getUrl());
		System.setProperty("activiti.translations.custom", "TestCustom");

		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		handler.setContextPath("/");
		handler.setInitParameter("contextConfigLocation", "classpath:activiti/engine-context.xml classpath:activiti/security-context.xml");
		handler.addEventListener(new ContextLoaderListener());
		FilterHolder security = new FilterHolder(DelegatingFilterProxy.class);
		security.setName("springSecurityFilterChain");
		handler.addFilter(security, "/activiti-rest/*", EnumSet.of(DispatcherType.REQUEST));
		ServletHolder rest = new ServletHolder("activiti-rest", DispatcherServlet.class);
		rest.setInitParameter("contextConfigLocation", "classpath:activiti/rest-servlet.xml");
		rest.setInitOrder(1);
		handler.addServlet(rest, "/activiti-rest/service/*");

		server = new Server(0);
		server.setHandler(handler);
		server.start();
		context = WebApplicationContextUtils.getRequiredWebApplicationContext(handler.getServletContext());
	}

	/**
	 * Get a bean of the engine's context
	 * @param clazz bean class
	 * @return bean
	 */
	public <T> T bean(Class<T> clazz) {
		return context.getBean(clazz);
	}

	/**
	 * GET a path of the engine's REST application, with HTTP basic authentication by session id and secret if given
	 * @param path path below /activiti-rest/service, e.g. /identity/users
	 * @param session [sid, secret] or null
	 * @return response
	 * @throws Exception
	 */
	public HttpResponse<String> get(String path, String[] session) throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/activiti-rest/service" + path));
		if (session != null) {
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((session[0] + ":" + session[1]).getBytes(StandardCharsets.UTF_8)));
		}
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
