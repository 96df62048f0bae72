package com.elbedor.contentnode.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.exception.TemplateNotLinkedException;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.ContentNodeFixture;
import com.elbedor.contentnode.rest.exceptions.RestMappedExceptionMapper;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.lib.etc.NodePreferences;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The REST application in a servlet container on a free port, on data made here: the usersnap
 * settings, the workflow integration (tasks, process queue, engine status from a small server of
 * this machine), the link checker job (links checked against the same small server), publishing and
 * restoring a page, content staging, and the refusals (no session, missing permission bit), the
 * rollback of a failed request and the conflict mapping.
 */
public class RestApplicationTest {

	private final static String SESSION = "resttestsession801";

	private final static String SESSION_NOPERM = "resttestsession802";

	private final static String SESSION_ADMIN = "resttestsession803";

	private static Server server;

	private static String base;

	private static HttpClient client = HttpClient.newHttpClient();

	private static ObjectMapper mapper = new ObjectMapper();

	/**
	 * Create the schema and the data, set the features and start the servers
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		if (System.getProperty("com.elbedor.portalnode.confpath") == null) {
			System.setProperty("com.elbedor.portalnode.confpath", "001_elbedor/src/main/webapp/WEB-INF/conf");
		}
		// small server of this machine: the workflow engine's REST API and the targets of external links
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		// the REST application as web.xml registers it
		ServletHolder rest = new ServletHolder(ServletContainer.class);
		rest.setInitParameter("javax.ws.rs.Application", RestApplication.class.getName());
		context.addServlet(rest, "/rest/*");
		context.addServlet(new ServletHolder(new javax.servlet.http.HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void service(javax.servlet.http.HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
				if (req.getRequestURI().endsWith("/process-definitions") && "true".equals(req.getParameter("latest"))) {
					resp.setContentType("application/json");
					resp.getWriter().write("{\"data\":[{},{}],\"total\":2,\"size\":2}");
				} else if (req.getRequestURI().endsWith("/ok.html")) {
					resp.getWriter().write("ok");
				} else {
					resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				}
			}
		}), "/ext/*");
		server.setHandler(context);
		server.start();
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		base = "http://localhost:" + port;

		// usersnap, the link checker and content staging are on in the shipped configuration
		NodePreferences prefs = NodeConfigRuntimeConfiguration.getPreferences();
		prefs.setFeature(Feature.ACTIVITI_INTEGRATION, true);
		prefs.setProperty("global.config.usersnap", "__GTX__ARRAY__:apikey");
		prefs.setProperty("global.config.usersnap.apikey", "key-801");
		prefs.setProperty("contentnode.global.config.activiti.url", base + "/ext/activiti");

		try (Trx trx = new Trx()) {
			ContentNodeFixture.loadSchema();
			for (String table : new String[] { "node", "folder", "page", "contenttag", "`value`", "systemuser", "usergroup", "construct", "part" }) {
				DBUtils.executeUpdate("DELETE FROM " + table + " WHERE id >= 800 AND id < 900");
			}
			DBUtils.executeUpdate("DELETE FROM user_group WHERE user_id >= 800 AND user_id < 900");
			DBUtils.executeUpdate("DELETE FROM perm WHERE usergroup_id >= 800 AND usergroup_id < 900");
			DBUtils.executeUpdate("DELETE FROM systemsession WHERE id IN (?, ?, ?)", SESSION, SESSION_NOPERM, SESSION_ADMIN);
			DBUtils.executeUpdate("DELETE FROM node_feature WHERE node_id >= 800 AND node_id < 900");
			DBUtils.executeUpdate("DELETE FROM external_link WHERE content_id >= 800 AND content_id < 900");
			DBUtils.executeUpdate("DELETE FROM external_link_content WHERE content_id >= 800 AND content_id < 900");
			DBUtils.executeUpdate("DELETE FROM page_task WHERE page_id >= 800 AND page_id < 900");
			DBUtils.executeUpdate("DELETE FROM page_processes WHERE page_id >= 800 AND page_id < 900");
			DBUtils.executeUpdate("DELETE FROM nodeversion WHERE o_type = 10007 AND o_id >= 800 AND o_id < 900");
			DBUtils.executeUpdate("DELETE FROM page_nodeversion WHERE id >= 800 AND id < 900");
			DBUtils.executeUpdate("DELETE FROM contenttag_nodeversion WHERE id >= 800 AND id < 900");

			DBUtils.executeUpdate("INSERT INTO node (id, folder_id, host, pub_dir) VALUES (801, 801, 'localhost', '/site')");
			DBUtils.executeUpdate("INSERT INTO folder (id, name, mother, node_id, pub_dir) VALUES (801, 'Linked', 0, 801, '/')");
			DBUtils.executeUpdate("INSERT INTO page (id, name, filename, folder_id, template_id, content_id, contentgroup_id) VALUES (801, 'Links', 'links.html', 801, 0, 801, 0)");
			DBUtils.executeUpdate("INSERT INTO contenttag (id, content_id, construct_id, name) VALUES (801, 801, 0, 'content')");
			DBUtils.executeUpdate("INSERT INTO `value` (id, part_id, contenttag_id, value_text) VALUES (801, 0, 801, ?)",
					"See <a href=\"" + base + "/ext/ok.html\">the good page</a> and " + base + "/ext/missing.html");
			DBUtils.executeUpdate("INSERT INTO node_feature (node_id, feature) VALUES (801, 'link_checker')");
			// channel 802 of node 801, where page 803 links page 804 (construct 801 with a page url part)
			DBUtils.executeUpdate("INSERT INTO node (id, folder_id, host, pub_dir, master_id) VALUES (802, 801, 'localhost', '/channel', 801)");
			DBUtils.executeUpdate("INSERT INTO construct (id, keyword) VALUES (801, 'pageurl')");
			DBUtils.executeUpdate("INSERT INTO part (id, construct_id, keyword, type_id) VALUES (801, 801, 'target', 4)");
			DBUtils.executeUpdate("INSERT INTO page (id, name, filename, folder_id, content_id, channel_id) VALUES (803, 'Using', 'using.html', 801, 803, 802), (804, 'Used', 'used.html', 801, 804, 802)");
			DBUtils.executeUpdate("INSERT INTO contenttag (id, content_id, construct_id, name) VALUES (803, 803, 801, 'link')");
			DBUtils.executeUpdate("INSERT INTO `value` (id, part_id, contenttag_id, value_ref, info) VALUES (803, 801, 803, 804, 1)");

			DBUtils.executeUpdate("INSERT INTO systemuser (id, firstname, lastname, login, email) VALUES (801, 'Rita', 'Rest', 'rita', 'rita@localhost')");
			DBUtils.executeUpdate("INSERT INTO systemuser (id, firstname, lastname, login, email) VALUES (802, 'Nora', 'Noperm', 'nora', 'nora@localhost')");
			DBUtils.executeUpdate("INSERT INTO usergroup (id, name, description, mother) VALUES (801, 'Rest', 'rest', 0)");
			DBUtils.executeUpdate("INSERT INTO usergroup (id, name, description, mother) VALUES (802, 'Nothing', 'nothing', 0)");
			DBUtils.executeUpdate("INSERT INTO user_group (user_id, usergroup_id) VALUES (801, 801), (802, 802)");
			DBUtils.executeUpdate("INSERT INTO perm (usergroup_id, o_type, o_id, perm) VALUES (801, 90100, 1, '1'), (801, 110, 1, '1'), (801, 10002, 801, '11111111111111111111'), (801, 10001, 801, '11111111111111111111'),"
					+ " (801, 1, 1, '1'), (801, 10010, 1, '1'), (801, 10050, 1, '1')");
			DBUtils.executeUpdate("INSERT INTO systemsession (id, user_id) VALUES (?, 801), (?, 802), (?, 1)", SESSION, SESSION_NOPERM, SESSION_ADMIN);
			DBUtils.executeUpdate("INSERT INTO page_processes (page_id, process_key, data, state) VALUES (801, 'onPagePublishProcess', '{}', 'NEW')");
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
	 * Usersnap settings, workflow tasks, process queue and engine status through the REST application
	 */
	@Test
	public void testUsersnapAndWorkflow() throws Exception {
		JsonNode usersnap = call("GET", "/usersnap?sid=" + SESSION, null, 200);
		assertEquals("key-801", usersnap.path("settings").path("apikey").asText());

		call("POST", "/activiti/task/task801?sid=" + SESSION, "{\"pageId\":801,\"completeOn\":\"publish\"}", 200);
		JsonNode tasks = call("GET", "/activiti/task/task801?sid=" + SESSION, null, 200);
		assertEquals(801, tasks.path("pages").path(0).path("id").asInt());

		JsonNode queue = call("GET", "/activiti/processqueue?objtypes=page&sid=" + SESSION, null, 200);
		assertEquals("OK", queue.path("responseInfo").path("responseCode").asText());
		boolean found = false;
		for (JsonNode entry : queue.path("entries")) {
			found |= entry.path("objectId").asInt() == 801 && "onPagePublishProcess".equals(entry.path("processKey").asText());
		}
		assertTrue("The queued process of page 801 must be listed", found);

		assertEquals(2, call("GET", "/activiti/status?sid=" + SESSION, null, 200).path("processDefinitionCount").asInt());

		call("DELETE", "/activiti/task/task801?sid=" + SESSION, null, 200);
		assertEquals(0, call("GET", "/activiti/task/task801?sid=" + SESSION, null, 200).path("pages").size());
	}

