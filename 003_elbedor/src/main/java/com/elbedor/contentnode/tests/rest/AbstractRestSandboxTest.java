/*
 * Provides a JUnit base for REST tests that run against one reserved sandbox per test class.
 * setUpOnce reserves the sandbox, installs the system, takes a snapshot, and derives the URIs and
 * the database and configuration properties that the per-test setup reads later. Before each test,
 * setUp restores that snapshot, clears the object cache, polls the test servlet until it answers
 * 200, inserts a session row over JDBC and builds a Jersey client with the application's
 * singletons and cookie handling. tearDown releases the per-test resources and tearDownOnce frees
 * the sandbox. The static fields are shared by every test of the class, so setUpOnce must run
 * before setUp.
 */
package com.elbedor.contentnode.tests.rest;

import com.elbedor.api.lib.cache.PortalCache;
import com.elbedor.contentnode.etc.ContentNodeHelper;
import com.elbedor.contentnode.factory.url.DynamicUrlFactory;
import com.elbedor.contentnode.rest.configuration.RESTApplication;
import com.elbedor.contentnode.tests.rendering.ContentNodeTestContext;
import com.elbedor.contentnode.factory.SessionToken;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.lib.etc.NodePreferences;
import com.elbedor.lib.render.RenderType;
import com.elbedor.sandboxmanager.api.model.SandboxException;
import com.elbedor.testutils.GenericTestUtils;
import com.elbedor.testutils.StreamUtils;
import com.elbedor.testutils.database.SQLUtils;
import com.elbedor.testutils.database.SQLUtilsFactory;
import com.elbedor.testutils.sandbox.GCNSandbox;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.client.apache.ApacheHttpClient;

import java.net.ConnectException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Abstract base test which uses a sandbox
 */
public abstract class AbstractRestSandboxTest {
	static {
		// Runs once when the class loads, before any JUnit callback, so the cache config path and
		// logging are ready before the sandbox and the test context are set up.
		GenericTestUtils.initConfigPathForCache();
		GenericTestUtils.initLog4j();
	}

	/**
	 * Assigned by setUpOnce from the sandbox host name and null until then, as is TEST_URI.
	 */
	public static String BASE_URI = null;

	public static String TEST_URI = null;

	public static final String PARAM_SESSION_ID = "sid";

	private final static String SESSION_SECRET = "testUserSession";
	private final static String SESSION_INSERT_STATEMENT = "INSERT INTO systemsession (secret, user_id, agent, val, language) values (?, ?, ?, ?, ?)";
	/**
	 * Generated key of the session row that setUp inserts, or -1 if no key came back; it is
	 * static, so each test's setUp overwrites it.
	 */
	private static int sessionId;
	public static String SESSION_TOKEN = null;

	protected ApacheHttpClient client;

	// one sandbox is shared by all test cases of a class
	protected static GCNSandbox sandbox = null;
	public SQLUtils dbUtils;
	public ContentNodeTestContext context;
	public static Properties sandboxProperties = null;
	public static Properties contextProperties = null;

	/**
	 * Combines the current sessionId with the fixed secret, so the token only matches a session
	 * row after setUp has inserted one.
	 */
	public String getSessionToken() {
		return new SessionToken(sessionId, SESSION_SECRET).toString();
	}

	public String getSessionSecret() {
		return SESSION_SECRET;
	}

	public String getSessionId() {
		return Integer.toString(sessionId);
	}

	@BeforeClass
	public static void setUpOnce() throws Exception {
		// The order matters: reserve, install via autoupdate, then snapshot, so that setUp can
		// return to this installed state before every test.
		sandbox = new GCNSandbox();
		sandbox.reserve();
		sandboxProperties = sandbox.setupGCNUsingAutoupdate(true, false);
		sandbox.createGCNSnapshot();
		BASE_URI = "http://" + sandbox.getHostname() + "/CNPortletapp/";
		TEST_URI = "http://" + sandbox.getHostname() + "/CNPortletapp/JavaParserInvoker";
		contextProperties = new Properties();
		// The database URL comes from the sandbox properties, with UTF8 character encoding
		// appended as a query parameter.
		contextProperties.setProperty("contentnode.db.settings.url", sandboxProperties.getProperty("url") + "?characterEncoding=UTF8");
		contextProperties.setProperty("contentnode.db.settings.login", sandboxProperties.getProperty("username"));
		contextProperties.setProperty("gcnConfigKey", "http://" + sandbox.getHostname() + "/.Node/?do=24");
	}

