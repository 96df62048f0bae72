package com.elbedor.contentnode.security;

import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.lib.log.NodeLogger;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Access control of a servlet, configured by the properties accesscontrol.&lt;key&gt;.allowedfrom
 * (comma separated client addresses or address prefixes such as "10.0."; empty allows every
 * client) and accesscontrol.&lt;key&gt;.secured (true allows only secure requests).
 */
public class AccessControl {

	/**
	 * Logger
	 */
	private static NodeLogger logger = NodeLogger.getNodeLogger(AccessControl.class);

	/**
	 * Allowed client addresses or prefixes, empty for all
	 */
	private String[] allowedFrom;

	/**
	 * Whether only secure requests are allowed
	 */
	private boolean secured;

	/**
	 * Create the access control for a servlet, configured in the runtime configuration
	 * @param servletConfigKey key of the servlet
	 */
	public AccessControl(String servletConfigKey) {
		this(servletConfigKey, NodeConfigRuntimeConfiguration.getConfigurationProperties());
	}

	/**
	 * Create the access control for a servlet, configured in the given properties
	 * @param servletConfigKey key of the servlet
	 * @param properties configuration properties
	 */
	public AccessControl(String servletConfigKey, Properties properties) {
		String allowed = properties.getProperty("accesscontrol." + servletConfigKey + ".allowedfrom", "").trim();

		allowedFrom = allowed.length() == 0 ? new String[0] : allowed.split("\\s*,\\s*");
		secured = Boolean.parseBoolean(properties.getProperty("accesscontrol." + servletConfigKey + ".secured", "false").trim());
	}

	/**
	 * Verify the access of the request; a denied request is answered with 403
	 * @param req request
	 * @param res response
	 * @return true if the access is allowed
	 */
	public boolean verifyAccess(HttpServletRequest req, HttpServletResponse res) {
		String denied = null;

		if (secured && !req.isSecure()) {
			denied = "Access is allowed over secure connections only";
		} else if (allowedFrom.length > 0) {
			denied = "Access denied for client " + req.getRemoteAddr();
			for (String allowed : allowedFrom) {
				if (req.getRemoteAddr() != null && req.getRemoteAddr().startsWith(allowed)) {
					denied = null;
				}
			}
		}
		if (denied == null) {
			return true;
		}
		logger.warn(denied + " (" + req.getRequestURI() + ")");
		try {
			res.sendError(HttpServletResponse.SC_FORBIDDEN, denied);
		} catch (IOException e) {
			logger.error("Error while denying access", e);
		}
		return false;
	}
}