	/**
	 * The link checker job started through the internal resource finds the page's two links and checks them
	 */
	@Test
	public void testLinkCheckerJob() throws Exception {
		call("POST", "/internal/linkChecker?sid=" + SESSION, null, 200);
		JsonNode status = null;
		for (int i = 0; i < 100; i++) {
			status = call("GET", "/internal/linkChecker?sid=" + SESSION, null, 200);
			if (!status.path("running").asBoolean()) {
				break;
			}
			Thread.sleep(100);
		}
		assertEquals(2, status.path("progress").path("done").asInt());
		boolean found = false;
		for (JsonNode message : status.path("messages")) {
			found |= message.path("message").asText().equals("Node Linked contains 1 valid, 1 invalid and 0 unchecked links");
		}
		assertTrue("Status must report the node's links: " + status, found);

		// the checked links through the link checker resource
		JsonNode stats = call("GET", "/linkChecker/stats?nodeId=801&sid=" + SESSION, null, 200);
		assertEquals(1, stats.path("valid").asInt());
		assertEquals(1, stats.path("invalid").asInt());
		JsonNode pages = call("GET", "/linkChecker/pages?status=invalid&nodeId=801&sid=" + SESSION, null, 200);
		assertEquals(1, pages.path("numItems").asInt());
		JsonNode links = pages.path("items").path(0).path("links");
		assertEquals(1, links.size());
		assertEquals(base + "/ext/missing.html", links.path(0).path("url").asText());
		assertEquals("404", links.path(0).path("lastReason").asText());

		// check one URL
		JsonNode check = call("POST", "/linkChecker/check?sid=" + SESSION, "{\"url\":\"" + base + "/ext/ok.html\"}", 200);
		assertTrue(check.path("valid").asBoolean());

		// replace the invalid link in the page
		int linkId = links.path(0).path("id").asInt();
		call("POST", "/linkChecker/pages/801/links/" + linkId + "?wait=10000&sid=" + SESSION,
				"{\"url\":\"" + base + "/ext/ok.html\",\"scope\":\"page\"}", 200);
		try (Trx trx = new Trx()) {
			String text = DBUtils.select("SELECT value_text FROM `value` WHERE id = 801", rs -> rs.next() ? rs.getString(1) : null);
			assertTrue(text, !text.contains("missing.html") && text.contains(base + "/ext/ok.html"));
			trx.success();
		}

		// a page the user may not edit is refused
		call("POST", "/linkChecker/pages/801?sid=" + SESSION_NOPERM, "{\"items\":[{\"id\":" + linkId + ",\"lastStatus\":\"valid\"}]}", 403);
	}

