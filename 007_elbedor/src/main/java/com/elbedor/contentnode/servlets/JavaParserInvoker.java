/*
 * Handles render requests behind an access check keyed javaparserinvoker and a license check. A
 * request without an action only gets an OK response; any action other than licenseCheck needs a
 * valid license. Each request gets its own content processor, which either takes the contentid
 * parameter or processes all request parameters, then renders, and the result is written through
 * the response builder. Nested profiler marks are opened and closed in finally blocks so each
 * begin has its end.
 */
package com.elbedor.contentnode.servlets;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.lib.etc.NodePreferences;
import com.elbedor.contentnode.render.RenderResult;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.contentnode.servlet.ContentNodeProcessor;
import com.elbedor.contentnode.servlet.ContentProcessor;
import com.elbedor.contentnode.servlet.ResponseBuilder;
import com.elbedor.contentnode.servlet.SimpleResponseBuilder;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.license.LicenseChecker;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.lib.log.RuntimeProfiler;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JavaParserInvoker extends HttpServlet {
	private static final long serialVersionUID = 6724050618732020769L;

	/**
	 * The servlet logger
	 */
	private final NodeLogger logger = NodeLogger.getNodeLogger(JavaParserInvoker.class);

	private static final String ATTR_CONTENTPROCESSOR = "ContentProcessor";

	/**
	 * Stays null until init runs, so doGet depends on the container calling init first.
	 */
	private AccessControl accessControl = null;

	/**
	 * The parameter name specifying the id of the content which shall be
	 * rendered
	 */
	private static final String PARAM_CONTENTID = "contentid";

	/**
	 * Object used to build the response
	 */
	private ResponseBuilder responseBuilder;

	/**
	 * Initialize the servlet
	 */
	public void init() throws ServletException {
		this.accessControl = new AccessControl("javaparserinvoker");
		responseBuilder = new SimpleResponseBuilder();
		logger.info("Initializing JavaParserInvoker");
	}

	/**
	 * The post method (just calls the get method)
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doGet(req, res);
	}

	/**
	 * The get method: checks access and license, processes the request
	 * parameters and renders the content.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		long start = System.currentTimeMillis();
		String action = null;
		try {
			RuntimeProfiler.beginMark("Elbedor");

			// When access is denied, the access control has already handled the response and
			// nothing more is written here.
			if (!accessControl.verifyAccess(req, res)) {
				return;
			}

			// if no action is set just return OK
			action = req.getParameter("action");
			if (ObjectTransformer.isEmpty(action)) {
				// getSession() creates an HTTP session if none exists, so even a request without
				// an action leaves the client with a session before OK is returned.
				req.getSession();
				res.setCharacterEncoding("UTF-8");
				responseBuilder.render(res.getWriter(), "", "OK", null, null);
				return;
			}

			if (logger.isInfoEnabled()) {
				logger.info("Processing request with action '" + action + "' for session '" + req.getSession().getId() + "'");
			}

			// licenseCheck is exempt so that it can run while the license is invalid; every other
			// action is answered by the license checker's invalid-license response.
			if (!"licenseCheck".equals(action) && !LicenseChecker.isValidLicense()) {
				LicenseChecker.handleInvalidLicenseServerResponse(req, res);
				return;
			}

			// create the content processor
			ContentProcessor cp = getContentProcessor(req);
			RenderResult result = new RenderResult();

			if (logger.isDebugEnabled()) {
				StringBuffer log = new StringBuffer();

				log.append("processing request ").append(req.getQueryString());

				for (Iterator iterator = req.getParameterMap().entrySet().iterator(); iterator.hasNext();) {
					Map.Entry entry = (Map.Entry) iterator.next();

					log.append("&").append(entry.getKey()).append("=").append(StringUtils.merge((String[]) entry.getValue(), ","));
				}
				logger.debug(log.toString());
			}

			// getContentProcessor as shown returns a new processor per call, so this lock is not
			// contended by other requests.
			synchronized (cp) {
				String cnId = req.getParameter(PARAM_CONTENTID);

				// With a contentid present the remaining request parameters are not processed;
				// without one the whole parameter map configures the processor.
				if (cnId != null) {
					// only set the content id
					cp.setContentId(cnId);
				} else {
					// process the request parameters
					RuntimeProfiler.beginMark("Elbedor/Invoker.do/processParams");
					try {
						cp.processParams(req.getParameterMap());
					} finally {
						RuntimeProfiler.endMark("Elbedor/Invoker.do/processParams");
					}
				}

				// and render the content using the parser
				RuntimeProfiler.beginMark("Elbedor/Invoker.do/render");
				try {
					// The render result's return code, parameters and messages are sent along with
					// the rendered source in one builder call.
					String source = cp.render(result);

					// UTF-8 is the (always existing) default
					res.setCharacterEncoding("UTF-8");
					responseBuilder.render(res.getWriter(), source, result.getReturnCode(), result.getParameters(), result.getMessages());
				} catch (NodeException e) {
					// Both rendering errors and any other Throwable are logged as fatal and
					// answered with status 500 rather than being rethrown.
					logger.fatal("Error while rendering result for {" + cnId + "}", e);
					res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				} catch (Throwable e) {
					logger.fatal("Fatal error while rendering result for {" + cnId + "}", e);
					res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				} finally {
					RuntimeProfiler.endMark("Elbedor/Invoker.do/render");
				}

			}
		} finally {
			// The timing is logged only when an action was given, so access denials and no-action
			// OK requests produce no timing line.
			if (logger.isInfoEnabled() && !StringUtils.isEmpty(action)) {
				logger.info("Processed request with action '" + action + "' in " + (System.currentTimeMillis() - start) + "ms");
			}
			RuntimeProfiler.endMark("Elbedor");
		}
	}

	/**
	 * Create a new content processor for the request
	 */
	protected ContentProcessor getContentProcessor(HttpServletRequest req) {
		// Sets the content id from the contentid parameter, which may be null, and attaches the
		// runtime preferences with 0 as the session value.
		ContentProcessor processor = new ContentNodeProcessor();

		processor.setContentId(req.getParameter(PARAM_CONTENTID));
		NodePreferences userPrefs = NodeConfigRuntimeConfiguration.getPreferences();

		processor.setSessionInfo(0, userPrefs);
		return processor;
	}
}