	@Before
	public void setUp() throws Exception {
		// Restoring the snapshot gives each test the same starting data, and clearing the object
		// cache stops objects loaded by an earlier test from being served.
		sandbox.restoreGCNSnapshot(true, true, true);
		PortalCache.getCache("elbedor-nodeobjects").clear();

		int statusCode = 0;
		final int expectedStatusCode = 200;
		// Polls for up to 35 seconds with 500 ms pauses after each failed attempt, which allows
		// roughly 70 attempts.
		final long timeout = 35 * 1000;

		final HttpClient httpClient = new HttpClient();
		final GetMethod test = new GetMethod(TEST_URI);
		final long start = System.currentTimeMillis();
		// The loop stops as soon as a 200 status is read; refused connections are printed and
		// retried, and releaseConnection runs after every attempt so the same GetMethod can be
		// executed again.
		while (statusCode != expectedStatusCode && System.currentTimeMillis() - start < timeout) {
			try {
				httpClient.executeMethod(test);
				try {
					statusCode = test.getStatusCode();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			} catch (ConnectException e) {
				e.printStackTrace();
			} finally {
				test.releaseConnection();
			}
			if (statusCode != expectedStatusCode) {
				Thread.sleep(500);
			}
		}

		// Fails setUp, reporting the time waited, if the servlet never answered 200 within the
		// timeout.
		Assert.assertEquals("Check whether tomcat is up (waited " + (System.currentTimeMillis() - start) + " ms)", expectedStatusCode, statusCode);

		dbUtils = SQLUtilsFactory.getSQLUtils(sandboxProperties);
		dbUtils.connectDatabase();

		String sessionValue = StreamUtils.readFromStream(AbstractRestSandboxTest.class.getResourceAsStream("dummySession"));

		// Inserts a session for user_id 1 with language 1 and the fixed secret;
		// RETURN_GENERATED_KEYS lets the new row's id be read back below.
		PreparedStatement pstmt = dbUtils.getConnection().prepareStatement(SESSION_INSERT_STATEMENT, Statement.RETURN_GENERATED_KEYS);
		pstmt.setString(1, SESSION_SECRET);
		pstmt.setInt(2, 1);
		pstmt.setString(3, "TestAgent");
		pstmt.setString(4, sessionValue);
		pstmt.setInt(5, 1);
		pstmt.executeUpdate();
		ResultSet generatedKeys = pstmt.getGeneratedKeys();
		context = new ContentNodeTestContext(true, false, contextProperties);
		context.createDummyDBFiles();
		sessionId = -1;
		if (generatedKeys.next()) {
			sessionId = generatedKeys.getInt(1);
		}
		generatedKeys.close();
		pstmt.close();
		// Gives the same value that getSessionToken returns for this test.
		SESSION_TOKEN = new SessionToken(sessionId, SESSION_SECRET).toString();

		ClientConfig config = new DefaultClientConfig();
		RESTApplication app = new RESTApplication();
		// Copies the REST application's singleton instances into the client configuration so the
		// client uses them as well.
		config.getSingletons().addAll(app.getSingletons());
		// Cookie handling makes the client keep cookies set by responses; AuthenticationTest reads
		// the session secret cookie from that stored state.
		config.getProperties().put("com.sun.jersey.impl.client.httpclient.handleCookies", true);
		client = ApacheHttpClient.create(config);
		ContentNodeHelper.setLanguageId(1);
	}

	@After
	public void tearDown() throws Exception {
		// The null checks cover a setUp that failed before these fields were assigned.
		if (context != null) {
			context.clearNodeObjectCache();
			context.clearPageStatusCache();
		}
		if (client != null) {
			client.destroy();
		}
		if (dbUtils != null) {
			dbUtils.disconnectDatabase();
		}
	}

	@AfterClass
	public static void tearDownOnce() throws SandboxException {
		sandbox.free();
	}

	/**
	 * Builds the default render type for the current transaction with the given edit mode and a
	 * dynamic URL factory bound to the transaction's session id, so a current transaction must
	 * exist; modes 8 and 9 also get the add_script_includes parameter.
	 */
	public static void setRenderType(int editMode) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		NodePreferences preferences = t.getNodeConfig().getDefaultPreferences();
		RenderType renderType = RenderType.getDefaultRenderType(preferences, editMode, t.getSessionId(), 0);
		renderType.setRenderUrlFactory(new DynamicUrlFactory(t.getSessionId()));
		if (editMode == 8 || editMode == 9) {
			renderType.setParameter("add_script_includes", Boolean.TRUE);
		}
		t.setRenderType(renderType);
	}
}
