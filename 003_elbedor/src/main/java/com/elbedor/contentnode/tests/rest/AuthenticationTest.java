/*
 * Exercises login, logout and SSO login of the REST authentication endpoints against the sandbox
 * that the base class prepares. Each test posts a LoginRequest to rest/auth/login with the shared
 * Jersey client and checks the response code; some tests then reuse the returned sid and session
 * secret to call ssologin or logout. The maintenance-mode tests change nodesetup and perm rows
 * directly in the sandbox database, then call the JavaParserInvoker refreshPerms action so the
 * server sees the new permissions before the login attempt. getSessionSecretFromCookie reads the
 * secret from the cookie state of the client's HttpClient, using the cookie name that setUp loads.
 */
package com.elbedor.contentnode.tests.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elbedor.contentnode.rest.model.User;
import com.elbedor.contentnode.rest.model.request.LoginRequest;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.LoginResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.factory.Session;
import com.elbedor.contentnode.factory.SessionToken;
import com.elbedor.testutils.database.SQLUtilException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpState;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * ElbedorContentNode authentication tests
 */
public class AuthenticationTest extends AbstractRestSandboxTest {

	/**
	 * Name of the session secret cookie, read from the node's default preferences in every setUp.
	 */
	protected String secretCookieName;

	@Override
	@Before
	public void setUp() throws Exception {
		// super.setUp must run first, because it creates the context that is read on the next
		// line.
		super.setUp();
		secretCookieName = context.getNodeConfig().getDefaultPreferences().getProperty("contentnode.global.config.session_secret_cookie_name");
	}

	/**
	 * Tests that a user can get an authentication via the ssologin Servlet when the maintenance mode is not set.
	 *
	 * @throws SQLUtilException
	 */
	@Test
	public void testSSOLoginWithDisabledMaintenanceMode() throws SQLUtilException {
		// make sure the maintenance mode nodeSetup setting is deleted
		dbUtils.executeQueryManipulation("DELETE FROM nodesetup where name = 'maintenancemode';");

		// Logs in as editor to obtain the sid and the secret cookie that the ssologin call needs.
		String login = "editor";
		String password = "editor";
		WebResource resource = client.resource(BASE_URI).path("rest/auth/login");
		LoginRequest request = new LoginRequest();

		request.setLogin(login);
		request.setPassword(password);
		String sessionSecret = "";
		ClientResponse response = resource.entity(request, MediaType.APPLICATION_JSON).post(ClientResponse.class);
		List<NewCookie> newCookies = response.getCookies();
		// Takes the first cookie whose name matches GCN_SESSION_SECRET, ignoring case; if none
		// matches, the secret stays an empty string.
		for (NewCookie newCookie : newCookies) {
			if ("GCN_SESSION_SECRET".equalsIgnoreCase(newCookie.getName())) {
				sessionSecret = newCookie.getValue();
				break;
			}
		}

		LoginResponse gcnRestAPIResponse = response.getEntity(LoginResponse.class);
		String sid = gcnRestAPIResponse.getSid();

		WebResource ssoLoginResource = client.resource(BASE_URI).path("rest/auth/ssologin");
		// ssologin receives the sid as the sid query parameter and the secret as a cookie, which
		// are the two parts of a session token.
		ssoLoginResource = ssoLoginResource.queryParam(PARAM_SESSION_ID, sid);
		WebResource.Builder builder = ssoLoginResource.getRequestBuilder();
		builder = builder.cookie(new NewCookie("GCN_SESSION_SECRET", sessionSecret));

		// The body is requested as plain text; a numeric body counts as success, and any other
		// body fails the test through NumberFormatException.
		String ssoResponse = builder.accept(MediaType.TEXT_PLAIN_TYPE).get(String.class);
		try {
			Integer.valueOf(ssoResponse);
		} catch (NumberFormatException nfe) {
			Assert.fail("The response of a successful sso request should be a number.");
		}
	}

