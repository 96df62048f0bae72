/*
 * Runs the identity resources of the REST application in an embedded Jetty server, using users and
 * groups in the id range 7350–7359. setUp starts Jersey's ServletContainer with RestApplication
 * under /rest and builds the base URL from the connector's bound port. It then loads the schema,
 * deletes and reinserts the rows, and gives user 7352 no e-mail address. Login answers with the
 * sid in the JSON body and the session secret in a Set-Cookie header; each later request needs the
 * sid in the query and the secret as a cookie. call sends both, and json also requires status 200
 * and response code OK.
 */
package com.elbedor.contentnode.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.ContentNodeFixture;
import com.elbedor.contentnode.rest.client.RestClient;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Optional;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The resources that the workflow engine calls (auth, user, group, perm, msg), through the REST
 * application in a servlet container on a free port, on users (one without e-mail address) and groups made here; and the
 * refusals: a wrong password, an unknown session id, a wrong session secret.
 */
public class IdentityResourcesTest {

	/**
	 * Set in setUp and stopped in tearDown; tearDown checks for null in case setUp failed before
	 * it was assigned.
	 */
	private static Server server;

	private static String base;

	/**
	 * Shared by all requests; the cookie header is set per request in call, not kept by the
	 * client.
	 */
	private static HttpClient client = HttpClient.newHttpClient();

	private static ObjectMapper mapper = new ObjectMapper();

	/**
	 * Create the schema and the users and groups, and start the REST application
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		if (System.getProperty("com.elbedor.portalnode.confpath") == null) {
			System.setProperty("com.elbedor.portalnode.confpath", "001_elbedor/src/main/webapp/WEB-INF/conf");
		}
		// Port 0 lets the system pick a free port, read back from the connector once the server
		// has started.
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder rest = new ServletHolder(ServletContainer.class);
		// Jersey reads this init parameter to find the Application class that registers the
		// resources.
		rest.setInitParameter("javax.ws.rs.Application", RestApplication.class.getName());
		context.addServlet(rest, "/rest/*");
		server.setHandler(context);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/rest";

		try (Trx trx = new Trx()) {
			ContentNodeFixture.loadSchema();
			DBUtils.executeUpdate("DELETE FROM systemuser WHERE id BETWEEN 7350 AND 7359");
			DBUtils.executeUpdate("DELETE FROM usergroup WHERE id BETWEEN 7350 AND 7359");
			DBUtils.executeUpdate("DELETE FROM user_group WHERE user_id BETWEEN 7350 AND 7359");
			DBUtils.executeUpdate("DELETE FROM perm WHERE usergroup_id BETWEEN 7350 AND 7359");
			DBUtils.executeUpdate("DELETE FROM msg WHERE to_user_id BETWEEN 7350 AND 7359");
			// The passwords are stored as MD5 of the plain text; the logins below send the plain
			// text, for example 'lena-pw'.
			DBUtils.executeUpdate("INSERT INTO systemuser (id, firstname, lastname, login, password, email, active) VALUES "
					+ "(7351, 'Lena', 'Lind', 'lena751', MD5('lena-pw'), 'lena@localhost', 1), (7352, 'Max', 'Moor', 'max752', MD5('max-pw'), NULL, 1)");
			// Group 7352 has mother 7351, so Team is a child of Lead in the group tree.
			DBUtils.executeUpdate("INSERT INTO usergroup (id, name, description, mother) VALUES (7351, 'Lead', 'lead', 0), (7352, 'Team', 'team', 7351)");
			DBUtils.executeUpdate("INSERT INTO user_group (user_id, usergroup_id) VALUES (7351, 7351), (7352, 7352)");
			// The stored bits '101' on type 110 come back from perm/list padded with zeros to 32
			// characters.
			DBUtils.executeUpdate("INSERT INTO perm (usergroup_id, o_type, o_id, perm) VALUES (7351, 110, 1, '101')");
			trx.success();
		}
	}

	/**
	 * Stop the server
	 */
	@AfterClass
	public static void tearDown() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Login, the session's user, users with groups, the group tree, permission bits, a message to a
	 * group, logout
	 */
	@Test
	public void testIdentityCalls() throws Exception {
		HttpResponse<String> login = call("POST", "/auth/login", null, "{\"login\":\"lena751\",\"password\":\"lena-pw\"}");
		JsonNode answer = mapper.readTree(login.body());
		assertEquals("OK", answer.path("responseInfo").path("responseCode").asText());
		assertEquals(7351, answer.path("user").path("id").asInt());
		String sid = answer.path("sid").asText();
		Optional<String> cookie = login.headers().firstValue("Set-Cookie");
		assertTrue(cookie.isPresent());
		// Keeps only the cookie's value: 'NAME=abc; Path=/' becomes 'abc'. A header without a ';'
		// does not match the pattern and is left whole.
		String secret = cookie.get().replaceAll("^" + RestClient.SESSION_SECRET_COOKIE_NAME + "=([^;]*);.*$", "$1");
		// call sends only session[1], as a cookie; the sid travels in the query string of each
		// path.
		String[] session = { sid, secret };

		assertEquals("Lind", json("GET", "/user/me?sid=" + sid, session, null).path("user").path("lastName").asText());

		JsonNode users = json("GET", "/user/list?groups=true&sid=" + sid, session, null).path("users");
		JsonNode max = null;
		for (JsonNode user : users) {
			// Keeps the last listed entry with id 7352, and stays null if that user is missing.
			max = user.path("id").asInt() == 7352 ? user : max;
		}
		assertNotNull("user 7352 must be listed", max);
		assertEquals("Team", max.path("groups").path(0).path("name").asText());
		// a user without e-mail address is listed with an empty one, as the workflow engine compares it
		assertEquals("", max.path("email").textValue());

		JsonNode groups = json("GET", "/group/load?sid=" + sid, session, null).path("groups");
		// Only Lead appears at the top; Team is reached through Lead's children.
		assertEquals(1, groups.size());
		assertEquals("Lead", groups.path(0).path("name").asText());
		assertEquals(7352, groups.path(0).path("children").path(0).path("id").asInt());

		assertEquals("10100000000000000000000000000000", json("GET", "/perm/list/110?sid=" + sid, session, null).path("groups").path("7351").asText());

		// The message goes to group 7352, so its member 7352 receives it, and the row holds the
		// 'de' translation.
		json("POST", "/msg/send?sid=" + sid, session, "{\"toGroupId\":[7352],\"translations\":{\"de\":\"Aufgabe 7\",\"en\":\"Task 7\"}}");
		try (Trx trx = new Trx()) {
			assertEquals("Aufgabe 7", DBUtils.select("SELECT msg FROM msg WHERE to_user_id = 7352 AND from_user_id = 7351", rs -> rs.next() ? rs.getString(1) : null));
			trx.success();
		}

		assertEquals("OK", mapper.readTree(call("POST", "/auth/logout/" + sid, session, "").body()).path("responseInfo").path("responseCode").asText());
		// The same sid and secret that worked before logout are now refused.
		assertEquals(401, call("GET", "/user/me?sid=" + sid, session, null).statusCode());
	}

