package com.elbedor.contentnode.servlets;

import com.elbedor.portalnode.PortalServlet;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Abstract base class.
 */
public abstract class AbstractElbedorContentNodeServlet extends HttpServlet {

	/**
	 * Serial version uid 
	 */
	private static final long serialVersionUID = -5444967068847947545L;

	/**
	 * Flag whether the node has a valid license
	 */
	private boolean hasValidLicenseKey = false;

	/**
	 * Check whether the portal has a valid content repository license
	 * @return true if the portal has a valid content repository license, false if not.
	 */
	public static boolean hasValidLicense() {
		// When the portal does not check licenses, every caller counts as licensed.
		if (!PortalServlet.isLicenseCheckActive()) {
			return true;
		} else {
			PortalServlet.LicenseCheckResult licenseResult = PortalServlet.checkLicense(false, null, null, null, null);
			// Only whether feature 4 is present decides validity here; the result code is not
			// consulted.
			boolean cnFeature = licenseResult.containsFeature(4);

			if (cnFeature) {
				return true;
			}
		}
		return false;
	}

	/**
	 * checks if the content node has a legal license, in case the user wants more content nodes than the license allows, an computer-is-on-fire-message will appear instead.
	 * @param req http servlet request
	 * @param res http servlet response
	 * @param handleInvalidLicense if true, handleInvalidLicenseServerResponse is called, if false, a fire message should already have been sent
	 * @return true if the license is invalid, false when everything's ok
	 * @throws IOException
	 */
	@SuppressWarnings("deprecation")
	protected boolean checkLicenseKey(HttpServletRequest req, HttpServletResponse res, boolean handleInvalidLicense) throws IOException {
		if (!PortalServlet.isLicenseCheckActive()) {
			return false;
		}

		// A valid result is cached for the lifetime of this servlet instance, so later requests
		// skip the portal check. An invalid result is never cached and is checked again on every
		// call.
		if (hasValidLicenseKey) {
			return false;
		}

		PortalServlet.LicenseCheckResult licenseResult = PortalServlet.checkLicense(false, null, null, null, null);
		if (AbstractElbedorContentNodeServlet.hasValidLicense()) {
			hasValidLicenseKey = true;
			return false;
		} else {
			switch (licenseResult.getLicenseResult()) {
			case 0:
			case 1:
				if (handleInvalidLicense) {
					PortalServlet.handleInvalidLicenseServerResponse(req, res);
				}
				PortalServlet.handleInvalidLicenseForServerMode();
				break;

			default:
				// With a null request or response, no response is written, but the method still
				// reports the license as invalid.
				if (req != null && res != null) {
					PortalServlet.handleInsufficientPortalLicense(req, res);
				}
				break;
			}

			return true;
		}
	}	
}
