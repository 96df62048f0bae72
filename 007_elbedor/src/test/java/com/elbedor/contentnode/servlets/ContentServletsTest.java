package com.elbedor.contentnode.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.elbedor.contentnode.contextlisteners.DBCheckContextListener;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.ContentNodeFixture;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * FileServlet, TidyServlet, the start-up check of the DBCheckContextListener and the global prefix.
 */
public class ContentServletsTest {

	@BeforeClass
	public static void setUp() throws Exception {
		ContentNodeFixture.setUp();
	}

	/**
	 * The stored binary is streamed with its type; an unknown id gives 404
	 */
	@Test
	public void testFileServlet() throws Exception {
		HttpServletRequest request = mock(HttpServletRequest.class);
		HttpServletResponse response = mock(HttpServletResponse.class);
		ByteArrayOutputStream body = new ByteArrayOutputStream();

		when(request.getParameter("sid")).thenReturn(ContentNodeFixture.SESSION);
		when(request.getParameter("id")).thenReturn("901");
		when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
			public void write(int b) {
				body.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener listener) {}
		});
		new FileServlet().doGet(request, response);
		verify(response).setContentType("text/plain");
		assertEquals("Hello file", body.toString("UTF-8"));

		HttpServletResponse notFound = mock(HttpServletResponse.class);

		when(request.getParameter("id")).thenReturn("999");
		new FileServlet().doGet(request, notFound);
		verify(notFound).setStatus(404);
	}

	/**
	 * The posted HTML is cleaned with the default tidy configuration (body only, XHTML), list items
	 * without bullet are merged into the one before
	 */
	@Test
	public void testTidyServlet() throws Exception {
		TidyServlet servlet = new TidyServlet();
		HttpServletRequest request = mock(HttpServletRequest.class);
		HttpServletResponse response = mock(HttpServletResponse.class);
		StringWriter out = new StringWriter();

		servlet.init();
		when(request.getReader()).thenReturn(new BufferedReader(new StringReader("<p>one<br><ul><li>a</li><li style=\"list-style: none\">b</ul>")));
		when(response.getWriter()).thenReturn(new PrintWriter(out));
		servlet.doPost(request, response);
		String html = out.toString().replaceAll("\\s+", "");

		assertEquals("<p>one<br/></p><ul><li>ab</li></ul>", html);
	}

	/**
	 * When the sequence of mapped global ids is behind the used ids, the start-up check moves it, and the generator
	 * of global ids continues from there
	 */
	@Test
	public void testStartupCheck() throws Exception {
		String prefix;

		try (Trx trx = new Trx()) {
			DBUtils.executeUpdate("DELETE FROM nodesetup WHERE name = 'globalprefix'");
			DBUtils.executeUpdate("INSERT INTO nodesetup (name, intvalue, textvalue) VALUES ('globalprefix', 0, '4321')");
			int next = DBUtils.select("SELECT COALESCE(MAX(id), 0) m FROM mappedglobalidsequence", DBUtils.firstInt("m")) + 50;

			DBUtils.executeUpdate("DELETE FROM mappedglobalid WHERE globalprefix = '4321'");
			DBUtils.executeUpdate("INSERT INTO mappedglobalid (globalprefix, globalid, localid, tablename) VALUES ('4321', ?, 901, 'page')", String.valueOf(next));
			trx.success();
			prefix = String.valueOf(next);
		}
		new DBCheckContextListener().contextInitialized(null);

		try (Trx trx = new Trx()) {
			assertTrue(DBUtils.select("SELECT MAX(id) m FROM mappedglobalidsequence", DBUtils.firstInt("m")) >= Integer.parseInt(prefix));
			assertTrue(DBUtils.select("SELECT generateMappedGlobalId() g", DBUtils.firstInt("g")) > Integer.parseInt(prefix));
			DBUtils.executeUpdate("DELETE FROM mappedglobalid WHERE globalprefix = '4321'");
			trx.success();
		}
	}

	/**
	 * The global prefix that the ActivationServlet ensures behind its licence check is generated
	 * once and kept
	 */
	@Test
	public void testGlobalPrefix() throws Exception {
		String prefix = UdateChecker.ensureGlobalPrefix();

		assertTrue(prefix.matches("[0-9]+"));
		assertEquals(prefix, UdateChecker.ensureGlobalPrefix());
	}
}
