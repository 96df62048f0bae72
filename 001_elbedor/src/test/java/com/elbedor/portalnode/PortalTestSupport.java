/*
 * Builds a mock servlet environment in which PortalServlet runs with the configuration of the web
 * application directory. startPortal runs its setup once per JVM. It starts the sign-in back end
 * behind an embedded Jetty and the update server, publishes their ports as system properties, then
 * initialises the servlet with createServletConfig. The mocked context maps paths onto WEBAPP and
 * keeps attributes in a map. createSession and createRequest return Mockito mocks whose attributes
 * and parameters also live in maps, and Response captures whatever the servlet writes. Tests share
 * the one servlet by calling startPortal rather than constructing PortalServlet.
 */
package com.elbedor.portalnode;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Mock servlet environment over the portal's web application directory, for running requests
 * through the PortalServlet with the shipped configuration.
 */
public class PortalTestSupport {

	/**
	 * the web application directory
	 */
	public static final File WEBAPP = new File("001_elbedor/src/main/webapp").exists() ? new File("001_elbedor/src/main/webapp") : new File(
			"src/main/webapp");

	/**
	 * Settings the runtime needs on Java 17 with the libraries of the build (JDK XML parsers,
	 * JAXB without bytecode injection)
	 */
	public static void setSystemProperties() {
		// Naming the JDK's internal Xerces classes in these JAXP properties fixes which
		// implementations the factories return, whatever other parser jars are on the classpath.
		System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
		System.setProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
		System.setProperty("org.xml.sax.driver", "com.sun.org.apache.xerces.internal.parsers.SAXParser");
		System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
	}

	/**
	 * Cached by the synchronized startPortal, so every test class gets the same started instance.
	 */
	private static PortalServlet servlet;

	/**
	 * port of the update server stand-in
	 */
	public static int updatePort;

	/**
	 * the update server stand-in (newest version 4, build 12214)
	 */
	public static updatebackend.UpdateBackendServer updateServer;

	/**
	 * Start the portal once for all tests: first the stand-ins of the sign-in back end (served by
	 * a Jetty on a free port, set as jetty.port) and the update server, then the portal servlet
	 * with the shipped configuration
	 * @return the portal servlet
	 * @throws Exception
	 */
	public static synchronized PortalServlet startPortal() throws Exception {
		// Only the first call starts the back ends and sets the port properties; later calls
		// return the cached servlet.
		if (servlet == null) {
			setSystemProperties();
			// The back end is initialised with a mock config whose context is a bare mock.
			final signinbackend.SignInBackendServlet backend = new signinbackend.SignInBackendServlet();
			ServletConfig backendConfig = mock(ServletConfig.class);
			when(backendConfig.getServletContext()).thenReturn(mock(ServletContext.class));
			backend.init(backendConfig);
			// Port 0 lets the operating system pick a free port, which is read back once the
			// server has started.
			org.eclipse.jetty.server.Server server = new org.eclipse.jetty.server.Server(0);
			server.setHandler(new org.eclipse.jetty.server.handler.AbstractHandler() {
				public void handle(String target, org.eclipse.jetty.server.Request baseRequest, HttpServletRequest request, HttpServletResponse response)
						throws java.io.IOException, javax.servlet.ServletException {
					backend.service(request, response);
					// Marking the request handled keeps Jetty from treating it as unanswered after
					// the back end has written its response.
					baseRequest.setHandled(true);
				}
			});
			server.start();
			// The first connector's local port is the port actually bound. CNViewPortalTest reads
			// it from jetty.port to reach /backend/signin.
			System.setProperty("jetty.port", Integer.toString(((org.eclipse.jetty.server.ServerConnector) server.getConnectors()[0]).getLocalPort()));
			updateServer = new updatebackend.UpdateBackendServer(4, 12214);
			// start(0) also binds a free port and returns it, and that port is published as
			// portal.update.port.
			updatePort = updateServer.start(0);
			System.setProperty("portal.update.port", Integer.toString(updatePort));
			// The servlet is created only after both port properties are set, so they are in place
			// when init runs.
			servlet = new PortalServlet();
			servlet.init(createServletConfig());
		}
		return servlet;
	}

