/*
 * Servlet that prepares the content node runtime at startup, dispatches requests to a content
 * processor, and releases publish, cluster and configuration resources on shutdown. init resolves
 * the configuration key, preloads validators and JAXB contexts, registers the renderer and
 * resolver context, and runs the one-time page version job if the nodesetup table asks for it.
 * doGet (also used for POST) checks access and license, builds a fresh ContentProcessor through
 * getContentProcessor, feeds it the content id or the request parameters, and writes the rendered
 * result through the response builder. destroy stops a running publish process before closing the
 * node configuration inside a transaction.
 */
package com.elbedor.contentnode.servlets;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.lib.resolving.ResolverContextHandler;
import com.elbedor.contentnode.cluster.ClusterSupport;
import com.elbedor.contentnode.etc.ContentNodeHelper;
import com.elbedor.contentnode.factory.ContentNodeFactory;
import com.elbedor.contentnode.job.FixPageVersionsJob;
import com.elbedor.contentnode.parser.ContentRenderer;
import com.elbedor.contentnode.publish.PublishController;
import com.elbedor.contentnode.publish.PublishHandlerStore;
import com.elbedor.contentnode.resolving.NodeObjectResolverContext;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.contentnode.servlet.ContentNodeProcessor;
import com.elbedor.contentnode.servlet.ContentProcessor;
import com.elbedor.contentnode.servlet.ResponseBuilder;
import com.elbedor.contentnode.servlet.SimpleResponseBuilder;
import com.elbedor.contentnode.validation.ValidatorFactory;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.lib.etc.NodeConfig;
import com.elbedor.lib.etc.NodeConfigManager;
import com.elbedor.lib.etc.NodePreferences;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.jaxb.JAXBHelper;
import com.elbedor.lib.license.LicenseChecker;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.lib.log.RuntimeProfiler;
import com.elbedor.lib.render.RenderResult;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBException;

public class JavaParserInvoker extends AbstractElbedorContentNodeServlet {
	private static final long serialVersionUID = 6724050618732020769L;

	private final NodeLogger logger = NodeLogger.getNodeLogger(JavaParserInvoker.class);
	private static final String ATTR_CONTENTPROCESSOR = "ContentProcessor";
	/**
	 * Created in init; doGet stops at once when verifyAccess returns false.
	 */
	private AccessControl accessControl;
	private static final String PARAM_CONTENTID = "contentid";
	/**
	 * Writes source, return code, parameters and messages to the response writer, both for the
	 * plain "OK" answer and for rendered results.
	 */
	private ResponseBuilder responseBuilder;
	/**
	 * Configuration key taken in init; every configuration lookup, factory, renderer registration
	 * and processor here uses this same key.
	 */
	private String configURL;

	/**
	 * @throws ServletException
	 */
	@Override
	public void init() throws ServletException {
		// The parent servlet is initialized before any runtime setup depends on it.
		super.init();
		accessControl = new AccessControl("javaparserinvoker");
		responseBuilder = new SimpleResponseBuilder();
		configURL = NodeConfigRuntimeConfiguration.getDefault().getConfigKey();
		logger.info("Initializing JavaParserInvoker with configURL {" + configURL + "}");

		// preload validator classes
		ValidatorFactory.preload();

		// preload JAXB contexts
		try {
			JAXBHelper.init(null);
		} catch (JAXBException e) {
			// A JAXB failure is only logged, so startup continues without stopping the servlet.
			logger.fatal("Error while initializing the JAXBHelper", e);
		}
		// register the renderer for this configuration
		ContentRenderer.registerRenderer(configURL);
		// Setup the content processor at servlet startup time
		new ContentNodeProcessor(configURL);
		UdateChecker.check();
		// start the cluster support, when the cluster feature is on
		try {
			ClusterSupport.init();
		} catch (NodeException e) {
			// Cluster support errors are logged and startup carries on.
			logger.error("Error while starting the cluster support", e);
		}
		// use the default language (id 1)
		ContentNodeHelper.setLanguageId(1);

		// Declared outside the try so the finally block can commit; the catch sets it to null
		// after a rollback so the finally skips the commit.
		Transaction t = null;

		try {
			t = ContentNodeFactory.getInstance(configURL).startTransaction(true);
			boolean startFixPageVersions = false;
			PreparedStatement pst = null;
			ResultSet res = null;

			try {
				// query for fixpageversions (if it is present, it will be returned)
				pst = t.prepareStatement("SELECT name FROM nodesetup WHERE name IN (?)");
				pst.setString(1, "fixpageversions");
				res = pst.executeQuery();

				while (res.next()) {
					if ("fixpageversions".equals(res.getString("name"))) {
						startFixPageVersions = true;
					}
				}
			} catch (SQLException e) {
				// Turning the SQL error into a NodeException sends it to the outer catch, which
				// logs it and rolls back.
				throw new NodeException("Error while getting background job information");
			} finally {
				t.closeResultSet(res);
				t.closeStatement(pst);
			}

			// now start the background jobs
			if (startFixPageVersions) {
				FixPageVersionsJob job = new FixPageVersionsJob();

				// The nodesetup row is deleted only after execute returns; if execute throws, the
				// row stays and the job is found again on the next startup.
				job.execute(0);
				// delete the entry for this background job from the nodesetup table
				DBUtils.executeUpdate("DELETE FROM nodesetup WHERE name = ?", new Object[] { "fixpageversions" });
			}
		} catch (NodeException e) {
			logger.error("Error while starting background jobs upon startup", e);
			// rollback the transaction so it will not be committed by the finally block at the end
			if (t != null) {
				try {
					// A failed rollback is ignored, and t is cleared either way so no commit
					// follows.
					t.rollback();
					t = null;
				} catch (TransactionException e1) {
				}
			}
		} finally {
			if (t != null) {
				try {
					// Reached on the success path only, committing the job's work and the
					// nodesetup deletion together.
					t.commit();
				} catch (TransactionException e) {
					logger.error("Error while committing transaction for background jobs upon startup", e);
				}
			}
		}

		// Registered last, after the background jobs have finished.
		ResolverContextHandler.registerContext("contentnode-resolver", new NodeObjectResolverContext());
	}