	/**
	 * Replacing a link leaves a longer URL that starts with the link's URL as it is
	 */
	@Test
	public void testReplaceLinkKeepsLongerUrl() throws Exception {
		int linkId;
		try (Trx trx = new Trx()) {
			DBUtils.executeUpdate("INSERT INTO page (id, name, filename, folder_id, template_id, content_id, contentgroup_id) VALUES (802, 'Prefix', 'prefix.html', 801, 0, 802, 0)");
			DBUtils.executeUpdate("INSERT INTO contenttag (id, content_id, construct_id, name) VALUES (802, 802, 0, 'content')");
			DBUtils.executeUpdate("INSERT INTO `value` (id, part_id, contenttag_id, value_text) VALUES (802, 0, 802, 'See http://old.example/a and http://old.example/ab')");
			linkId = DBUtils.executeInsert("INSERT INTO external_link (content_id, contenttag_id, url) VALUES (802, 802, 'http://old.example/a')", new Object[0]).get(0);
			trx.success();
		}
		call("POST", "/linkChecker/pages/802/links/" + linkId + "?wait=10000&sid=" + SESSION, "{\"url\":\"http://new.example/a\",\"scope\":\"page\"}", 200);
		try (Trx trx = new Trx()) {
			assertEquals("See http://new.example/a and http://old.example/ab", DBUtils.select("SELECT value_text FROM `value` WHERE id = 802", rs -> rs.next() ? rs.getString(1) : null));
			trx.success();
		}
	}

