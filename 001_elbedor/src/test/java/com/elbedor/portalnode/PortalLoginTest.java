/*
 * Logs a user into the started portal by form post and out again, checking the rendered page and
 * the session cookie. Before all tests, the user row is inserted straight into the content
 * server's systemuser table, with the password stored as the MD5 hash of secret; after all tests
 * it is removed. The logins below succeed only through that row. One test passes the logged-in
 * user object in the session through Java serialization, to show that a restored session still
 * counts as logged in.
 */
package com.elbedor.portalnode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.verify;

import com.elbedor.portalnode.PortalTestSupport.Response;
import com.elbedor.portalnode.user.GCNUser;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Collections;
import javax.servlet.http.HttpSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Form login and logout through the configured authentication system (GCN back end stand-in on
 * the content server's user table).
 */
public class PortalLoginTest {

	/**
	 * The login name is shared by setUp, the tests and tearDown.
	 */
	private static final String LOGIN = "portallogintest";

	private static PortalServlet servlet;

	/**
	 * Opens a direct JDBC connection to node_db, bypassing the portal; it is used only to add and
	 * remove the test user.
	 */
	private static Connection connect() throws Exception {
		return DriverManager.getConnection("jdbc:mysql://localhost:3306/node_db?sslMode=DISABLED", "node", "node");
	}

	/**
	 * Start the portal and create the user
	 * @throws Exception
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		servlet = PortalTestSupport.startPortal();
		try (Connection connection = connect(); PreparedStatement insert = connection.prepareStatement(
				"INSERT INTO systemuser (login, firstname, lastname, active, password) VALUES (?, 'Portal', 'Test', 1, MD5('secret'))")) {
			insert.setString(1, LOGIN);
			insert.executeUpdate();
		}
	}

	/**
	 * Remove the user
	 * @throws Exception
	 */
	@AfterClass
	public static void tearDown() throws Exception {
		try (Connection connection = connect(); PreparedStatement delete = connection.prepareStatement("DELETE FROM systemuser WHERE login = ?")) {
			delete.setString(1, LOGIN);
			delete.executeUpdate();
		}
	}

	/**
	 * Login with p.login/p.password, then logout with p.logout=true
	 * @throws Exception
	 */
	@Test
	public void testLoginAndLogout() throws Exception {
		HttpSession session = PortalTestSupport.createSession();
		Response response = new Response();
		// A POST carrying p.login and p.password is the form login.
		servlet.service(PortalTestSupport.createRequest("POST", session, "p.login", LOGIN, "p.password", "secret"), response.response);
		assertTrue(response.text.toString(), response.text.toString().contains("Logged in as: " + LOGIN));
		// The login must also set a non-empty GCN_SESSION_SECRET cookie; verify checks the mocked
		// response for that call.
		verify(response.response).addCookie(argThat(cookie -> "GCN_SESSION_SECRET".equals(cookie.getName()) && cookie.getValue().length() > 0));

		response = new Response();
		// A plain GET in the same session shows that the login was kept in the session.
		servlet.service(PortalTestSupport.createRequest("GET", session), response.response);
		assertTrue(response.text.toString().contains("Logged in as: " + LOGIN));

		response = new Response();
		// p.logout=true ends the login for this session.
		servlet.service(PortalTestSupport.createRequest("GET", session, "p.logout", "true"), response.response);
		assertFalse(response.text.toString().contains("Logged in as"));
		// After logout, the login form is rendered in place of the user line.
		assertTrue(response.text.toString().contains("<form class=\"login\""));
	}

	/**
	 * A session written and read back (as on a restart) keeps its logged in user
	 * @throws Exception
	 */
	@Test
	public void testRestoredSession() throws Exception {
		HttpSession session = PortalTestSupport.createSession();
		servlet.service(PortalTestSupport.createRequest("POST", session, "p.login", LOGIN, "p.password", "secret"), new Response().response);
		// Each GCNUser attribute is replaced by a copy read back from its serialized bytes, as a
		// session saved across a restart would be. The page must still show the user afterwards.
		for (String name : Collections.list(session.getAttributeNames())) {
			if (session.getAttribute(name) instanceof GCNUser) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
					out.writeObject(session.getAttribute(name));
				}
				session.setAttribute(name, new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());
			}
		}
		Response response = new Response();
		servlet.service(PortalTestSupport.createRequest("GET", session), response.response);
		assertTrue(response.text.toString(), response.text.toString().contains("Logged in as: " + LOGIN));
	}

	/**
	 * An unknown user is not logged in
	 * @throws Exception
	 */
	@Test
	public void testUnknownUser() throws Exception {
		// A login with a name not in systemuser leaves the session logged out.
		Response response = new Response();
		servlet.service(PortalTestSupport.createRequest("POST", PortalTestSupport.createSession(), "p.login", "nosuchuser", "p.password", "x"),
				response.response);
		// The login form is shown again instead of the user line.
		assertTrue(response.text.toString().contains("<form class=\"login\""));
	}
}
