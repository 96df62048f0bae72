package com.elbedor.contentnode.servlets;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.lib.etc.NodePreferences;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.lib.log.NodeLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.tidy.Tidy;

/**
 * Servlet that runs HTML content through the JTidy engine and returns the result
 */
public class TidyServlet extends HttpServlet {

	/**
	 * logger
	 */
	public static NodeLogger logger = NodeLogger.getNodeLogger(TidyServlet.class);

	/**
	 * parameter name for node_id
	 */
	public static final String NODE_ID_PARAM = "node_id";

	/**
	 * config parameter
	 */
	public static final String CONFIG_PARAM = "contentnode.global.config.tidy_configuration";

	/**
	 * read buffer size
	 */
	public static final int READ_BUFFER = 4096;

	/**
	 * name of the default config
	 */
	public static final String DEFAULT_NAME = "default";

	/**
	 * Maps that holds the tidy configurations per node id or "default" key
	 */
	protected Map nodeConfigurations = new HashMap();

	/**
	 * Runtime configuration
	 */
	protected NodeConfigRuntimeConfiguration runtimeConfiguration;

	/**
	 * print writer delegating to logger
	 */
	protected PrintWriter loggerWriter;

	/**
	 * initialize and read the configuration
	 */
	public void init() throws ServletException {
		// create the delegating writer
		loggerWriter = new PrintWriter(new Writer() {

			public void close() throws IOException {
				// delegate to NOOP
			}

			public void flush() throws IOException {
				// delegate to NOOP
			}

			public void write(char[] buffer, int offset,
					int len) throws IOException {
				// string may contain trailing newlines, so trim it
				String message = new String(buffer, offset, len);

				message = message.trim();
				if (!(ObjectTransformer.isEmpty(message) || "\n".equals(message) || "\r\n".equals(message))) {
					logger.warn(message);
				}
			}
		});

		// get the runtime configuration
		runtimeConfiguration = NodeConfigRuntimeConfiguration.getDefault();

		// create the node configurations
		NodePreferences defaultProperties = runtimeConfiguration.getNodeConfig().getDefaultPreferences();
		Object tidyConfiguration = defaultProperties.getPropertyObject(CONFIG_PARAM);

		if (tidyConfiguration instanceof Map) {
			Map tidyConfigurationMap = (Map) tidyConfiguration;

			for (Iterator iterator = tidyConfigurationMap.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();

				if (entry.getValue() instanceof Map) {
					// create the properties for JTidy
					Map config = (Map) entry.getValue();
					Properties configProps = new Properties();

					configProps.putAll(config);

					// check whether this is the default config
					if (DEFAULT_NAME.equals(entry.getKey())) {
						if (logger.isInfoEnabled()) {
							logger.info("Found default tidy configuration");
						}
						nodeConfigurations.put(DEFAULT_NAME, configProps);
					} else {
						Integer nodeId = ObjectTransformer.getInteger(entry.getKey(), null);

						if (nodeId == null) {
							logger.warn("Ignoring tidy configuration with illegal key '" + entry.getKey() + "' (only node id's and '"
									+ DEFAULT_NAME + "' are allowed)");
						} else {
							if (logger.isInfoEnabled()) {
								logger.info("Found tidy configuration for node id '" + nodeId + "'");
							}
							nodeConfigurations.put(nodeId, configProps);
						}
					}
				}
			}
		}
	}

	/**
	 * Do a GET request (just call doPost)
	 * @param req request
	 * @param resp response
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	/**
	 * Do a POST request (read content from body, call JTidy and return result)
	 * @param req request
	 * @param resp response
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		long start = System.currentTimeMillis();

		// get the node_id
		Integer nodeId = ObjectTransformer.getInteger(req.getParameter(NODE_ID_PARAM), null);
		Properties tidyProps = null;

		if (nodeId == null) {
			if (logger.isInfoEnabled()) {
				logger.info("No valid " + NODE_ID_PARAM + " given for tidy request: using default configuration");
			}
			tidyProps = (Properties) nodeConfigurations.get(DEFAULT_NAME);
		} else {
			if (!nodeConfigurations.containsKey(nodeId)) {
				if (logger.isInfoEnabled()) {
					logger.info("No configuration found for given " + NODE_ID_PARAM + " '" + nodeId + "': using default configuration");
				}
				tidyProps = (Properties) nodeConfigurations.get(DEFAULT_NAME);
			} else {
				if (logger.isInfoEnabled()) {
					logger.info("Getting configuration setting for given " + NODE_ID_PARAM + " '" + nodeId + "'");
				}
				tidyProps = (Properties) nodeConfigurations.get(nodeId);
			}
		}

		// Read parameter from request
		char[] buffer = new char[READ_BUFFER];
		BufferedReader reader = req.getReader();
		int read = 0;
		StringBuffer uglyHTML = new StringBuffer();

		while ((read = reader.read(buffer)) > 0) {
			uglyHTML.append(buffer, 0, read);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("IN:");
			logger.debug(uglyHTML);
			logger.debug("====================================");
		}

		// Init and setup Tidy
		Tidy tidy = new Tidy();

		if (tidyProps != null) {
			tidy.setConfigurationFromProps(tidyProps);
		}

		tidy.setErrout(loggerWriter);

		// Run JTidy
		StringWriter prettyHTML = new StringWriter();

		tidy.parse(new StringReader(uglyHTML.toString()), prettyHTML);

		if (logger.isDebugEnabled()) {
			logger.debug("OUT:");
			logger.debug(prettyHTML);
			logger.debug("====================================");
		}

		// remove the boundary between a list item and a following item styled "list-style: none",
		// so that both are merged into one item
		String prettyHTMLString = prettyHTML.toString().replaceAll("</li>\\r?\\n?\\s*<li style=\"list-style: none\">", "");

		if (logger.isDebugEnabled()) {
			logger.debug("POSTOUT:");
			logger.debug(prettyHTMLString);
			logger.debug("====================================");
		}

		// Send back results
		resp.setCharacterEncoding("UTF-8");
		resp.getWriter().print(prettyHTMLString);

		long duration = System.currentTimeMillis() - start;

		if (logger.isInfoEnabled()) {
			logger.info("Tidy duration: " + duration + " ms");
		}
	}
}
