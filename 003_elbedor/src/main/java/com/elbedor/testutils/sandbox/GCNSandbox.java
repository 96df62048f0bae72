package com.elbedor.testutils.sandbox;

import com.elbedor.sandboxmanager.api.model.SandboxException;
import com.elbedor.testutils.infrastructure.TestEnvironment;
import com.elbedor.testutils.ssh.ScpTransfer;
import com.jcraft.jsch.JSchException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A test sandbox: a host with an installation of the content server, reserved from the sandbox
 * manager (a REST service, base URL in the system property sandboxmanager.url). The manager sets
 * up the installation, runs the changelog and takes and restores snapshots of database and
 * filesystem; files are copied to the host over ssh (user root, password in the system property
 * sandbox.password).
 */
public class GCNSandbox {

	/**
	 * Default reservation time in seconds
	 */
	public final static int DEFAULT_RESERVATION_TIME = 3600;

	/**
	 * Remote directory of the installation
	 */
	public final static String NODE_DIR = "/Node";

	/**
	 * Hostname of the reserved sandbox (null if not reserved)
	 */
	protected String hostname;

	/**
	 * Hash (id) of the reservation at the sandbox manager
	 */
	protected String hash;

	/**
	 * Get the base URL of the sandbox manager
	 * @return base URL (without trailing slash)
	 * @throws SandboxException if none is configured
	 */
	protected static String getManagerUrl() throws SandboxException {
		String url = System.getProperty("sandboxmanager.url");
		if (url == null || url.trim().isEmpty()) {
			throw new SandboxException("No sandbox manager configured (system property sandboxmanager.url)");
		}
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	/**
	 * Reserve a sandbox for the default time
	 * @throws SandboxException
	 */
	public void reserve() throws SandboxException {
		reserve(DEFAULT_RESERVATION_TIME);
	}

	/**
	 * Reserve a sandbox
	 * @param seconds reservation time in seconds
	 * @throws SandboxException
	 */
	public void reserve(int seconds) throws SandboxException {
		if (hash != null) {
			throw new SandboxException("Sandbox " + this + " is already reserved");
		}
		PostMethod post = new PostMethod(getManagerUrl() + "/sandboxes");
		post.addParameter("time", Integer.toString(seconds));
		post.addParameter("version", TestEnvironment.getVersion());
		try {
			JSONObject reservation = new JSONObject(call(post));
			hostname = reservation.getString("hostname");
			hash = reservation.getString("hash");
		} catch (JSONException e) {
			throw new SandboxException("Invalid answer of the sandbox manager to the reservation", e);
		}
	}

	/**
	 * Free the reserved sandbox
	 * @throws SandboxException
	 */
	public void free() throws SandboxException {
		checkReserved();
		call(new DeleteMethod(getSandboxUrl()));
		hostname = null;
		hash = null;
	}

	/**
	 * Set up the installation with a bare database (schema and basic data only)
	 * @return database settings (url, username, password)
	 * @throws SandboxException
	 */
	public Properties setupGCNBare() throws SandboxException {
		return setup("bare", null);
	}

	/**
	 * Set up the installation with the test database
	 * @return database settings (url, username, password)
	 * @throws SandboxException
	 */
	public Properties setupGCNDB() throws SandboxException {
		return setup("db", null);
	}

	/**
	 * Set up the installation through the automatic update of the current version
	 * @param withDemo true to install the demo data
	 * @param withPortal true to install the portal
	 * @return database settings (url, username, password)
	 * @throws SandboxException
	 */
	public Properties setupGCNUsingAutoupdate(boolean withDemo, boolean withPortal) throws SandboxException {
		return setupGCNUsingAutoupdate(withDemo, withPortal, TestEnvironment.getVersion());
	}

	/**
	 * Set up the installation through the automatic update of the given version
	 * @param withDemo true to install the demo data
	 * @param withPortal true to install the portal
	 * @param version version to install
	 * @return database settings (url, username, password)
	 * @throws SandboxException
	 */
	public Properties setupGCNUsingAutoupdate(boolean withDemo, boolean withPortal, String version) throws SandboxException {
		PostMethod post = new PostMethod(getSandboxUrl() + "/setup/autoupdate");
		post.addParameter("demo", Boolean.toString(withDemo));
		post.addParameter("portal", Boolean.toString(withPortal));
		post.addParameter("version", version);
		return parseProperties(call(post));
	}

	/**
	 * Copy the local changelog (the content server's files) to the sandbox
	 * @throws SandboxException
	 */
	public void transferLocalGCNChangelog() throws SandboxException {
		copyToSandbox(TestEnvironment.getNodePHPBaseDir(), NODE_DIR + "/.node");
	}

	/**
	 * Execute the changelog on the sandbox
	 * @throws SandboxException
	 */
	public void executeGCNChangelog() throws SandboxException {
		call(new PostMethod(getSandboxUrl() + "/changelog"));
	}

	/**
	 * Copy the stored file binaries to the sandbox
	 * @param dbFilesDir local directory of the binaries
	 * @throws SandboxException
	 */
	public void transferDBFiles(File dbFilesDir) throws SandboxException {
		File[] files = dbFilesDir.listFiles();
		if (files == null) {
			throw new SandboxException(dbFilesDir + " is no directory");
		}
		for (File file : files) {
			copyToSandbox(file, NODE_DIR + "/node/content/dbfiles");
		}
	}

	/**
	 * Create a snapshot of database, filesystem and configuration
	 * @throws SandboxException
	 */
	public void createGCNSnapshot() throws SandboxException {
		createGCNSnapshot(true, true, true);
	}

	/**
	 * Create a snapshot of the database only
	 * @throws SandboxException
	 */
	public void createGCNSnapshotForDBOnlyTest() throws SandboxException {
		createGCNSnapshot(true, false, false);
	}

	/**
	 * Create a snapshot
	 * @param database true to include the database
	 * @param configuration true to include the configuration
	 * @param filesystem true to include the filesystem
	 * @throws SandboxException
	 */
	public void createGCNSnapshot(boolean database, boolean configuration, boolean filesystem) throws SandboxException {
		snapshot("create", database, configuration, filesystem);
	}

	/**
	 * Restore the last snapshot completely
	 * @throws SandboxException
	 */
	public void restoreGCNSnapshot() throws SandboxException {
		restoreGCNSnapshot(true, true, true);
	}

	/**
	 * Restore the last snapshot
	 * @param database true to restore the database
	 * @param configuration true to restore the configuration
	 * @param filesystem true to restore the filesystem
	 * @throws SandboxException
	 */
	public void restoreGCNSnapshot(boolean database, boolean configuration, boolean filesystem) throws SandboxException {
		snapshot("restore", database, configuration, filesystem);
	}

	/**
	 * Get the hostname of the reserved sandbox
	 * @return hostname (null if not reserved)
	 */
	public String getHostname() {
		return hostname;
	}

	/**
	 * Get the hash of the reservation
	 * @return hash (null if not reserved)
	 */
	public String getHash() {
		return hash;
	}

	@Override
	public String toString() {
		return hash == null ? "sandbox (not reserved)" : "sandbox " + hash + "@" + hostname;
	}

	/**
	 * Let the manager set up the installation
	 * @param type setup type
	 * @param ident identifier of the data set (may be null)
	 * @return database settings
	 * @throws SandboxException
	 */
	protected Properties setup(String type, String ident) throws SandboxException {
		PostMethod post = new PostMethod(getSandboxUrl() + "/setup/" + type);
		if (ident != null) {
			post.addParameter("ident", ident);
		}
		return parseProperties(call(post));
	}

	/**
	 * Create or restore a snapshot
	 * @param action create or restore
	 * @param database database
	 * @param configuration configuration
	 * @param filesystem filesystem
	 * @throws SandboxException
	 */
	protected void snapshot(String action, boolean database, boolean configuration, boolean filesystem) throws SandboxException {
		PostMethod post = new PostMethod(getSandboxUrl() + "/snapshot/" + action);
		post.addParameter("database", Boolean.toString(database));
		post.addParameter("configuration", Boolean.toString(configuration));
		post.addParameter("filesystem", Boolean.toString(filesystem));
		call(post);
	}

	/**
	 * Copy a local file or directory to the sandbox
	 * @param source local file or directory
	 * @param remoteDir remote directory
	 * @throws SandboxException
	 */
	protected void copyToSandbox(File source, String remoteDir) throws SandboxException {
		checkReserved();
		ScpTransfer scp = new ScpTransfer("root", hostname);
		scp.setPassword(System.getProperty("sandbox.password"));
		scp.disableStrictHostKeyChecking();
		try {
			scp.transfer(source, remoteDir);
		} catch (JSchException e) {
			throw new SandboxException("Could not copy " + source + " to " + this, e);
		}
	}

	/**
	 * Get the URL of the reserved sandbox at the manager
	 * @return URL
	 * @throws SandboxException if not reserved
	 */
	protected String getSandboxUrl() throws SandboxException {
		checkReserved();
		return getManagerUrl() + "/sandboxes/" + hash;
	}

	/**
	 * Check that a sandbox is reserved
	 * @throws SandboxException if not
	 */
	protected void checkReserved() throws SandboxException {
		if (hash == null) {
			throw new SandboxException("No sandbox reserved");
		}
	}

	/**
	 * Call the sandbox manager
	 * @param method HTTP method
	 * @return response body
	 * @throws SandboxException on connection errors or error responses
	 */
	protected String call(HttpMethod method) throws SandboxException {
		try {
			int status = new HttpClient().executeMethod(method);
			String body = method.getResponseBodyAsString();
			if (status / 100 != 2) {
				throw new SandboxException("Sandbox manager answered " + status + " to " + method.getURI() + ": " + body);
			}
			return body;
		} catch (IOException e) {
			throw new SandboxException("Could not reach the sandbox manager", e);
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Parse the settings returned by a setup
	 * @param text settings in properties format
	 * @return settings
	 * @throws SandboxException
	 */
	protected static Properties parseProperties(String text) throws SandboxException {
		Properties properties = new Properties();
		try {
			properties.load(new StringReader(text));
		} catch (IOException e) {
			throw new SandboxException("Invalid settings from the sandbox manager", e);
		}
		return properties;
	}
}