	/**
	 * Publishing marks the page's task that completes on publish and writes the published version; restoring that
	 * version brings back the page's name and keeps the global ids of its tags
	 */
	@Test
	public void testPublishAndRestore() throws Exception {
		try (Trx trx = new Trx()) {
			DBUtils.executeUpdate("INSERT INTO page_task (page_id, task_id, complete, handle) VALUES (801, 'pub801', 'publish', 0)");
			DBUtils.executeUpdate("UPDATE contenttag SET uuid = 'R801.1' WHERE id = 801");
			trx.success();
		}
		call("POST", "/page/publish/801?sid=" + SESSION, "{}", 200);
		int published;
		try (Trx trx = new Trx()) {
			assertEquals(1, (int) DBUtils.select("SELECT handle FROM page_task WHERE task_id = 'pub801'", DBUtils.firstInt("handle")));
			published = DBUtils.select("SELECT timestamp FROM nodeversion WHERE o_type = 10007 AND o_id = 801 AND nodeversion = '1.0' AND published = 1",
					DBUtils.firstInt("timestamp"));
			DBUtils.executeUpdate("UPDATE contenttag SET uuid = 'R801.2' WHERE id = 801");
			trx.success();
		}
		// the next version gets its own second
		Thread.sleep(1100);
		call("POST", "/page/save/801?sid=" + SESSION, "{\"page\":{\"name\":\"Changed\"}}", 200);
		assertEquals("Links", call("POST", "/page/restore/801?version=" + published + "&sid=" + SESSION, null, 200).path("page").path("name").asText());
		try (Trx trx = new Trx()) {
			assertEquals("R801.2", DBUtils.select("SELECT uuid FROM contenttag WHERE id = 801", rs -> rs.next() ? rs.getString(1) : null));
			trx.success();
		}
	}

	/**
	 * A request failing with an exception is answered with 500 and its transaction is rolled back: it keeps no lock
	 */
	@Test
	public void testFailedRequestRollsBack() throws Exception {
		call("POST", "/page/save/801?sid=" + SESSION, "{\"page\":{\"name\":\"" + "x".repeat(300) + "\"}}", 500);
		try (Trx trx = new Trx()) {
			DBUtils.executeUpdate("SET innodb_lock_wait_timeout = 2");
			DBUtils.executeUpdate("UPDATE page SET description = 'free' WHERE id = 801");
			trx.success();
		}
	}

	/**
	 * Content staging with the shipped configuration: a content package is created below the configured file path
	 */
	@Test
	public void testContentStaging() throws Exception {
		java.io.File dir = new java.io.File(NodeConfigRuntimeConfiguration.getPreferences().getProperty("filepath"), "content/content-packages/rest801");
		FileUtils.deleteDirectory(dir);
		call("POST", "/content/package?sid=" + SESSION, "{\"name\":\"rest801\"}", 200);
		assertTrue(new java.io.File(dir, "package.json").isFile());
	}

