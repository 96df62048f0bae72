package com.elbedor.portalnode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

import com.elbedor.portalnode.PortalTestSupport.Response;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Portal pages and URL mappings through the PortalServlet with the shipped portal configuration
 * (pages "home" and "second", mappings /page/&lt;id&gt; and /files/&lt;path&gt;).
 */
public class PortalPagesTest {

	private static PortalServlet servlet;

	/**
	 * Start the portal
	 * @throws Exception
	 */
	@BeforeClass
	public static void startPortal() throws Exception {
		servlet = PortalTestSupport.startPortal();
	}

	private static String get(HttpSession session, String pathInfo, String... params) throws Exception {
		HttpServletRequest request = PortalTestSupport.createRequest("GET", session, params);
		when(request.getPathInfo()).thenReturn(pathInfo);
		when(request.getRequestURI()).thenReturn("/portal" + pathInfo);
		Response response = new Response();
		servlet.service(request, response.response);
		return response.text.toString();
	}

	/**
	 * A mapped path switches the page, the page's links are generated as mapped paths, and the
	 * user's page setting keeps the page for the session
	 * @throws Exception
	 */
	@Test
	public void testPageSwitchThroughMappedPath() throws Exception {
		HttpSession session = PortalTestSupport.createSession();
		String page = get(session, "/");
		assertTrue(page, page.contains("<h2 class=\"page\">home: Home page</h2>"));
		assertTrue(page, page.contains("<a href=\"/portal/page/second?elbedor.pb=\">second</a>"));

		page = get(session, "/page/second");
		assertTrue(page, page.contains("<h2 class=\"page\">second: Second page</h2>"));
		// the builder is maximized in the position "left" of the second page
		assertTrue(page, page.contains("<div id=\"pos-left\"><div id=\"portlet-builder\"><div class=\"templatebuilder\">"));
		assertTrue(page, page.contains("<div id=\"pos-main\"><div id=\"portlet-hello\">"));

		assertTrue(get(session, "/").contains("<h2 class=\"page\">second: Second page</h2>"));
		assertTrue(get(PortalTestSupport.createSession(), "/").contains("<h2 class=\"page\">home: Home page</h2>"));
	}

	/**
	 * A render URL of the builder is generated as mapped path with its value URL-encoded; following it gives the
	 * builder the value it was made from (the live template makes the URL and shows the parameter)
	 * @throws Exception
	 */
	@Test
	public void testMappedPathRoundTrip() throws Exception {
		HttpSession session = PortalTestSupport.createSession();
		servlet.service(PortalTestSupport.createRequest("POST", session, "elbedor.am", "livebuilder", "elbedor.pb", "main", "p.templateContent",
				"#set($u = $javax.portlet.response.createRenderURL())$!u.setParameter('path', 'gen/x y+z.txt')<a class=\"gen\" href=\"$u\">"
						+ "$!javax.portlet.request.getParameter('path')</a>"), new Response().response);
		// the template loader and Velocity check the file for modifications once a second
		Thread.sleep(2100);
		assertTrue(get(session, "/page/second").contains("<a class=\"gen\" href=\"/portal/files/gen/x+y%2Bz.txt?elbedor.pb=left\"></a>"));
		HttpServletRequest request = PortalTestSupport.createRequest("GET", session, "elbedor.pb", "left");
		when(request.getPathInfo()).thenReturn("/files/gen/x+y+z.txt");
		when(request.getRequestURI()).thenReturn("/portal/files/gen/x+y%2Bz.txt");
		Response response = new Response();
		servlet.service(request, response.response);
		assertTrue(response.text.toString(), response.text.toString().contains("<a class=\"gen\" href=\"/portal/files/gen/x+y%2Bz.txt?elbedor.pb=left\">gen/x y+z.txt</a>"));
	}

	/**
	 * The portal action portletpositionchange moves portlets between the positions of the
	 * current page of one user only
	 * @throws Exception
	 */
	@Test
	public void testPortletPositionChange() throws Exception {
		HttpSession session = PortalTestSupport.createSession();
		String page = get(session, "/", "elbedor.pa", "portletpositionchange", "p.positions", "left", "p.positions", "modules", "p.left", "builder",
				"p.left", "hello", "p.modules", "views");
		assertTrue(page, page.contains("<div id=\"pos-left\"><div id=\"portlet-builder\">Please maximize for content !</div><div id=\"portlet-hello\">"));
		assertTrue(page, page.contains("<div id=\"pos-modules\"><div id=\"portlet-views\">"));
		assertFalse(page, page.contains("<div id=\"portlet-dates\">"));
		assertTrue(get(PortalTestSupport.createSession(), "/").contains("<div id=\"portlet-dates\">"));
	}
}
