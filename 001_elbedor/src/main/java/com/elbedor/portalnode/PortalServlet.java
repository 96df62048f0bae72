package com.elbedor.portalnode;

import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.portal.PortalConfiguration;
import com.elbedor.portalnode.portal.PortalWrapper;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet of the portal web application. It initializes the {@link PortalWrapper} from the
 * portal configuration "default" and hands every request to
 * {@link PortalWrapper#doLifeCycle(HttpServletRequest, HttpServletResponse, ServletContext, OutputStream, StringBuffer)}.
 * It also holds the licence data of the portal: the licence key is read from the file
 * <code>license.key</code> in the configuration path and verified by the licence server
 * (system property <code>com.elbedor.portalnode.licenseserver</code>).
 */
public class PortalServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Name of the request attribute holding the unique number of the request
	 */
	public static final String REQUESTCOUNTATTRIBUTE = "com.elbedor.portalnode.requestcount";

	/**
	 * licence check result: no licence found
	 */
	public static final int LICENSE_MISSING = 0;

	/**
	 * licence check result: licence invalid or licence server did not confirm it
	 */
	public static final int LICENSE_INVALID = 1;

	/**
	 * licence check result: licence valid
	 */
	public static final int LICENSE_VALID = 2;

	/**
	 * Default address of the licence server (on this machine)
	 */
	public static final String DEFAULT_LICENSESERVER = "http://localhost:8181/licenseserver";

	private static final AtomicLong requestCounter = new AtomicLong();

	private static String productName = "PN";

	private static License license = new License(null, null);

	private static NodeLogger logger = NodeLogger.getNodeLogger(PortalServlet.class);

	/**
	 * The licence loaded by the portal
	 */
	public static class License {
		private String key;

		private String serial;

		/**
		 * Create an instance
		 * @param key licence key (null if none loaded)
		 * @param serial serial of the licence
		 */
		public License(String key, String serial) {
			this.key = key;
			this.serial = serial;
		}

		/**
		 * @return the licence key or null if no licence was loaded
		 */
		public Object getLicense() {
			return key;
		}

		/**
		 * @return serial of the licence
		 */
		public String getSerial() {
			return serial;
		}
	}

	/**
	 * Result of a licence check
	 */
	public static class LicenseCheckResult {
		private int licenseResult;

		private Set<Integer> features;

		/**
		 * Create an instance
		 * @param licenseResult result code
		 * @param features licensed features
		 */
		public LicenseCheckResult(int licenseResult, Set<Integer> features) {
			this.licenseResult = licenseResult;
			this.features = features;
		}

		/**
		 * @param feature feature number
		 * @return true when the licence contains the feature
		 */
		public boolean containsFeature(int feature) {
			return licenseResult == LICENSE_VALID && features.contains(feature);
		}

		/**
		 * @return result code ({@link PortalServlet#LICENSE_MISSING}, {@link PortalServlet#LICENSE_INVALID},
		 *         {@link PortalServlet#LICENSE_VALID})
		 */
		public int getLicenseResult() {
			return licenseResult;
		}
	}

	/**
	 * Initialize the portal
	 * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		ServletContext context = config.getServletContext();
		String product = context.getInitParameter("product");
		if (product != null) {
			productName = product;
		}
		if (context.getAttribute("ServletContextClassLoader") == null) {
			context.setAttribute("ServletContextClassLoader", Thread.currentThread().getContextClassLoader());
		}
		try {
			PortalConfiguration configuration = PortalConfiguration.getConfig("default", context);
			license = loadLicense();
			PortalWrapper.initializeInstance(configuration, context);
		} catch (Exception e) {
			logger.fatal("Error while initializing the portal", e);
			throw new ServletException("Error while initializing the portal", e);
		}
	}

	/**
	 * Serve a request through the portal
	 * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void service(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		request.setAttribute(REQUESTCOUNTATTRIBUTE, Long.valueOf(requestCounter.incrementAndGet()));
		if (request.getCharacterEncoding() == null) {
			request.setCharacterEncoding("UTF-8");
		}
		response.setCharacterEncoding("UTF-8");
		PortalWrapper wrapper = PortalWrapper.getInstance();
		if (wrapper == null) {
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "portal not initialized");
			return;
		}
		// the binary stream is only opened when a module writes to it
		OutputStream binaryOut = new OutputStream() {
			private OutputStream out;

			private OutputStream out() throws IOException {
				if (out == null) {
					out = response.getOutputStream();
				}
				return out;
			}

			public void write(int b) throws IOException {
				out().write(b);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				out().write(b, off, len);
			}

			public void flush() throws IOException {
				out().flush();
			}
		};
		StringBuffer textOut = new StringBuffer();
		int ret;
		try {
			ret = wrapper.doLifeCycle(request, response, getServletContext(), binaryOut, textOut);
		} catch (Exception e) {
			logger.error("Error while processing request " + request.getRequestURI(), e);
			throw new ServletException(e);
		}
		if (ret == 2 && !response.isCommitted()) {
			if (response.getContentType() == null) {
				response.setContentType("text/html; charset=UTF-8");
			}
			Writer writer = response.getWriter();
			writer.write(textOut.toString());
			writer.flush();
		} else if (ret == 1) {
			binaryOut.flush();
		}
	}

	/**
	 * Shut down the portal
	 * @see javax.servlet.GenericServlet#destroy()
	 */
	public void destroy() {
		PortalWrapper wrapper = PortalWrapper.getInstance();
		if (wrapper != null) {
			wrapper.destroy();
		}
		super.destroy();
	}

	/**
	 * @return name of the product (context init parameter "product", default "PN")
	 */
	public static String getProductName() {
		return productName;
	}

	/**
	 * Get the licence loaded by the portal
	 * @param context servlet context
	 * @return licence (its key is null when no licence was loaded)
	 */
	public static License getLicense(ServletContext context) {
		return license;
	}

	/**
	 * @return true: the licence check is always active
	 */
	public static boolean isLicenseCheckActive() {
		return true;
	}

	/**
	 * Compute the hardware checksum of this machine (SHA-256 over host name and hardware addresses)
	 * @param sdkMode true in SDK mode (the host name is left out)
	 * @return hex checksum
	 */
	public static String getHWChecksum(boolean sdkMode) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			if (!sdkMode) {
				digest.update(InetAddress.getLocalHost().getHostName().getBytes(StandardCharsets.UTF_8));
			}
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.getHardwareAddress();
				if (mac != null) {
					digest.update(mac);
				}
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			logger.error("Error while computing the hardware checksum", e);
			return "";
		}
	}

	/**
	 * Check the licence: a licence key must be present and confirmed by the licence server,
	 * which answers with a first line "valid" followed by the comma separated feature numbers.
	 * @param forceCheck unused (the check is done on every call)
	 * @param request request (may be null)
	 * @param response response (may be null)
	 * @param context servlet context (may be null)
	 * @param licenseKey licence key to check (null for the loaded licence)
	 * @return result of the check
	 */
	public static LicenseCheckResult checkLicense(boolean forceCheck, HttpServletRequest request, HttpServletResponse response, ServletContext context,
			String licenseKey) {
		String key = licenseKey != null ? licenseKey : (String) license.getLicense();
		Set<Integer> features = new HashSet<Integer>();
		if (key == null) {
			return new LicenseCheckResult(LICENSE_MISSING, features);
		}
		String server = System.getProperty("com.elbedor.portalnode.licenseserver", DEFAULT_LICENSESERVER);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(server + "?k=" + URLEncoder.encode(key, "UTF-8") + "&h="
					+ URLEncoder.encode(getHWChecksum(false), "UTF-8")).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			if (connection.getResponseCode() != 200) {
				return new LicenseCheckResult(LICENSE_INVALID, features);
			}
			try (InputStream in = connection.getInputStream()) {
				String[] lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n");
				if (!"valid".equals(lines[0].trim())) {
					return new LicenseCheckResult(LICENSE_INVALID, features);
				}
				if (lines.length > 1) {
					for (String feature : lines[1].split(",")) {
						features.add(Integer.valueOf(feature.trim()));
					}
				}
				return new LicenseCheckResult(LICENSE_VALID, features);
			}
		} catch (Exception e) {
			logger.error("Licence server {" + server + "} could not verify the licence", e);
			return new LicenseCheckResult(LICENSE_INVALID, features);
		}
	}

	/**
	 * Answer the request with the invalid licence message (HTTP 403)
	 * @param request request
	 * @param response response
	 * @throws IOException
	 */
	public static void handleInvalidLicenseServerResponse(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (response != null && !response.isCommitted()) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			response.setContentType("text/html; charset=UTF-8");
			response.getWriter().write("<html><body><h1>No valid licence</h1><p>The licence of this server is missing or invalid.</p></body></html>");
		}
	}

	/**
	 * Log that the server runs without valid licence
	 */
	public static void handleInvalidLicenseForServerMode() {
		logger.error("No valid licence: the content repository features are not available.");
	}

	/**
	 * Answer the request with the insufficient licence message (HTTP 403)
	 * @param request request
	 * @param response response
	 * @throws IOException
	 */
	public static void handleInsufficientPortalLicense(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (!response.isCommitted()) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			response.setContentType("text/html; charset=UTF-8");
			response.getWriter().write("<html><body><h1>Insufficient licence</h1><p>The licence does not contain the requested feature.</p></body></html>");
		}
	}

	/**
	 * Load the licence key from the file license.key in the configuration path
	 * @return licence (key null if there is no such file)
	 */
	private static License loadLicense() {
		File keyFile = new File(PortalConfiguration.getConfigurationPath() + "license.key");
		if (keyFile.isFile()) {
			try {
				String key = new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.UTF_8).trim();
				String serial = key.length() > 8 ? key.substring(0, 8) : key;
				return new License(key, serial);
			} catch (IOException e) {
				logger.error("Error while reading licence key from " + keyFile, e);
			}
		}
		return new License(null, null);
	}
}
