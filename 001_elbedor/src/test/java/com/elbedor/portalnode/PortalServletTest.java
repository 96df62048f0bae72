package com.elbedor.portalnode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elbedor.portalnode.PortalTestSupport.Response;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.servlet.http.HttpSession;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Requests through the PortalServlet with the shipped portal configuration (WEB-INF/config).
 */
public class PortalServletTest {

	private static PortalServlet servlet;

	/**
	 * Start the portal
	 * @throws Exception
	 */
	@BeforeClass
	public static void startPortal() throws Exception {
		servlet = PortalTestSupport.startPortal();
	}

	/**
	 * A page request renders the layout template of the first portal page with the modules in its positions
	 * @throws Exception
	 */
	@Test
	public void testPageRendersLayoutWithModules() throws Exception {
		Response response = new Response();
		servlet.service(PortalTestSupport.createRequest("GET", PortalTestSupport.createSession()), response.response);
		String page = response.text.toString();
		assertTrue(page, page.contains("<h1>Elbedor Portal</h1>"));
		assertTrue(page, page.contains("Language: en"));
		assertTrue(page, page.contains("Numbers: 3.14, 1.46 MB"));
		assertTrue(page, page.contains("<div id=\"pos-left\"><div id=\"portlet-builder\">Please maximize for content !</div></div>"));
		assertTrue(page, page.contains("action=\"/portal?elbedor.am=livebuilder&elbedor.pb=main&elbedor.ts="));
	}

	/**
	 * An action of the template builder writes the live template, which is rendered on the page
	 * @throws Exception
	 */
	@Test
	public void testActionWritesLiveTemplate() throws Exception {
		HttpSession session = PortalTestSupport.createSession();
		Response response = new Response();
		servlet.service(PortalTestSupport.createRequest("POST", session, "elbedor.am", "livebuilder", "elbedor.pb", "main", "p.templateContent",
				"Sum #set($a = 20 + 22)$a in $portal.language.id"), response.response);
		assertEquals("Sum #set($a = 20 + 22)$a in $portal.language.id", new String(Files.readAllBytes(new File("/tmp/elbedor-live/dynamicTemplate.vm")
				.toPath()), StandardCharsets.UTF_8));
		// the template loader and Velocity check the file for modifications once a second
		Thread.sleep(2100);
		response = new Response();
		servlet.service(PortalTestSupport.createRequest("GET", session), response.response);
		assertTrue(response.text.toString(), response.text.toString().contains("<div class=\"livetemplate\">Sum 42 in en</div>"));
	}

	/**
	 * A resource request is served by the module from its portlet application; WEB-INF is refused
	 * @throws Exception
	 */
	@Test
	public void testServeResource() throws Exception {
		Response response = new Response();
		servlet.service(PortalTestSupport.createRequest("GET", PortalTestSupport.createSession(), "elbedor.rs", "livebuilder", "elbedor.rsid",
				"/index.html"), response.response);
		assertTrue(response.bytes.toString("UTF-8").contains("<h1>elbedor</h1>"));
		try {
			servlet.service(PortalTestSupport.createRequest("GET", PortalTestSupport.createSession(), "elbedor.rs", "livebuilder", "elbedor.rsid",
					"/WEB-INF/web.xml"), new Response().response);
			org.junit.Assert.fail("WEB-INF was served");
		} catch (javax.servlet.ServletException e) {
			// expected
		}
	}

	/**
	 * Text that a module writes for a resource request reaches the response (the content portlet's rendered block)
	 * @throws Exception
	 */
	@Test
	public void testServeTextResource() throws Exception {
		Response response = new Response();
		servlet.service(PortalTestSupport.createRequest("GET", PortalTestSupport.createSession(), "elbedor.rs", "contentnew", "elbedor.rsid",
				"elbedor.resource.render", "p.content", "Block one"), response.response);
		assertEquals("Block one", response.text.toString());
		assertEquals("text/plain", response.response.getContentType());
	}

	/**
	 * A request without Host header (HTTP/1.0) gets the anonymous user of the domain "*" and the page
	 * @throws Exception
	 */
	@Test
	public void testPageWithoutHostHeader() throws Exception {
		javax.servlet.http.HttpServletRequest request = PortalTestSupport.createRequest("GET", PortalTestSupport.createSession());
		org.mockito.Mockito.when(request.getHeader("host")).thenReturn(null);
		Response response = new Response();
		servlet.service(request, response.response);
		assertTrue(response.text.toString(), response.text.toString().contains("<h1>Elbedor Portal</h1>"));
	}

	/**
	 * An action for an unknown module is logged and the page is rendered anyway
	 * @throws Exception
	 */
	@Test
	public void testActionForUnknownModule() throws Exception {
		Response response = new Response();
		servlet.service(PortalTestSupport.createRequest("GET", PortalTestSupport.createSession(), "elbedor.am", "nosuchmodule"), response.response);
		assertTrue(response.text.toString().contains("<h1>Elbedor Portal</h1>"));
	}

	/**
	 * An ajax reload without session answers that the session is invalid
	 * @throws Exception
	 */
	@Test
	public void testAjaxReloadWithoutSession() throws Exception {
		Response response = new Response();
		servlet.service(PortalTestSupport.createRequest("GET", null, "elbedor.rl", "true"), response.response);
		assertEquals("[{\"functionName\":\"ELBEDOR.invalidSession\"}]", response.text.toString());
	}

	/**
	 * The licence check is active and grants no licence here
	 */
	@Test
	public void testNoLicence() {
		assertTrue(PortalServlet.isLicenseCheckActive());
		PortalServlet.LicenseCheckResult result = PortalServlet.checkLicense(false, null, null, null, null);
		assertFalse(result.containsFeature(4));
		assertEquals(PortalServlet.LICENSE_MISSING, result.getLicenseResult());
	}
}
