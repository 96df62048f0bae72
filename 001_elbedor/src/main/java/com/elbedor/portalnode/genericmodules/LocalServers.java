package com.elbedor.portalnode.genericmodules;

import com.elbedor.lib.log.NodeLogger;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldif.LDIFReader;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts the servers the modules use on this machine: an in-memory LDAP directory (for the
 * datasource of ElbedorLdapModule), an SMTP server (for SendMailAction and
 * ElbedorPrintForwardingModule) and the search engine stand-in (for ElbedorContentSearchModule,
 * {@value #SEARCH_PORT}). Each is started only when its port is set, as system property or
 * context init parameter: {@value #LDAP_PORT} (with {@value #LDAP_BASEDN}, default
 * dc=elbedor,dc=example, and {@value #LDAP_LDIF}, a classpath resource, default the sample
 * applications) and {@value #SMTP_PORT}.
 */
public class LocalServers implements ServletContextListener {

	/**
	 * port of the LDAP directory
	 */
	public final static String LDAP_PORT = "com.elbedor.portalnode.ldap.port";

	/**
	 * base DN of the LDAP directory
	 */
	public final static String LDAP_BASEDN = "com.elbedor.portalnode.ldap.basedn";

	/**
	 * classpath resource with the LDIF data loaded into the directory
	 */
	public final static String LDAP_LDIF = "com.elbedor.portalnode.ldap.ldif";

	/**
	 * port of the SMTP server
	 */
	public final static String SMTP_PORT = "com.elbedor.portalnode.smtp.port";

	/**
	 * port of the search engine stand-in (searching the content repository portal_cr)
	 */
	public final static String SEARCH_PORT = "com.elbedor.portalnode.search.port";

	private final static NodeLogger logger = NodeLogger.getNodeLogger(LocalServers.class);

	private static InMemoryDirectoryServer ldapServer;

	private static GreenMail smtpServer;

	private static searchengine.SearchServer searchServer;

	/**
	 * Start the servers whose ports are set as system properties, then wait
	 * @param args not used
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		startLdap(System.getProperty(LDAP_PORT), System.getProperty(LDAP_BASEDN), System.getProperty(LDAP_LDIF));
		startSmtp(System.getProperty(SMTP_PORT));
		startSearch(System.getProperty(SEARCH_PORT));
		Thread.currentThread().join();
	}

	/**
	 * @see javax.servlet.ServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
	 */
	public void contextInitialized(ServletContextEvent event) {
		try {
			startLdap(get(event, LDAP_PORT), get(event, LDAP_BASEDN), get(event, LDAP_LDIF));
			startSmtp(get(event, SMTP_PORT));
			startSearch(get(event, SEARCH_PORT));
		} catch (Exception e) {
			logger.error("could not start the local servers", e);
		}
	}

	/**
	 * @see javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent)
	 */
	public void contextDestroyed(ServletContextEvent event) {
		stop();
	}

	private static String get(ServletContextEvent event, String name) {
		String value = System.getProperty(name);

		return value != null ? value : event.getServletContext().getInitParameter(name);
	}

	/**
	 * Start the in-memory LDAP directory (no schema checks) and load the LDIF data
	 * @param port port (nothing is started when null)
	 * @param baseDN base DN (null for dc=elbedor,dc=example)
	 * @param ldif classpath resource with the data (null for the sample applications)
	 * @return the server or null
	 * @throws LDAPException
	 * @throws IOException
	 */
	public static synchronized InMemoryDirectoryServer startLdap(String port, String baseDN, String ldif) throws LDAPException, IOException {
		if (port == null || ldapServer != null) {
			return ldapServer;
		}
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDN != null ? baseDN : "dc=elbedor,dc=example");

		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", Integer.parseInt(port)));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);

		try (InputStream in = LocalServers.class.getResourceAsStream(ldif != null ? ldif : "applications.ldif")) {
			if (in != null) {
				server.importFromLDIF(true, new LDIFReader(in));
			}
		}
		server.startListening();
		ldapServer = server;
		logger.info("LDAP directory listening on port " + port);
		return server;
	}

	/**
	 * Start the SMTP server
	 * @param port port (nothing is started when null)
	 * @return the server or null
	 */
	public static synchronized GreenMail startSmtp(String port) {
		if (port == null || smtpServer != null) {
			return smtpServer;
		}
		GreenMail server = new GreenMail(new ServerSetup(Integer.parseInt(port), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

		server.start();
		smtpServer = server;
		logger.info("SMTP server listening on port " + port);
		return server;
	}

	/**
	 * Start the search engine stand-in on the content repository (system properties cr.url,
	 * cr.user, cr.password, default jdbc:mysql://localhost:3306/portal_cr, node/node)
	 * @param port port (nothing is started when null)
	 * @throws IOException
	 */
	public static synchronized void startSearch(String port) throws IOException {
		if (port == null || searchServer != null) {
			return;
		}
		searchengine.SearchServer server = new searchengine.SearchServer(System.getProperty("cr.url", "jdbc:mysql://localhost:3306/portal_cr"),
				System.getProperty("cr.user", "node"), System.getProperty("cr.password", "node"));

		server.start(Integer.parseInt(port));
		searchServer = server;
		logger.info("search engine stand-in listening on port " + port);
	}

	/**
	 * @return the running SMTP server or null
	 */
	public static GreenMail getSmtpServer() {
		return smtpServer;
	}

	/**
	 * Stop the running servers
	 */
	public static synchronized void stop() {
		if (ldapServer != null) {
			ldapServer.shutDown(true);
			ldapServer = null;
		}
		if (smtpServer != null) {
			smtpServer.stop();
			smtpServer = null;
		}
		if (searchServer != null) {
			searchServer.stop();
			searchServer = null;
		}
	}
}
