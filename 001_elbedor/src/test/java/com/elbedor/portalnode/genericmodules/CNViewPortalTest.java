package com.elbedor.portalnode.genericmodules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elbedor.api.lib.datasource.WriteableDatasource;
import com.elbedor.lib.datasource.CNDatasource;
import com.elbedor.lib.datasource.CRTestSupport;
import com.elbedor.portalnode.PortalServlet;
import com.elbedor.portalnode.PortalTestSupport;
import com.elbedor.portalnode.PortalTestSupport.Response;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The module "cnview" (CNViewPortlet) on the page "cnview" of the shipped portal configuration,
 * through the PortalServlet: its view inside the content frame of the content server's back end,
 * and the view's callable action called as resource.
 */
public class CNViewPortalTest {

	private final static int TYPE = 10085;

	private static final String LOGIN = "cnviewtest";

	private static PortalServlet servlet;

	private static WriteableDatasource ds;

	private static Connection connect() throws Exception {
		return DriverManager.getConnection("jdbc:mysql://localhost:3306/node_db?sslMode=DISABLED", "node", "node");
	}

	@BeforeClass
	public static void startPortal() throws Exception {
		ds = (WriteableDatasource) CRTestSupport.createFactory().getInstance();
		CRTestSupport.cleanup(ds, TYPE);
		servlet = PortalTestSupport.startPortal();
		try (Connection c = connect(); PreparedStatement insert = c.prepareStatement(
				"INSERT INTO systemuser (login, firstname, lastname, active, password) VALUES (?, 'CN', 'View', 1, MD5('secret'))")) {
			insert.setString(1, LOGIN);
			insert.executeUpdate();
		}
	}

	@AfterClass
	public static void cleanup() throws Exception {
		CRTestSupport.cleanup(ds, TYPE);
		try (Connection c = connect(); PreparedStatement delete = c.prepareStatement("DELETE FROM systemuser WHERE login = ?")) {
			delete.setString(1, LOGIN);
			delete.executeUpdate();
		}
	}

	private Response request(String method, HttpSession session, String... params) throws Exception {
		Response response = new Response();

		servlet.service(PortalTestSupport.createRequest(method, session, params), response.response);
		return response;
	}

	/**
	 * @return the sid of a new session of the content server's back end
	 */
	private String login() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + System.getProperty("jetty.port") + "/backend/signin?do=31").openConnection();

		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("login=" + LOGIN + "&password=secret").getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("sid");
	}

	/**
	 * Without a session of the back end the view is shown alone; with the sid (kept in the
	 * application scope) the view is rendered into the content frame loaded from the back end
	 * @throws Exception
	 */
	@Test
	public void testContentFrame() throws Exception {
		HttpSession session = PortalTestSupport.createSession();
		String page = request("GET", session, "elbedor.pa", "portalpage", "p.page", "cnview").text.toString();

		assertTrue(page, page.contains("name=\"c.name.v\""));
		assertFalse(page, page.contains("gcnframe"));
		request("GET", session, "elbedor.rm", "cnview", "p.sid", login());
		page = request("GET", session).text.toString();
		int frame = page.indexOf("<div class=\"gcnframe\" data-do=\"17\">");

		assertTrue(page, frame >= 0 && page.indexOf("name=\"c.name.v\"", frame) > frame && !page.contains("$content"));
	}

	/**
	 * The callable action "add" runs as resource request of the module (resource id = action id)
	 * and creates the object with the name from the request, stripped of markup by the imp
	 * (ImpEncapsulateAction), answering with JSON; then the same action called on the server side
	 * @throws Exception
	 */
	@Test
	public void testCallableAction() throws Exception {
		HttpSession session = PortalTestSupport.createSession();

		request("GET", session, "elbedor.pa", "portalpage", "p.page", "cnview");
		// the action answers (CallableResponseAction) with the created object as JSON
		Response reply = request("GET", session, "elbedor.rs", "cnview", "elbedor.rsid", "add", "p.name", "<b>fromjs</b>");
		JSONObject json = new JSONObject(reply.text.toString());

		assertEquals("application/json", reply.response.getContentType());
		assertEquals("fromjs", json.getString("name"));
		assertTrue(json.getString("contentid"), json.getString("contentid").matches(TYPE + "\\.\\d+"));
		try (Connection c = ((CNDatasource) ds).getHandle().getDBHandle().getConnection(); PreparedStatement st = c.prepareStatement(
				"SELECT a.value_text FROM contentmap m, contentattribute a WHERE m.obj_type = ? AND a.contentid = m.contentid AND a.name = ?")) {
			st.setInt(1, TYPE);
			st.setString(2, "name");
			try (ResultSet rs = st.executeQuery()) {
				assertTrue(rs.next());
				assertEquals("fromjs", rs.getString(1));
				assertFalse(rs.next());
			}
		}
		// server side call through the portal property portal.modules.cnview.plugins.cnobjects.callableactions.add
		// (as in the request cycle, with an emulated portlet request that has no name) in the portal of the session
		com.elbedor.portalnode.portal.Portal portal = com.elbedor.portalnode.portal.PortalWrapper.getAnonymousPortal(session);

		assertTrue(portal != null);
		portal.setAsCurrentPortal();
		portal.setHttpRequest(PortalTestSupport.createRequest("GET", session));
		try {
			assertTrue(com.elbedor.portalnode.genericmodules.object.generator.CallableActionsInvoker.invoke("cnview", "cnobjects", "add"));
			assertFalse(com.elbedor.portalnode.genericmodules.object.generator.CallableActionsInvoker.invoke("cnview", "cnobjects", "nosuchaction"));
		} finally {
			portal.setHttpRequest(null);
			com.elbedor.portalnode.portal.Portal.unsetCurrentPortal();
		}
		try (Connection c = ((CNDatasource) ds).getHandle().getDBHandle().getConnection(); PreparedStatement st = c.prepareStatement(
				"SELECT COUNT(*) FROM contentmap WHERE obj_type = ?")) {
			st.setInt(1, TYPE);
			try (ResultSet rs = st.executeQuery()) {
				assertTrue(rs.next());
				assertEquals(2, rs.getInt(1));
			}
		}
	}
}