	/**
	 * Tests that a user cannot get an authentication via the ssologin Servlet when he tries to log in while the maintenance mode is set and he does not have the needed permission.
	 *
	 * @throws SQLUtilException
	 * @throws IOException
	 */
	@Test
	public void testSSOLoginWithEnabledMaintenanceMode() throws SQLUtilException, IOException {
		// make sure the maintenance mode nodeSetup setting is deleted
		dbUtils.executeQueryManipulation("DELETE FROM nodesetup where name = 'maintenancemode';");

		// Now make sure the editor logs in.
		String login = "editor";
		// The editor logs in before maintenance mode is switched on, so the login succeeds and
		// only the later ssologin call meets the maintenance check.
		String password = "editor";
		WebResource resource = client.resource(BASE_URI).path("rest/auth/login");
		LoginRequest request = new LoginRequest();

		request.setLogin(login);
		request.setPassword(password);
		String sessionSecret = "";
		ClientResponse response = resource.entity(request, MediaType.APPLICATION_JSON).post(ClientResponse.class);
		List<NewCookie> newCookies = response.getCookies();
		for (NewCookie newCookie : newCookies) {
			if ("GCN_SESSION_SECRET".equalsIgnoreCase(newCookie.getName())) {
				sessionSecret = newCookie.getValue();
				break;
			}
		}
		LoginResponse gcnRestAPIResponse = response.getEntity(LoginResponse.class);
		String sid = gcnRestAPIResponse.getSid();

		// insert the maintenance mode nodeSetup setting
		dbUtils.executeQueryManipulation("INSERT INTO nodesetup values ('maintenancemode', 1, 'test')");

		// remove all permissions of group 16 on object 1042/84
		dbUtils.executeQueryManipulation("update perm set perm = '00000000000000000000000000000000' where o_type = 1042 and o_id = 84 and usergroup_id = 16;");

		// The server does not see permission changes written directly to the database until this
		// request refreshes its permissions for object 1042.84; the response body must contain the
		// confirmation text.
		URL cacheClearUrl = new URL(BASE_URI + "JavaParserInvoker?action=refreshPerms&objType=1042&objId=84");
		String cacheClearResponse;
		try (Scanner cacheClearScanner = new Scanner(cacheClearUrl.openStream(), "UTF-8")) {
			// The "\\A" delimiter makes next() return the whole stream as a single token.
			cacheClearResponse = cacheClearScanner.useDelimiter("\\A").next();
		}
		Assert.assertTrue("The cache clear should be successful.", cacheClearResponse.indexOf("Refreshed permissions for object 1042.84") >= 0);

		WebResource ssoLoginResource = client.resource(BASE_URI).path("rest/auth/ssologin");
		ssoLoginResource = ssoLoginResource.queryParam(PARAM_SESSION_ID, sid);
		WebResource.Builder builder = ssoLoginResource.getRequestBuilder();
		builder = builder.cookie(new NewCookie("GCN_SESSION_SECRET", sessionSecret));

		String ssoResponse = builder.accept(MediaType.TEXT_PLAIN_TYPE).get(String.class);
		// The body must equal the string form of the MAINTENANCEMODE response code.
		Assert.assertEquals("The response should be permission to indicate that the sso login was unsuccessful due to missing permissions.", ResponseCode.MAINTENANCEMODE.toString(), ssoResponse);
	}

	/**
	 * Tests that a user can't log in when there is a mainmance mode nodeSetup setting in place and the user does not have permission.
	 *
	 * @throws SQLUtilException
	 * @throws IOException
	 */
	@Test
	public void testLoginWithEnabledMaintenanceMode() throws SQLUtilException, IOException {
		// make sure the maintenance mode nodeSetup setting is deleted
		dbUtils.executeQueryManipulation("DELETE FROM nodesetup where name = 'maintenancemode';");

		// insert the maintenance mode nodeSetup setting
		dbUtils.executeQueryManipulation("INSERT INTO nodesetup values ('maintenancemode', 1, 'test')");

		// remove all permissions of group 16 on object 1042/84
		dbUtils.executeQueryManipulation("update perm set perm = '00000000000000000000000000000000' where o_type = 1042 and o_id = 84 and usergroup_id = 16;");

		// Refreshes the server's permissions after the direct update, as in the SSO test, and this
		// must happen before the login below.
		URL cacheClearUrl = new URL(BASE_URI + "JavaParserInvoker?action=refreshPerms&objType=1042&objId=84");
		String cacheClearResponse;
		try (Scanner cacheClearScanner = new Scanner(cacheClearUrl.openStream(), "UTF-8")) {
			cacheClearResponse = cacheClearScanner.useDelimiter("\\A").next();
		}
		Assert.assertTrue("The cache clear should be successful.", cacheClearResponse.indexOf("Refreshed permissions for object 1042.84") >= 0);

		String login = "editor";
		String password = "editor";
		WebResource resource = client.resource(BASE_URI).path("rest/auth/login");
		LoginRequest request = new LoginRequest();

		request.setLogin(login);
		request.setPassword(password);

		// The response body is read directly as a LoginResponse; an editor without the permission
		// must get MAINTENANCEMODE.
		LoginResponse response = resource.entity(request, MediaType.APPLICATION_JSON).post(LoginResponse.class);

		assertEquals("Check the response code", ResponseCode.MAINTENANCEMODE, response.getResponseInfo().getResponseCode());
	}

	/**
	 * Tests that the node admin can log into ElbedorContentNode even when maintenance mode is enabled.
	 *
	 * @throws SQLUtilException
	 */
	@Test
	public void testNodeAdminLoginWithEnabledMaintenanceMode() throws SQLUtilException {
		// reset and insert the maintenance mode nodeSetup setting
		dbUtils.executeQueryManipulation("DELETE FROM nodesetup where name = 'maintenancemode'");
		// Unlike the editor tests, no permissions are changed here, and the node user is expected
		// to get OK even with maintenance mode on.
		dbUtils.executeQueryManipulation("INSERT INTO nodesetup values ('maintenancemode', 1, 'test')");

		String login = "node";
		String password = "node";
		WebResource resource = client.resource(BASE_URI).path("rest/auth/login");
		LoginRequest request = new LoginRequest();

		request.setLogin(login);
		request.setPassword(password);

		LoginResponse response = resource.entity(request, MediaType.APPLICATION_JSON).post(LoginResponse.class);

		assertEquals("Check the response code", ResponseCode.OK, response.getResponseInfo().getResponseCode());
	}