	/**
	 * Exporting into a content package keeps an object file that cannot be read
	 */
	@Test
	public void testContentStagingKeepsUnreadableFile() throws Exception {
		java.io.File dir = new java.io.File(NodeConfigRuntimeConfiguration.getPreferences().getProperty("filepath"), "content/content-packages/rest804");
		FileUtils.deleteDirectory(dir);
		call("POST", "/content/package?sid=" + SESSION_ADMIN, "{\"name\":\"rest804\"}", 200);
		java.io.File broken = new java.io.File(dir, "page/broken.json");
		FileUtils.writeStringToFile(broken, "{", "UTF-8");
		call("POST", "/content/package/rest804/cms2fs?sid=" + SESSION_ADMIN, null, 200);
		assertTrue(broken.isFile());
	}

	/**
	 * The administrator that the schema seeds (user 1 in the root group, given no permission here) passes the type permission checks of
	 * usersnap, content staging (reading and changing packages) and the workflow integration, and is an administrator of the workflow engine
	 */
	@Test
	public void testSeededAdministrator() throws Exception {
		java.io.File dir = new java.io.File(NodeConfigRuntimeConfiguration.getPreferences().getProperty("filepath"), "content/content-packages/rest803");
		FileUtils.deleteDirectory(dir);
		assertEquals("key-801", call("GET", "/usersnap?sid=" + SESSION_ADMIN, null, 200).path("settings").path("apikey").asText());
		call("POST", "/content/package?sid=" + SESSION_ADMIN, "{\"name\":\"rest803\"}", 200);
		assertEquals("OK", call("POST", "/content/package/rest803/cms2fs?sid=" + SESSION_ADMIN, null, 200).path("responseInfo").path("responseCode").asText());
		call("GET", "/activiti/task/task803?sid=" + SESSION_ADMIN, null, 200);
		// bits 0 (user) and 2 (admin) of the workflow integration
		assertTrue(call("GET", "/perm/list/110?sid=" + SESSION_ADMIN, null, 200).path("groups").path("1").asText().matches("1.1.*"));
	}

	/**
	 * Without a session the request is refused (401), without the permission bit with 403
	 */
	@Test
	public void testRefused() throws Exception {
		assertEquals("AUTHREQUIRED", call("GET", "/usersnap", null, 401).path("responseInfo").path("responseCode").asText());
		assertEquals("AUTHREQUIRED", call("GET", "/usersnap?sid=nosuchsession", null, 401).path("responseInfo").path("responseCode").asText());
		assertEquals("PERMISSION", call("GET", "/usersnap?sid=" + SESSION_NOPERM, null, 403).path("responseInfo").path("responseCode").asText());
		assertEquals("PERMISSION", call("GET", "/activiti/task/task801?sid=" + SESSION_NOPERM, null, 403).path("responseInfo").path("responseCode").asText());
	}

	/**
	 * The page that a page of the channel links is syncable into the master node for a user with permission on it, for a user without is none
	 */
	@Test
	public void testSyncableObjects() throws Exception {
		String path = "/page/syncableObjects?ids=803&srcNodeId=802&dstNodeId=801&sid=";
		assertEquals(804, call("GET", path + SESSION, null, 200).path("pages").path(0).path("id").asInt());
		assertEquals(0, call("GET", path + SESSION_NOPERM, null, 200).path("pages").size());
	}

	/**
	 * A template that is not linked is answered with 409
	 */
	@Test
	public void testConflict() throws Exception {
		javax.ws.rs.core.Response response = new RestMappedExceptionMapper().toResponse(new TemplateNotLinkedException("not linked"));
		assertEquals(409, response.getStatus());
	}

	/**
	 * Do a request and check the status
	 * @param method method
	 * @param path path under /rest
	 * @param json body or null
	 * @param expectedStatus expected status
	 * @return response as JSON
	 */
	private static JsonNode call(String method, String path, String json, int expectedStatus) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + "/rest" + path)).header("Accept", "application/json");
		if (json != null) {
			request.header("Content-Type", "application/json").method(method, HttpRequest.BodyPublishers.ofString(json));
		} else {
			request.method(method, HttpRequest.BodyPublishers.noBody());
		}
		HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(method + " " + path + ": " + response.body(), expectedStatus, response.statusCode());
		return mapper.readTree(response.body());
	}
}
