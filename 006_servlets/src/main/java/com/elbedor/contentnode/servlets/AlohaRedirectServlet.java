package com.elbedor.contentnode.servlets;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.lib.etc.NodeConfigManager;
import com.elbedor.lib.etc.NodePreferences;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to redirect requests for static resources to the webapp prefix and build root timestamp
 * 
 */
public class AlohaRedirectServlet extends HttpServlet {
	private static final long serialVersionUID = -6966124179177518714L;

	/**
	 * Config Key, needed to get the prefix values
	 */
	private String configKey;

	@Override
	public void init() throws ServletException {
		configKey = NodeConfigRuntimeConfiguration.getDefault().getConfigKey();
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		NodePreferences prefs = NodeConfigManager.getConfiguration(configKey).getDefaultPreferences();
		String webappPrefix = prefs.getProperty("contentnode.global.config.portletapp_prefix");

		// check for a proxy prefix in the request
		String proxyPrefix = ObjectTransformer.getString(request.getParameter("proxyprefix"), null);

		if (!ObjectTransformer.isEmpty(proxyPrefix) && isPathPrefix(proxyPrefix)) {
			webappPrefix = proxyPrefix + webappPrefix;
		}

		String buildRootTimestamp = prefs.getProperty("contentnode.global.config.build_root_timestamp");

		StringBuffer url = new StringBuffer();
		boolean addedSchemaAndHost = false;

		// if a referer header is present and the feature redirect_check_referer is set, get the
		// schema, host and port from it
		if (prefs.isFeature(Feature.REDIRECT_CHECK_REFERER)) {
			String referer = request.getHeader("Referer");

			if (referer != null) {
				try {
					URI refererURI = new URI(referer);

					if (refererURI.getScheme() != null && refererURI.getHost() != null) {
						url.append(refererURI.getScheme()).append("://");
						url.append(refererURI.getHost());
						boolean isHttps = refererURI.getScheme().equals("https");
						int port = refererURI.getPort();
						if (port > 0) {
							// add port, if it is not default
							if (isHttps) {
								if (port != 443) {
									url.append(":").append(port);
								}
							} else {
								if (port != 80) {
									url.append(":").append(port);
								}
							}
						}
						addedSchemaAndHost = true;
					}
				} catch (URISyntaxException e) {
					// do not handle
				}
			}
		}

		// if no schema and host is added already and the feature redirect_assume_https is set, get
		// the schema and host from the Host header
		if (!addedSchemaAndHost && prefs.isFeature(Feature.REDIRECT_ASSUME_HTTPS)) {
			String host = request.getHeader("Host");

			if (!ObjectTransformer.isEmpty(host)) {
				url.append("https://").append(host);
				addedSchemaAndHost = true;
			}
		}

		// in every case, add the webapp prefix (plus the proxy prefix) and the build root timestamp + pathinfo
		url.append(webappPrefix).append(buildRootTimestamp).append(request.getPathInfo() != null ? request.getPathInfo() : "");

		response.sendRedirect(url.toString());
	}

	/**
	 * Check whether the given prefix is an absolute path on the same host (starts with a single slash)
	 * @param prefix prefix to check
	 * @return true if the prefix is a path prefix
	 */
	private static boolean isPathPrefix(String prefix) {
		return prefix.startsWith("/") && !prefix.startsWith("//") && prefix.indexOf('\\') < 0;
	}
}