	/**
	 * @return servlet config of the portal servlet over the web application directory
	 */
	public static ServletConfig createServletConfig() {
		// Real paths and resources resolve against WEBAPP. getResourceAsStream gives null for a
		// missing path or a directory.
		ServletContext context = mock(ServletContext.class);
		// This map serves as application scope and lives as long as the one servlet.
		final Map<String, Object> attributes = new HashMap<String, Object>();
		when(context.getRealPath(anyString())).thenAnswer(i -> new File(WEBAPP, (String) i.getArgument(0)).getAbsolutePath());
		when(context.getResourceAsStream(anyString())).thenAnswer(i -> {
			File file = new File(WEBAPP, (String) i.getArgument(0));
			return file.isFile() ? new FileInputStream(file) : null;
		});
		when(context.getAttribute(anyString())).thenAnswer(i -> attributes.get(i.getArgument(0)));
		doAnswer(i -> attributes.put(i.getArgument(0), i.getArgument(1))).when(context).setAttribute(anyString(), any());
		when(context.getServletContextName()).thenReturn("portal");
		// the invoker servlet of web.xml, which hands out the sessions of the portlet application
		final com.elbedor.portalnode.portlet.InvokerServlet invoker = new com.elbedor.portalnode.portlet.InvokerServlet();
		// include runs the invoker servlet directly on the same request and response, in the
		// calling thread.
		javax.servlet.RequestDispatcher invokerDispatcher = mock(javax.servlet.RequestDispatcher.class);
		// Stubbing include calls a method that declares checked exceptions, so it needs this
		// catch. Any exception from it is rethrown unchecked.
		try {
			doAnswer(i -> {
				invoker.service((javax.servlet.ServletRequest) i.getArgument(0), (javax.servlet.ServletResponse) i.getArgument(1));
				return null;
			}).when(invokerDispatcher).include(any(), any());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// Only the name "ElbedorInvokerServlet" yields a dispatcher; other names get the Mockito
		// default of null.
		when(context.getNamedDispatcher("ElbedorInvokerServlet")).thenReturn(invokerDispatcher);
		// Only names ending in ".html" get a MIME type (text/html); all others get null.
		when(context.getMimeType(anyString())).thenAnswer(i -> ((String) i.getArgument(0)).endsWith(".html") ? "text/html" : null);
		ServletConfig config = mock(ServletConfig.class);
		when(config.getServletContext()).thenReturn(context);
		when(config.getServletName()).thenReturn("PortalServlet");
		return config;
	}

	/**
	 * Create a session backed by a map
	 * @return session
	 */
	public static HttpSession createSession() {
		// The nanoTime suffix gives each session created here its own id.
		HttpSession session = mock(HttpSession.class);
		final Map<String, Object> attributes = new HashMap<String, Object>();
		when(session.getId()).thenReturn("session" + System.nanoTime());
		when(session.getAttribute(anyString())).thenAnswer(i -> attributes.get(i.getArgument(0)));
		doAnswer(i -> attributes.put(i.getArgument(0), i.getArgument(1))).when(session).setAttribute(anyString(), any());
		doAnswer(i -> attributes.remove(i.getArgument(0))).when(session).removeAttribute(anyString());
		// The keys are copied into a Vector, so enumerating them is not affected by later changes
		// to the attributes.
		when(session.getAttributeNames()).thenAnswer(i -> Collections.enumeration(new java.util.Vector<String>(attributes.keySet())));
		return session;
	}

	/**
	 * Create a request
	 * @param method HTTP method
	 * @param session session (null for a request without session)
	 * @param params parameters as name, value, name, value, ...
	 * @return request
	 */
	public static HttpServletRequest createRequest(String method, final HttpSession session, String... params) {
		// params is read in pairs, so an odd count fails with an index error. A repeated name
		// collects its values: "a","1","a","2" gives a = {"1","2"}.
		HttpServletRequest request = mock(HttpServletRequest.class);
		// Insertion order is kept, so getParameterNames and getParameterMap list names in the
		// order given.
		final Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
		for (int i = 0; i < params.length; i += 2) {
			String[] old = parameters.get(params[i]);
			String[] values = old == null ? new String[] { params[i + 1] } : appended(old, params[i + 1]);
			parameters.put(params[i], values);
		}
		final Map<String, Object> attributes = new HashMap<String, Object>();
		when(request.getMethod()).thenReturn(method);
		when(request.getRequestURI()).thenReturn("/portal/");
		when(request.getContextPath()).thenReturn("");
		when(request.getServletPath()).thenReturn("/portal");
		when(request.getPathInfo()).thenReturn("/");
		// Only the exact name "host" is stubbed; other header names return null. A test can
		// override this to simulate a request without a Host header.
		when(request.getHeader("host")).thenReturn("localhost");
		when(request.getServerName()).thenReturn("localhost");
		when(request.getScheme()).thenReturn("http");
		when(request.getServerPort()).thenReturn(80);
		when(request.getCharacterEncoding()).thenReturn("UTF-8");
		when(request.getLocale()).thenReturn(Locale.ENGLISH);
		// Like a real request, getParameter gives the first of several values.
		when(request.getParameter(anyString())).thenAnswer(i -> {
			String[] values = parameters.get(i.getArgument(0));
			return values != null ? values[0] : null;
		});
		when(request.getParameterValues(anyString())).thenAnswer(i -> parameters.get(i.getArgument(0)));
		when(request.getParameterNames()).thenAnswer(i -> Collections.enumeration(parameters.keySet()));
		// The returned map is the live one built above, not a copy.
		when(request.getParameterMap()).thenReturn(parameters);
		when(request.getAttribute(anyString())).thenAnswer(i -> attributes.get(i.getArgument(0)));
		doAnswer(i -> attributes.put(i.getArgument(0), i.getArgument(1))).when(request).setAttribute(anyString(), any());
		doAnswer(i -> attributes.remove(i.getArgument(0))).when(request).removeAttribute(anyString());
		// Both getSession variants return the given session. If it is null, even getSession(true)
		// creates nothing.
		when(request.getSession()).thenReturn(session);
		when(request.getSession(anyBoolean())).thenAnswer(i -> session);
		return request;
	}

	/**
	 * Copies the values into an array one longer and adds the new value last: {"1"} and "2" give
	 * {"1","2"}.
	 */
	private static String[] appended(String[] values, String value) {
		String[] result = new String[values.length + 1];
		System.arraycopy(values, 0, result, 0, values.length);
		result[values.length] = value;
		return result;
	}

	/**
	 * A response collecting its output
	 */
	public static class Response {
		/**
		 * the mock
		 */
		public HttpServletResponse response = mock(HttpServletResponse.class);

		/**
		 * text output
		 */
		public StringWriter text = new StringWriter();

		/**
		 * binary output
		 */
		public ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		/**
		 * Holds what setContentType received, so getContentType echoes it instead of the mock
		 * default of null.
		 */
		private String contentType;

		/**
		 * Create the response
		 * @throws Exception
		 */
		public Response() throws Exception {
			// A PrintWriter built directly on a Writer adds no buffer, so the text is visible in
			// text without a flush.
			when(response.getWriter()).thenReturn(new PrintWriter(text));
			// Each byte goes straight into bytes. isReady is always true and the write listener is
			// ignored, since the stream never blocks.
			when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
				public void write(int b) {
					bytes.write(b);
				}

				public boolean isReady() {
					return true;
				}

				public void setWriteListener(WriteListener listener) {
				}
			});
			// setContentType returns void, so doAnswer is used to record its argument.
			doAnswer(i -> contentType = i.getArgument(0)).when(response).setContentType(anyString());
			when(response.getContentType()).thenAnswer(i -> contentType);
		}
	}
}
