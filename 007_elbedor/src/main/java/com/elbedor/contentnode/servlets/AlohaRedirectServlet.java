package com.elbedor.contentnode.servlets;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.lib.etc.NodePreferences;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet used to redirect requests for aloha elements
 * to the current aloha directory (the directory includes the build root timestamp)
 */
public class AlohaRedirectServlet extends HttpServlet {

	/**
	 * serial version UID
	 */
	private static final long serialVersionUID = -6966124179177518714L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		NodePreferences prefs = NodeConfigRuntimeConfiguration.getDefault().getNodeConfig().getDefaultPreferences();
		String webappPrefix = prefs.getProperty("contentnode.global.config.portletapp_prefix");
		String proxyPrefix = ObjectTransformer.getString(request.getParameter("proxyprefix"), null);
		if (!ObjectTransformer.isEmpty(proxyPrefix) && proxyPrefix.startsWith("/") && !proxyPrefix.startsWith("//") && !proxyPrefix.startsWith("/\\")) {
			webappPrefix = proxyPrefix + webappPrefix;
		}

		String buildRootTimestamp = prefs.getProperty("contentnode.global.config.build_root_timestamp");
		StringBuffer url = new StringBuffer();
		boolean addedSchemaAndHost = false;

		if (prefs.isFeature(Feature.REDIRECT_CHECK_REFERER)) {
			// take schema, host and port from the Referer header
			String referer = request.getHeader("Referer");

			if (referer != null) {
				try {
					URI refererURI = new URI(referer);

					if (refererURI.getScheme() != null && refererURI.getHost() != null) {
						// yes, we have all data to build the header

						// add the schema
						url.append(refererURI.getScheme()).append("://");

						// add the host
						url.append(refererURI.getHost());

						// add the port, if it is no "default" port
						boolean isHttps = refererURI.getScheme().equals("https");
						int port = refererURI.getPort();

						if (port > 0) {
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

						// with the above added url we now can redirect to an absolute path
						addedSchemaAndHost = true;
					}
				} catch (URISyntaxException e) {
					// ignore and use the webappPrefix as fallback
				}
			}
		}

		if (!addedSchemaAndHost && prefs.isFeature(Feature.REDIRECT_ASSUME_HTTPS)) {
			// get the URL from our request
			String host = request.getHeader("Host");

			if (!ObjectTransformer.isEmpty(host)) {
				url.append("https://").append(host);
				addedSchemaAndHost = true;
			}
		}

		url.append(webappPrefix).append(buildRootTimestamp).append(ObjectTransformer.getString(request.getPathInfo(), ""));

		response.sendRedirect(url.toString());
	}
}
