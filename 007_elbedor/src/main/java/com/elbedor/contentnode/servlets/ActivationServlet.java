package com.elbedor.contentnode.servlets;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.lib.license.LicenseChecker;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that checks the license and, if it is valid, redirects to the
 * configured stag prefix. Invalid licenses are handled by the license checker.
 * In order to setup the activation servlet a snippet like
 *
 * <pre>
 * &lt;servlet&gt;
 *      &lt;servlet-name&gt;ActivationServlet&lt;/servlet-name&gt;
 *      &lt;servlet-class&gt;com.elbedor.contentnode.servlets.ActivationServlet&lt;/servlet-class&gt;
 *      &lt;load-on-startup&gt;1&lt;/load-on-startup&gt;
 * &lt;/servlet&gt;
 *
 * &lt;servlet-mapping&gt;
 *      &lt;servlet-name&gt;ActivationServlet&lt;/servlet-name&gt;
 *      &lt;url-pattern&gt;/ActivationServlet&lt;/url-pattern&gt;
 * &lt;/servlet-mapping&gt;
 * </pre>
 *
 * has to be add to the deployment descriptor (web.xml).
 */
public class ActivationServlet extends HttpServlet {

	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = 5151338478194871077L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		LicenseChecker.doLicenseCheck(false, req, resp);
		LicenseChecker.getLicenseCheckResult();
		if (!LicenseChecker.isValidLicense()) {
			LicenseChecker.handleInvalidLicense(req, resp);
			return;
		}
		try {
			UdateChecker.ensureGlobalPrefix();
		} catch (SQLException | NodeException e) {
			throw new ServletException(e);
		}
		String stagPrefix = NodeConfigRuntimeConfiguration.getDefault().getNodeConfig().getDefaultPreferences()
			.getProperty("contentnode.global.config.stag_prefix");

		resp.sendRedirect("http://" + req.getHeader("Host") + stagPrefix);
	}
}
