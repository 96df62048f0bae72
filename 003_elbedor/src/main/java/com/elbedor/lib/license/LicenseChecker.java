package com.elbedor.lib.license;

import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.PortalServlet;
import com.elbedor.portalnode.PortalServlet.LicenseCheckResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Licence gate of the content server: the licence is checked by the portal's licence check
 * (the licence server named by its setting must confirm the key), and it is valid for the
 * content server when it contains feature 4. The content server may use its own licence key file
 * ({@link #init(Feature, File, boolean, boolean)}), and renew the key for this machine's hardware by
 * auto-activation at the licence server.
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
	 * Logger
	 */
	private static NodeLogger logger = NodeLogger.getNodeLogger(LicenseChecker.class);

	/**
	 * Licensed product
	 */
	private static Feature product = Feature.CN;

	/**
	 * Licence key file of the content server (null: the portal's licence is used)
	 */
	private static File licenseFile;

	/**
	 * Licence key read from the licence key file (null: the portal's licence key is used)
	 */
	private static String licenseKey;

	/**
	 * True in SDK mode (the host name is left out of the hardware checksum)
	 */
	private static boolean sdkMode;

	/**
	 * Initialize the licence check with the licence key file of the product
	 * @param product licensed product
	 * @param licenseFile licence key file
	 * @param sdkMode true in SDK mode
	 * @param autoActivation true to try the auto-activation when the key is not valid for this machine
	 * @throws IOException if the licence key file cannot be read
	 */
	public static synchronized void init(Feature product, File licenseFile, boolean sdkMode, boolean autoActivation) throws IOException {
		LicenseChecker.product = product;
		LicenseChecker.licenseFile = licenseFile;
		LicenseChecker.sdkMode = sdkMode;
		licenseKey = null;
		lastResult = null;
		if (licenseFile != null && licenseFile.isFile()) {
			String key = new String(Files.readAllBytes(licenseFile.toPath()), StandardCharsets.UTF_8).trim();
			licenseKey = key.isEmpty() ? null : key;
		}
		if (autoActivation && getSerial() != null && !isValid(doLicenseCheck(true, null, null))) {
			doAutoactivation();
		}
	}

	/**
	 * Initialize the licence check with the licence key file, for the product of the given key feature
	 * @param features key features the caller uses (all belong to the product, whose licence is checked)
	 * @param product key feature of the licensed product
	 * @param licenseFile licence key file
	 * @param sdkMode true in SDK mode
	 * @param autoActivation true to try the auto-activation when the key is not valid for this machine
	 * @throws IOException if the licence key file cannot be read
	 */
	public static synchronized void init(java.util.Collection<com.elbedor.contentnode.license.GCNLicenseKeyFeature> features,
			com.elbedor.contentnode.license.GCNLicenseKeyFeature product, File licenseFile, boolean sdkMode, boolean autoActivation) throws IOException {
		init(product.getProduct(), licenseFile, sdkMode, autoActivation);
	}

	/**
	 * Ask the licence server for a licence key of the serial for this machine's hardware. A key that
	 * the licence check confirms is written to the licence key file and used from then on.
	 * @return true if the licence server gave a valid licence key
	 */
	public static synchronized boolean doAutoactivation() {
		String serial = getSerial();
		if (serial == null) {
			forceInfo("Auto-activation is not possible without a licence serial", null);
			return false;
		}
		String server = System.getProperty("com.elbedor.portalnode.licenseserver", PortalServlet.DEFAULT_LICENSESERVER);
		try {
			String url = server + "/service/activation/?sn=" + URLEncoder.encode(serial, "UTF-8") + "&version="
					+ URLEncoder.encode(VersionProvider.getVersion(product).getVersion(), "UTF-8") + "&hw="
					+ URLEncoder.encode(getHWChecksum(sdkMode, 2), "UTF-8") + "&product=" + product.name() + "&activate=1";
			forceInfo("Trying auto-activation via " + url, null);
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			if (connection.getResponseCode() != 200) {
				forceInfo("Auto-activation refused by the licence server (HTTP " + connection.getResponseCode() + ")", null);
				return false;
			}
			String key;
			try (InputStream in = connection.getInputStream()) {
				key = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			}
			LicenseCheckResult result = PortalServlet.checkLicense(true, null, null, null, key);
			if (!isValid(result)) {
				forceInfo("The licence key of the auto-activation is not valid", null);
				return false;
			}
			if (licenseFile != null) {
				Files.write(licenseFile.toPath(), key.getBytes(StandardCharsets.UTF_8));
			}
			licenseKey = key;
			lastResult = result;
			return true;
		} catch (IOException e) {
			forceInfo("Auto-activation via licence server {" + server + "} failed", e);
			return false;
		}
	}

	/**
	 * Get the hardware checksum of this machine
	 * @param sdkMode true in SDK mode (the host name is left out)
	 * @param version format version: 1 the hex checksum, 2 eight dash separated groups of four
	 *        upper case hex digits
	 * @return hardware checksum
	 */
	public static String getHWChecksum(boolean sdkMode, int version) {
		String checksum = PortalServlet.getHWChecksum(sdkMode);
		if (version < 2 || checksum.length() < 32) {
			return checksum;
		}
		StringBuilder grouped = new StringBuilder();
		for (int i = 0; i < 32; i += 4) {
			grouped.append(i > 0 ? "-" : "").append(checksum.substring(i, i + 4).toUpperCase());
		}
		return grouped.toString();
	}

	/**
	 * Get the serial of the licence key in use (the first 8 characters of the key, as for the portal's licence)
	 * @return serial or null if there is no licence key
	 */
	public static String getSerial() {
		if (licenseKey == null) {
			return PortalServlet.getLicense(null).getSerial();
		}
		return licenseKey.length() > 8 ? licenseKey.substring(0, 8) : licenseKey;
	}

	/**
	 * Log the message at info level, even when the logger is set to a higher level, and the error
	 * @param message message
	 * @param error error (may be null)
	 */
	private static void forceInfo(String message, Throwable error) {
		if (error != null) {
			logger.error(message, error);
		} else {
			logger.forceInfo(message);
		}
	}

	/**
	 * Check the licence
	 * @param forceCheck true to check again even when a result is known
	 * @param req request (may be null)
	 * @param res response (may be null)
	 * @return result of the check
	 */
	public static synchronized LicenseCheckResult doLicenseCheck(boolean forceCheck, HttpServletRequest req, HttpServletResponse res) {
		if (forceCheck || lastResult == null || !isValid(lastResult)) {
			lastResult = PortalServlet.checkLicense(forceCheck, req, res, null, licenseKey);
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
