package com.elbedor.lib.license;

import com.elbedor.portalnode.PortalServlet;
import com.elbedor.portalnode.PortalServlet.LicenseCheckResult;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Licence gate of the content server: the licence is checked by the portal's licence check
 * (the licence server named by its setting must confirm the key), and it is valid for the
 * content server when it contains feature 4.
 */
public class LicenseChecker {

	/**
	 * Licence feature of the content server
	 */
	public final static int CONTENTNODE_FEATURE = 4;

	/**
	 * Result of the last check
	 */
	private static LicenseCheckResult lastResult;

	/**
	 * Check the licence
	 * @param forceCheck true to check again even when a result is known
	 * @param req request (may be null)
	 * @param res response (may be null)
	 * @return result of the check
	 */
	public static synchronized LicenseCheckResult doLicenseCheck(boolean forceCheck, HttpServletRequest req, HttpServletResponse res) {
		if (forceCheck || lastResult == null || !isValid(lastResult)) {
			lastResult = PortalServlet.checkLicense(forceCheck, req, res, null, null);
		}
		return lastResult;
	}

	/**
	 * Get the result of the last check, checking now if there was none
	 * @return result
	 */
	public static synchronized LicenseCheckResult getLicenseCheckResult() {
		return lastResult != null ? lastResult : doLicenseCheck(false, null, null);
	}

	/**
	 * Check whether the licence is valid for the content server
	 * @return true if valid
	 */
	public static boolean isValidLicense() {
		return isValid(doLicenseCheck(false, null, null));
	}

	/**
	 * Check whether the result is a valid licence for the content server
	 * @param result result
	 * @return true if valid
	 */
	private static boolean isValid(LicenseCheckResult result) {
		return result.containsFeature(CONTENTNODE_FEATURE);
	}

	/**
	 * Answer a request that needs a licence when the licence is missing or insufficient
	 * @param req request
	 * @param res response
	 * @throws IOException
	 */
	public static void handleInvalidLicense(HttpServletRequest req, HttpServletResponse res) throws IOException {
		if (getLicenseCheckResult().getLicenseResult() == PortalServlet.LICENSE_VALID) {
			PortalServlet.handleInsufficientPortalLicense(req, res);
		} else {
			PortalServlet.handleInvalidLicenseServerResponse(req, res);
		}
	}

	/**
	 * Answer a server request (e.g. of the invoker) when the licence is not valid
	 * @param req request
	 * @param res response
	 * @throws IOException
	 */
	public static void handleInvalidLicenseServerResponse(HttpServletRequest req, HttpServletResponse res) throws IOException {
		PortalServlet.handleInvalidLicenseServerResponse(req, res);
		PortalServlet.handleInvalidLicenseForServerMode();
	}
}