	/**
	 * A wrong password, an unknown session id and a wrong secret are refused
	 */
	@Test
	public void testRefused() throws Exception {
		HttpResponse<String> login = call("POST", "/auth/login", null, "{\"login\":\"lena751\",\"password\":\"wrong\"}");
		// A wrong password answers with response code NOTFOUND and sets no cookie.
		assertEquals("NOTFOUND", mapper.readTree(login.body()).path("responseInfo").path("responseCode").asText());
		assertTrue(login.headers().firstValue("Set-Cookie").isEmpty());

		HttpResponse<String> me = call("GET", "/user/me?sid=999999999", new String[] { "999999999", "nosecret" }, null);
		assertEquals(401, me.statusCode());
		assertEquals("AUTHREQUIRED", mapper.readTree(me.body()).path("responseInfo").path("responseCode").asText());

		JsonNode answer = mapper.readTree(call("POST", "/auth/login", null, "{\"login\":\"max752\",\"password\":\"max-pw\"}").body());
		String sid = answer.path("sid").asText();
		// A sid from a real login is still refused when the secret cookie does not match it.
		assertEquals(401, call("GET", "/user/me?sid=" + sid, new String[] { sid, "wrongsecret" }, null).statusCode());
	}

	/**
	 * Do a request and check that it answers 200 with response code OK
	 */
	private static JsonNode json(String method, String path, String[] session, String body) throws Exception {
		HttpResponse<String> response = call(method, path, session, body);
		// The status is checked before the body is parsed, and the failure message carries the
		// path and the body.
		assertEquals(path + ": " + response.body(), 200, response.statusCode());
		JsonNode json = mapper.readTree(response.body());
		assertEquals(path + ": " + response.body(), "OK", json.path("responseInfo").path("responseCode").asText());
		return json;
	}

	/**
	 * Do a request, with the session secret cookie if a session [sid, secret] is given
	 */
	private static HttpResponse<String> call(String method, String path, String[] session, String body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("Accept", "application/json");
		if (session != null) {
			request.header("Cookie", RestClient.SESSION_SECRET_COOKIE_NAME + "=" + session[1]);
		}
		if (body != null) {
			// Only requests with a body get the JSON content type; the others are sent with an
			// empty body.
			request.header("Content-Type", "application/json").method(method, HttpRequest.BodyPublishers.ofString(body));
		} else {
			request.method(method, HttpRequest.BodyPublishers.noBody());
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
