/*
 * Checks that the activation servlet and the licence check of the shared servlet base both answer
 * with status 403 when there is no valid licence. The fixture is set up once for the class before
 * the test runs.
 */
package com.elbedor.contentnode.servlets;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.elbedor.contentnode.object.ContentNodeFixture;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The licence checks of the ActivationServlet and the content server servlets stay in force:
 * without licence they answer with the invalid-licence page.
 */
public class ActivationServletTest {

	@BeforeClass
	public static void setUp() throws Exception {
		ContentNodeFixture.setUp();
	}

	@Test
	public void testInvalidLicense() throws Exception {
		HttpServletRequest request = mock(HttpServletRequest.class);
		HttpServletResponse response = mock(HttpServletResponse.class);

		// getWriter on a bare mock returns null, so the servlet gets a writer backed by a
		// StringWriter for the page it writes.
		when(response.getWriter()).thenReturn(new PrintWriter(new StringWriter()));
		new ActivationServlet().doGet(request, response);
		verify(response).setStatus(HttpServletResponse.SC_FORBIDDEN);

		assertFalse(AbstractElbedorContentNodeServlet.hasValidLicense());
		// This is a fresh mock, so the verify below sees only the status set by checkLicenseKey
		// and not the one from doGet.
		HttpServletResponse other = mock(HttpServletResponse.class);

		when(other.getWriter()).thenReturn(new PrintWriter(new StringWriter()));
		// The base class is abstract, so an empty anonymous subclass gives access to
		// checkLicenseKey, which is expected to return true here.
		assertTrue("the licence is invalid", new AbstractElbedorContentNodeServlet() {
			private static final long serialVersionUID = 1L;
		}.checkLicenseKey(request, other, true));
		verify(other).setStatus(HttpServletResponse.SC_FORBIDDEN);
	}
}
