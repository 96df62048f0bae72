package com.elbedor.contentnode.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.elbedor.api.lib.resolving.ResolverContextHandler;
import com.elbedor.contentnode.cluster.ClusterSupport;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.ContentNodeFixture;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.lib.license.LicenseChecker;
import com.elbedor.lib.render.RendererFactory;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Start-up of the JavaParserInvoker (and its shutdown, with the cluster support) and its answers: OK without action,
 * the rendered page for the action licenseCheck, the invalid-licence answer for every other action (no licence is
 * installed here).
 */
public class JavaParserInvokerTest {

	private static JavaParserInvoker invoker;

	@BeforeClass
	public static void setUp() throws Exception {
		ContentNodeFixture.setUp();
		try (Trx trx = new Trx()) {
			DBUtils.executeUpdate("REPLACE INTO nodesetup (name, intvalue) VALUES ('fixpageversions', 0)");
			trx.success();
		}
		invoker = new JavaParserInvoker();
		invoker.init();
	}

	/**
	 * init registers the renderer and the resolver context, checks the database and runs the
	 * requested background job
	 */
	@Test
	public void testInit() throws Exception {
		assertTrue(RendererFactory.getRenderer("content") != null);
		assertTrue(ResolverContextHandler.getContext("contentnode-resolver") != null);
		try (Trx trx = new Trx()) {
			assertEquals(0, (int) DBUtils.select("SELECT COUNT(*) c FROM nodesetup WHERE name = 'fixpageversions'", DBUtils.firstInt("c")));
			assertEquals(1, (int) DBUtils.select("SELECT COUNT(*) c FROM nodesetup WHERE name = 'globalprefix'", DBUtils.firstInt("c")));
			trx.success();
		}
	}

	/**
	 * With the cluster feature on, the start-up starts the cluster support and the shutdown stops it
	 */
	@Test
	public void testClusterSupport() throws Exception {
		JavaParserInvoker clustered = new JavaParserInvoker();

		NodeConfigRuntimeConfiguration.getPreferences().setFeature(Feature.CLUSTER, true);
		try {
			clustered.init();
			assertTrue(ClusterSupport.getInfo().isStarted());
			clustered.destroy();
			assertFalse(ClusterSupport.getInfo().isStarted());
		} finally {
			NodeConfigRuntimeConfiguration.getPreferences().setFeature(Feature.CLUSTER, false);
			ClusterSupport.stop();
		}
	}

	@Test
	public void testAnswers() throws Exception {
		assertEquals("status: OK\n\n", call(null, null));
		assertEquals("status: OK\n\n<h1>Welcome</h1>Hello welcome.html<footer>Footer text</footer> in Home", call("licenseCheck", "10007.901"));

		HttpServletResponse response = mock(HttpServletResponse.class);

		when(response.getWriter()).thenReturn(new PrintWriter(new StringWriter()));
		invoker.doGet(request("render", "10007.901"), response);
		verify(response).setStatus(HttpServletResponse.SC_FORBIDDEN);
		assertFalse(LicenseChecker.isValidLicense());

		HttpServletResponse denied = mock(HttpServletResponse.class);
		HttpServletRequest foreign = request(null, null);

		when(foreign.getRemoteAddr()).thenReturn("192.0.2.1");
		invoker.doGet(foreign, denied);
		verify(denied).sendError(HttpServletResponse.SC_FORBIDDEN, "Access denied for client 192.0.2.1");
	}

	/**
	 * Call the invoker from this machine
	 * @param action action parameter
	 * @param contentId contentid parameter
	 * @return answer
	 */
	private String call(String action, String contentId) throws Exception {
		HttpServletResponse response = mock(HttpServletResponse.class);
		StringWriter out = new StringWriter();

		when(response.getWriter()).thenReturn(new PrintWriter(out));
		invoker.doGet(request(action, contentId), response);
		return out.toString();
	}

	private HttpServletRequest request(String action, String contentId) {
		HttpServletRequest request = mock(HttpServletRequest.class, org.mockito.Mockito.RETURNS_DEEP_STUBS);

		when(request.getRemoteAddr()).thenReturn("127.0.0.1");
		when(request.getParameter("action")).thenReturn(action);
		when(request.getParameter("contentid")).thenReturn(contentId);
		return request;
	}
}
