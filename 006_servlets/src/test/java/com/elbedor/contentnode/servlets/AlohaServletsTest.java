package com.elbedor.contentnode.servlets;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.ContentNodeFixture;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.lib.etc.NodePreferences;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.InOrder;

/**
 * The AlohaTagServlet renders a template in the scope of a page for the inline editor; the
 * AlohaRedirectServlet redirects to the static resources, with path prefixes only.
 */
public class AlohaServletsTest {

	@BeforeClass
	public static void setUp() throws Exception {
		ContentNodeFixture.setUp();
	}

	/**
	 * The content tag is rendered as block with an editable, both listed in the JSON answer
	 */
	@Test
	public void testRenderTag() throws Exception {
		HttpServletRequest request = mock(HttpServletRequest.class);
		HttpServletResponse response = mock(HttpServletResponse.class);
		StringWriter out = new StringWriter();

		when(request.getParameter("sid")).thenReturn(ContentNodeFixture.SESSION);
		when(request.getParameter("realid")).thenReturn("901");
		when(request.getParameter("template")).thenReturn("<node content> <node page.url>");
		when(response.getWriter()).thenReturn(new PrintWriter(out));

		new AlohaTagServlet().doGet(request, response);

		// the writer is taken after the content type is set, so that it writes in its charset
		InOrder order = inOrder(response);
		order.verify(response).setContentType("text/html");
		order.verify(response).getWriter();
		JsonNode json = new ObjectMapper().readTree(out.toString());

		assertEquals("<div id=\"block_901\"><div id=\"editable_901\">Hello welcome.html</div></div> /?sid=testsession901&realid=901",
				json.get("content").getTextValue());
		assertEquals("editable_901", json.get("editables").get(0).get("id").getTextValue());
		assertEquals("content", json.get("blocks").get(0).get("tagname").getTextValue());
	}

	/**
	 * A template of the markup language 1 (HTML, seeded by the schema) is rendered with its content type
	 */
	@Test
	public void testSeededMarkupLanguage() throws Exception {
		HttpServletRequest request = mock(HttpServletRequest.class);
		HttpServletResponse response = mock(HttpServletResponse.class);

		when(request.getParameter("sid")).thenReturn(ContentNodeFixture.SESSION);
		when(request.getParameter("realid")).thenReturn("901");
		when(request.getParameter("template")).thenReturn("<node page.name>");
		when(response.getWriter()).thenReturn(new PrintWriter(new StringWriter()));
		try (Trx trx = new Trx()) {
			DBUtils.executeUpdate("UPDATE template SET ml_id = 1 WHERE id = 901");
			trx.success();
		}
		try {
			new AlohaTagServlet().doGet(request, response);
		} finally {
			try (Trx trx = new Trx()) {
				DBUtils.executeUpdate("UPDATE template SET ml_id = 901 WHERE id = 901");
				trx.success();
			}
		}
		verify(response).setContentType("text/html");
	}

	/**
	 * A proxy prefix holds for its request only: afterwards the configured prefixes are back
	 */
	@Test
	public void testProxyPrefix() throws Exception {
		HttpServletRequest request = mock(HttpServletRequest.class);
		HttpServletResponse response = mock(HttpServletResponse.class);
		NodePreferences prefs = NodeConfigRuntimeConfiguration.getPreferences();
		String stagPrefix = prefs.getProperty("contentnode.global.config.stag_prefix");

		when(request.getParameter("sid")).thenReturn(ContentNodeFixture.SESSION);
		when(request.getParameter("realid")).thenReturn("999");
		when(request.getParameter("template")).thenReturn("<node content>");
		when(request.getParameter("proxyprefix")).thenReturn("/p");
		new AlohaTagServlet().doGet(request, response);
		verify(response).setStatus(HttpServletResponse.SC_NOT_FOUND);
		assertEquals("/", stagPrefix);
		assertEquals(stagPrefix, prefs.getProperty("contentnode.global.config.stag_prefix"));
	}

	/**
	 * An unknown page gives 404, a request without session 401
	 */
	@Test
	public void testErrors() throws Exception {
		HttpServletRequest request = mock(HttpServletRequest.class);
		HttpServletResponse response = mock(HttpServletResponse.class);

		when(request.getParameter("sid")).thenReturn(ContentNodeFixture.SESSION);
		when(request.getParameter("realid")).thenReturn("999");
		when(request.getParameter("template")).thenReturn("<node content>");
		when(response.getWriter()).thenReturn(new PrintWriter(new StringWriter()));
		new AlohaTagServlet().doGet(request, response);
		verify(response).setStatus(HttpServletResponse.SC_NOT_FOUND);

		HttpServletRequest noSession = mock(HttpServletRequest.class);
		HttpServletResponse denied = mock(HttpServletResponse.class);

		new AlohaTagServlet().doGet(noSession, denied);
		verify(denied).sendError(HttpServletResponse.SC_UNAUTHORIZED, "A valid session id (sid) is required");
	}

	/**
	 * A path prefix is put in front of the webapp prefix, anything else is ignored
	 */
	@Test
	public void testRedirect() throws Exception {
		AlohaRedirectServlet servlet = new AlohaRedirectServlet();

		servlet.init();
		NodeConfigRuntimeConfiguration.getPreferences().setProperty("contentnode.global.config.portletapp_prefix", "/app/");
		try {
			HttpServletRequest request = mock(HttpServletRequest.class);
			HttpServletResponse response = mock(HttpServletResponse.class);

			when(request.getPathInfo()).thenReturn("/lib/aloha.js");
			when(request.getParameter("proxyprefix")).thenReturn("/proxy");
			servlet.doGet(request, response);
			verify(response).sendRedirect("/proxy/app/static/lib/aloha.js");

			HttpServletResponse other = mock(HttpServletResponse.class);

			when(request.getParameter("proxyprefix")).thenReturn("//elsewhere.test");
			servlet.doGet(request, other);
			verify(other).sendRedirect("/app/static/lib/aloha.js");
		} finally {
			NodeConfigRuntimeConfiguration.getPreferences().setProperty("contentnode.global.config.portletapp_prefix", "/");
		}
	}

	/**
	 * A request to the mapping itself, without path info, is redirected to the static directory
	 */
	@Test
	public void testRedirectWithoutPathInfo() throws Exception {
		AlohaRedirectServlet servlet = new AlohaRedirectServlet();
		HttpServletResponse response = mock(HttpServletResponse.class);

		servlet.init();
		servlet.doGet(mock(HttpServletRequest.class), response);
		verify(response).sendRedirect("/static");
	}
}