	@Test
	public void testLogin() throws Exception {
		String login = "editor";
		String password = "editor";
		// The user id the test expects the login to return for editor in the sandbox data.
		Integer userId = 26;
		WebResource resource = client.resource(BASE_URI).path("rest/auth/login");
		LoginRequest request = new LoginRequest();

		request.setLogin(login);
		request.setPassword(password);

		LoginResponse response = resource.entity(request, MediaType.APPLICATION_JSON).post(LoginResponse.class);

		assertEquals("Check the response code", ResponseCode.OK, response.getResponseInfo().getResponseCode());
		User user = response.getUser();

		assertNotNull("Check that user was returned", user);
		assertEquals("Check username", userId, user.getId());
		String sid = response.getSid();
		// The secret is not in the response body, so it is read from the cookie that the client
		// stored during the login.
		String sessionSecret = getSessionSecretFromCookie();

		assertNotNull("Check the returned sid", sid);
		assertNotNull("Check the session secret returned as cookie", sessionSecret);

		// check that the sessionToken actually authenticates the Session 
		SessionToken token = new SessionToken(sid, sessionSecret);
		// The Session for the returned sid is created through the test context's transaction; the
		// token built from the sid and cookie secret must authenticate it.
		Session session = new Session(Integer.parseInt(sid), context.getTransaction());

		assertTrue("Check whether the session is authenticated by the token", token.authenticates(session));
	}

	@Test
	public void testFailedLogin() {
		String login = "editor";
		String password = "this is the wrong password";
		WebResource resource = client.resource(BASE_URI).path("rest/auth/login");
		LoginRequest request = new LoginRequest();

		request.setLogin(login);
		request.setPassword(password);

		LoginResponse response = resource.entity(request, MediaType.APPLICATION_JSON).post(LoginResponse.class);

		// A wrong password yields NOTFOUND, with no sid, no user and no secret cookie.
		assertEquals("Check the response code", ResponseCode.NOTFOUND, response.getResponseInfo().getResponseCode());
		assertNull("Check absence of sid", response.getSid());
		assertNull("Check absence of user", response.getUser());

		String sessionSecret = getSessionSecretFromCookie();

		assertNull("Check absence of session secret cookie", sessionSecret);
	}

	@Test
	public void testLoginEmptyPassword() {
		String login = "editor";
		WebResource resource = client.resource(BASE_URI).path("rest/auth/login");
		LoginRequest request = new LoginRequest();

		request.setLogin(login);

		// No password is set, so the request carries none; the expected outcome is the same as for
		// a wrong password.
		LoginResponse response = resource.entity(request, MediaType.APPLICATION_JSON).post(LoginResponse.class);

		assertEquals("Check the response code", ResponseCode.NOTFOUND, response.getResponseInfo().getResponseCode());
		assertNull("Check absence of sid", response.getSid());
		assertNull("Check absence of user", response.getUser());

		String sessionSecret = getSessionSecretFromCookie();

		assertNull("Check absence of session secret cookie", sessionSecret);
	}

	@Test
	public void testLogout() throws Exception {
		String login = "editor";
		String password = "editor";
		WebResource resource = client.resource(BASE_URI).path("rest/auth/login");
		LoginRequest request = new LoginRequest();

		request.setLogin(login);
		request.setPassword(password);

		LoginResponse loginResponse = resource.entity(request, MediaType.APPLICATION_JSON).post(LoginResponse.class);

		assertEquals("Check the response code", ResponseCode.OK, loginResponse.getResponseInfo().getResponseCode());

		// The secret is captured before logout, because after logout no secret cookie is expected
		// in the client state.
		String sessionSecret = getSessionSecretFromCookie();

		// Logout takes the sid as a path segment rather than a query parameter.
		resource = client.resource(BASE_URI).path("rest/auth/logout").path(loginResponse.getSid());

		GenericResponse logoutResponse = resource.post(GenericResponse.class);

		assertEquals("Check the response code", ResponseCode.OK, logoutResponse.getResponseInfo().getResponseCode());
		assertNull("Check absence of session secret cookie", getSessionSecretFromCookie());

		// check that the sessionToken will not authenticate a session
		SessionToken token = new SessionToken(loginResponse.getSid(), sessionSecret);
		Session session = new Session(Integer.parseInt(loginResponse.getSid()), context.getTransaction());

		// After logout, the same sid and secret must no longer authenticate the session.
		assertFalse("Check whether the session is authenticated by the token", token.authenticates(session));
	}

	/**
	 * Returns the value of the first stored cookie named secretCookieName, or null if there is
	 * none; this relies on the cookie handling enabled in the base setUp.
	 */
	protected String getSessionSecretFromCookie() {
		HttpState state = client.getClientHandler().getHttpClient().getState();
		Cookie[] cookies = state.getCookies();

		for (Cookie cookie : cookies) {
			if (secretCookieName.equals(cookie.getName())) {
				return cookie.getValue();
			}
		}
		return null;
	}
}
