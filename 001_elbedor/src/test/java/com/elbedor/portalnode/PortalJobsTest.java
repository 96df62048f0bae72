/*
 * Runs four separate checks against a portal that is started once and shared by all tests. Portal
 * actions fire an event whose reaction changes the rendered layout. The datasource-backed
 * remember-me store saves and refuses tokens. The update check job is judged by the lines it logs.
 * Version.main is checked by its console output. Each request is a mocked request served into a
 * Response whose text is searched for markup. The update check test replaces PortalTestSupport's
 * shared update server and does not restore it.
 */
package com.elbedor.portalnode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.elbedor.portalnode.PortalTestSupport.Response;
import com.elbedor.portalnode.auth.rememberme.DatasourceStore;
import com.elbedor.portalnode.auth.rememberme.DuplicateKeyException;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import javax.servlet.http.HttpSession;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;

/**
 * Events and reactions, remember-me tokens, the update check and Version.main, run in the
 * started portal.
 */
public class PortalJobsTest {

	/**
	 * Started once in setUp and shared by all tests.
	 */
	private static PortalServlet servlet;

	/**
	 * Start the portal
	 * @throws Exception
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		servlet = PortalTestSupport.startPortal();
	}

	/**
	 * The portal action "r" triggers the event onGreet for a portlet in its position, the pnode's
	 * reaction sets a module parameter shown in the layout; so does the portal action
	 * "triggerEvent" with an event parameter
	 * @throws Exception
	 */
	@Test
	public void testReactionSetsModuleParameter() throws Exception {
		HttpSession session = PortalTestSupport.createSession();
		Response response = new Response();
		// The first request has no action and shows the default greeting.
		servlet.service(PortalTestSupport.createRequest("GET", session), response.response);
		assertTrue(response.text.toString().contains("<p class=\"greeting\">Welcome</p>"));
		response = new Response();
		// elbedor.pa selects the portal action r. The p.-prefixed pairs name the page, position,
		// portlet and the portlet action greet that fires onGreet.
		servlet.service(PortalTestSupport.createRequest("GET", session, "elbedor.pa", "r", "p.portalpage", "home", "p.position", "left", "p.portlet",
				"builder", "p.action", "greet"), response.response);
		assertTrue(response.text.toString(), response.text.toString().contains("<p class=\"greeting\">Hello again</p>"));
		response = new Response();
		// The same session reaches the event another way: triggerEvent names it directly and
		// passes p.who, which the reaction shows instead of the fixed text.
		servlet.service(PortalTestSupport.createRequest("GET", session, "elbedor.pa", "triggerEvent", "p.event", "onGreet", "p.who", "Rita"),
				response.response);
		assertTrue(response.text.toString(), response.text.toString().contains("<p class=\"greeting\">Rita</p>"));
	}

	/**
	 * Remember-me tokens are stored, found, refused twice and deleted in the writeable datasource
	 * @throws Exception
	 */
	@Test
	public void testRememberMeTokens() throws Exception {
		DatasourceStore store = new DatasourceStore();
		Properties properties = new Properties();
		properties.setProperty("datasourceid", "CN");
		properties.setProperty("objecttype", "10901");
		properties.setProperty("maxage", "3600000");
		store.init(properties);
		// nanoTime makes the key new on each run, so a key left behind by an earlier run cannot
		// cause the duplicate error.
		String key = "key" + System.nanoTime();
		store.storeKeyWithUserToken(key, "token-of-rita");
		assertEquals("token-of-rita", store.getUserTokenForKey(key));
		try {
			// A second store under the same key must throw DuplicateKeyException and must not
			// overwrite the first token.
			store.storeKeyWithUserToken(key, "other");
			fail("duplicate key was stored");
		} catch (DuplicateKeyException e) {
			// expected
		}
		store.deleteToken(key);
		assertNull(store.getUserTokenForKey(key));
		// An unknown key gives null rather than an exception.
		assertNull(store.getUserTokenForKey("unknownkey"));
	}

	/**
	 * The update check asks the update server stand-in and logs whether updates are available
	 * @throws Exception
	 */
	@Test
	public void testUpdateCheck() throws Exception {
		// Collects every message logged by UpdateChecker so that the test can look for the result
		// line.
		final List<String> messages = new Vector<String>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				messages.add(String.valueOf(event.getMessage()));
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		// The appender is removed in finally so that it does not stay on the shared logger for
		// later tests.
		Logger.getLogger(UpdateChecker.class).addAppender(appender);
		try {
			// Only getJobDetail is stubbed; UpdateChecker gets its license from the job data.
			JobExecutionContext context = mock(JobExecutionContext.class);
			JobDetail detail = new JobDetail("productUpdateChecker", "DEFAULT", UpdateChecker.class);
			detail.getJobDataMap().put("license", PortalServlet.getLicense(null));
			when(context.getJobDetail()).thenReturn(detail);
			new UpdateChecker().execute(context);
			assertTrue(messages.toString(), messages.contains("updates are available. logon to http://www.vendor.example/infoportal for further information."));
			PortalTestSupport.updateServer.stop();
			// The new server is built with the same numbers as the version line asserted in
			// testVersionMain. It is started on the same port, so the second check must report
			// everything up-to-date.
			PortalTestSupport.updateServer = new updatebackend.UpdateBackendServer(4, 12213);
			PortalTestSupport.updateServer.start(PortalTestSupport.updatePort);
			new UpdateChecker().execute(context);
			assertTrue(messages.toString(), messages.contains("everything up-to-date."));
		} finally {
			Logger.getLogger(UpdateChecker.class).removeAppender(appender);
		}
	}

	/**
	 * Version.main prints the version line
	 */
	@Test
	public void testVersionMain() {
		// System.out is restored in finally even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer));
		try {
			Version.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The buffer must equal the line exactly, so main must print it without a line separator.
		assertEquals("Elbedor Portal.Node, Version 4, BUILD 12213 (natori)", buffer.toString());
	}
}
