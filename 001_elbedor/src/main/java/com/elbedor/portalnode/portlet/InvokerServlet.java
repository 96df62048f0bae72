package com.elbedor.portalnode.portlet;

import java.io.IOException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The servlet each portlet application (and the portal itself) deploys under the name
 * "ElbedorInvokerServlet". At start it publishes the application's class loader as servlet
 * context attribute "ServletContextClassLoader"; included by the portal with request attribute
 * "com.elbedor.portalnode.portletmethod" = {@link #METHOD_CREATESESSION} it hands out the
 * application's HTTP session in request attribute "com.elbedor.portalnode.httpsession".
 */
public class InvokerServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * method: get (or create) the HTTP session of the portlet application
	 */
	public static final Integer METHOD_CREATESESSION = Integer.valueOf(1);

	/**
	 * Publish the class loader of the application
	 * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		config.getServletContext().setAttribute("ServletContextClassLoader", Thread.currentThread().getContextClassLoader());
	}

	/**
	 * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Object method = request.getAttribute("com.elbedor.portalnode.portletmethod");
		if (METHOD_CREATESESSION.equals(method)) {
			boolean create = Boolean.TRUE.equals(request.getAttribute("com.elbedor.portalnode.createsession"));
			HttpSession session = request.getSession(create);
			if (session != null) {
				request.setAttribute("com.elbedor.portalnode.httpsession", session);
			}
		} else {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "unknown portlet method");
		}
	}
}