	@Override
	public void destroy() {
		super.destroy();
		// Publishing is stopped before the publish handlers are destroyed, so no running publish
		// is left using a destroyed handler.
		logger.info("Servlet got destroy call. Tomcat shutting down ? - Verifying no publish run is started.");
		/*
		 * Stop the publish process if it is currently running.
		 */
		if (PublishController.isRunning()) {
			logger.info("Publish process is currently running. stopping it.");
			PublishController.stopPublish(true);
		}
		logger.info("Destroying all publish handler instances");
		PublishHandlerStore.destroyAllPublishHandlers();
		logger.info("Destroyed all publish handler instances");

		ClusterSupport.stop();
		logger.info("Shutting down Persistent Scheduler.");
		NodeConfig nodeConfig = NodeConfigManager.getConfiguration(configURL);
		ContentNodeFactory factory = ContentNodeFactory.getInstance(configURL);

		try {
			// The node configuration is closed between opening and committing a transaction; any
			// NodeException is logged and shutdown goes on.
			Transaction t = factory.startTransaction(true);
			nodeConfig.close();
			t.commit();
		} catch (NodeException e) {
			logger.error("Error while closing resources", e);
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// POST is handled exactly like GET.
		doGet(req, res);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// Start time for the duration logged in the finally block.
		long start = System.currentTimeMillis();
		String action = null;

		try {
			// Paired with the endMark in the finally block, so the mark is closed on every return,
			// including the early ones.
			RuntimeProfiler.beginMark("Elbedor");

			if (!accessControl.verifyAccess(req, res)) {
				return;
			}
			action = req.getParameter("action");

			// A missing or empty action only creates the session and answers "OK" with empty
			// source, without the license check or a processor.
			if (ObjectTransformer.isEmpty(action)) {
				// by calling this method the session will be initiated.
				req.getSession();

				res.setCharacterEncoding("UTF-8");
				responseBuilder.render(res.getWriter(), "", "OK", null, null);
				return;
			}
			if (logger.isInfoEnabled()) {
				logger.info("Processing request with action '" + action + "' for session '" + req.getSession().getId() + "'");
			}

			// check for valid license
			// but allow the licenseCheck action
			if (!"licenseCheck".equals(action) && !LicenseChecker.isValidLicense()) {
				// invalid license, let the license checker write the response
				LicenseChecker.handleInvalidLicenseServerResponse(req, res);
				// The license checker has already written the response, so nothing else is written
				// here.
				return;
			}

			// A new processor is built for each request, so no processor state carries over
			// between requests.
			ContentProcessor processor = getContentProcessor(req);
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

			synchronized (processor) {
				String cnId = req.getParameter(PARAM_CONTENTID);

				// A contentid parameter takes precedence; the request parameters are passed to
				// processParams only when it is absent.
				if (cnId != null) {
					processor.setContentId(cnId);
				} else {
					RuntimeProfiler.beginMark("Elbedor/Invoker.do/processParams");
					try {
						processor.processParams(req.getParameterMap());
					} finally {
						RuntimeProfiler.endMark("Elbedor/Invoker.do/processParams");
					}
				}
				RuntimeProfiler.beginMark("Elbedor/Invoker.do/render");
				try {
					String source = processor.render(result);

					// The encoding is set before getWriter so that the writer encodes in UTF-8.
					res.setCharacterEncoding("UTF-8");
					responseBuilder.render(res.getWriter(), source, result.getReturnCode(), result.getParameters(), result.getMessages());
				} catch (NodeException e) {
					logger.fatal("Error while rendering result for {" + cnId + "}", e);
					// Rendering errors only set status 500 and log; no body is written by this
					// code.
					res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				} catch (Throwable e) {
					logger.fatal("Fatal error while rendering result for {" + cnId + "}", e);
					res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

				} finally {
					RuntimeProfiler.endMark("Elbedor/Invoker.do/render");
				}
			}
		} finally {
			// Requests without an action are not logged, so the plain "OK" path leaves no timing
			// entry.
			if (logger.isInfoEnabled() && !StringUtils.isEmpty(action)) {
				logger.info("Processed request with action '" + action + "' in " + (System.currentTimeMillis() - start) + "ms");
			}
			RuntimeProfiler.endMark("Elbedor");
		}
	}

	/**
	 * Builds a new ContentNodeProcessor for the configured key, with the request's contentid (null
	 * when absent) and session info 0 with the default preferences; subclasses may override it.
	 */
	protected ContentProcessor getContentProcessor(HttpServletRequest req) {
		ContentProcessor processor = new ContentNodeProcessor(configURL);

		processor.setContentId(req.getParameter("contentid"));

		NodePreferences userPrefs = NodeConfigManager.getConfiguration(configURL).getDefaultPreferences();

		processor.setSessionInfo(0, userPrefs);
		return processor;
	}
}
