/*
 * Tests the object info module of the shipped portal through the PortalServlet. startPortal
 * creates one object of type 10096 with a name and a description in the content repository
 * datasource, keeps its content id and only then starts the portal; cleanup clears the type again.
 * Each test uses its own session and sends a POST action carrying p.action show and the content id
 * before any render that must show the object, because the following plain GET renders the state
 * that action left. testViews switches between the name and type views; testFullMode asks for the
 * binary window state and the raw view.
 */
package com.elbedor.portalnode.genericmodules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elbedor.api.lib.datasource.WriteableDatasource;
import com.elbedor.lib.content.ElbedorContentObject;
import com.elbedor.lib.datasource.CRTestSupport;
import com.elbedor.portalnode.PortalServlet;
import com.elbedor.portalnode.PortalTestSupport;
import com.elbedor.portalnode.PortalTestSupport.Response;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The views of one object in the object info module of the shipped portal configuration.
 */
public class ObjectInfoModuleTest {

	/**
	 * Object type of the one test object; setup and teardown both hand it to
	 * CRTestSupport.cleanup.
	 */
	private final static int TYPE = 10096;

	private static PortalServlet servlet;

	private static WriteableDatasource ds;

	private static String contentId;

	@BeforeClass
	public static void startPortal() throws Exception {
		ds = (WriteableDatasource) CRTestSupport.createFactory().getInstance();
		// Cleared before inserting as well as after the class, so the tests start from the same
		// state of this type however the last run ended.
		CRTestSupport.cleanup(ds, TYPE);
		Map values = new HashMap();

		values.put("obj_type", Integer.valueOf(TYPE));
		values.put("name", "zulu");
		values.put("description", "the last one");
		ElbedorContentObject object = (ElbedorContentObject) ds.create(values);

		ds.insert(Collections.singletonList(object));
		// Read after the insert and sent as p.contentid by both tests.
		contentId = object.getContentId();
		servlet = PortalTestSupport.startPortal();
	}

	@AfterClass
	public static void cleanup() throws Exception {
		CRTestSupport.cleanup(ds, TYPE);
	}

	/**
	 * Parameters come as name/value pairs; the method returns only the character output written to
	 * the response.
	 */
	private String request(String method, HttpSession session, String... params) throws Exception {
		Response response = new Response();

		servlet.service(PortalTestSupport.createRequest(method, session, params), response.response);
		return response.text.toString();
	}

	/**
	 * The object chosen by the event is shown in the selected view; selecting another view shows that one
	 * @throws Exception
	 */
	@Test
	public void testViews() throws Exception {
		HttpSession session = PortalTestSupport.createSession();
		String page = request("GET", session);

		assertTrue(page, page.contains("<p class=\"noobject\">No object chosen</p>"));
		assertTrue(page, page.contains(">type</a></li>"));
		// The action chooses the object; the next GET renders it in the view selected first, which
		// shows name and description.
		request("POST", session, "elbedor.am", "info", "elbedor.pb", "modules", "p.action", "show", "p.contentid", contentId);
		page = request("GET", session);
		assertTrue(page, page.contains("<div class=\"selectedview\"><h3 class=\"name\">zulu</h3><p class=\"description\">the last one</p></div>"));
		request("POST", session, "elbedor.am", "info", "elbedor.pb", "modules", "p.action", "select", "p.view", "type");
		page = request("GET", session);
		// The type view prints the object type, here "Type 10096", and replaces the name view.
		assertTrue(page, page.contains("<div class=\"selectedview\"><p class=\"type\">Type " + TYPE + "</p></div>"));
		assertFalse(page, page.contains("<h3 class=\"name\">"));
	}

	/**
	 * The binary window state renders the module in full mode: the requested view alone, with its content type
	 * @throws Exception
	 */
	@Test
	public void testFullMode() throws Exception {
		HttpSession session = PortalTestSupport.createSession();

		request("POST", session, "elbedor.am", "info", "elbedor.pb", "modules", "p.action", "show", "p.contentid", contentId);
		Response response = new Response();

		servlet.service(PortalTestSupport.createRequest("GET", session, "elbedor.rm", "info", "elbedor.ws", "binary", "p.view", "raw"), response.response);
		assertEquals("text/plain", response.response.getContentType());
		// Joining byte and character output checks the whole body whichever stream the module
		// writes to; it must be exactly the object's name.
		assertEquals("zulu", response.bytes + response.text.toString());
	}
}
