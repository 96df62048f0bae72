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
