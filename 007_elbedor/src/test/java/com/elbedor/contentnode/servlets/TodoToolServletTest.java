package com.elbedor.contentnode.servlets;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.elbedor.api.lib.expressionparser.ExpressionParser;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.contentnode.object.ContentNodeFixture;
import com.elbedor.contentnode.replicatenodedb.ReplicatorTest;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;

import java.util.Collection;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The TodoToolServlet synchronizes the users into the todo datasource and creates a todo entry
 * for them (configured here as the portal configuration would do it).
 */
public class TodoToolServletTest {

	@BeforeClass
	public static void setUp() throws Exception {
		ContentNodeFixture.setUp();
		// The first test later takes its datasource from ReplicatorTest.getDatasource.
		ReplicatorTest.setUp();
	}

	@Test
	public void testSyncAndCreateTodo() throws Exception {
		TodoToolServlet servlet = new TodoToolServlet();
		Properties nodeProps = NodeConfigRuntimeConfiguration.getConfigurationProperties();

		servlet.init();
		// This replaces the servlet's properties with a new object that holds only the three
		// database settings copied from the node configuration.
		servlet.configurationProperties = new Properties();
		for (String name : new String[] { "contentnode.db.url", "contentnode.db.login", "contentnode.db.pw" }) {
			servlet.configurationProperties.setProperty(name, nodeProps.getProperty(name));
		}
		servlet.accessControl = new AccessControl("todotool", servlet.configurationProperties);
		servlet.ds = ReplicatorTest.getDatasource();
		servlet.TYPE_PUBLISH = "publish";

		HttpServletRequest sync = mock(HttpServletRequest.class);

		when(sync.getParameter("exec")).thenReturn("sync");
		servlet.doPost(sync, mock(HttpServletResponse.class));
		// Joining with a 20 second limit lets the test go on even if the sync is still running by
		// then.
		servlet.syncThread.join(20000);

		HttpServletRequest create = mock(HttpServletRequest.class);
		String subject = "Please publish " + System.currentTimeMillis();

		when(create.getParameter("systemuserids")).thenReturn("901");
		when(create.getParameter("creator")).thenReturn("901");
		when(create.getParameter("type")).thenReturn("publish");
		when(create.getParameter("subject")).thenReturn(subject);
		when(create.getParameter("description")).thenReturn("The page is ready");
		when(create.getParameter("references")).thenReturn("10007.901");
		servlet.doPost(create, mock(HttpServletResponse.class));

		Collection<Resolvable> todos = servlet.ds.getResult(servlet.ds.createDatasourceFilter(ExpressionParser.getInstance().parse(
				"object.obj_type == 1005 && object.subject == \"" + subject + "\"")), null);

		assertEquals(1, todos.size());
		assertEquals("open", todos.iterator().next().get("status"));
	}

	/**
	 * Sync requests that arrive together run one sync at a time
	 */
	@Test
	public void testSyncRequestsTogether() throws Exception {
		AtomicInteger running = new AtomicInteger();
		AtomicInteger most = new AtomicInteger();
		// The override replaces the real sync with a counter, so only the servlet's handling of
		// simultaneous requests is measured.
		TodoToolServlet servlet = new TodoToolServlet() {
			@Override
			protected void execSync(String mode) {
				// The highest number of overlapping calls seen so far is raised atomically. If two
				// calls overlap, running reaches 2 and most becomes 2.
				most.accumulateAndGet(running.incrementAndGet(), Math::max);
				try {
					// The 200 ms sleep keeps each call open long enough for any overlapping call
					// to push running above 1.
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				running.decrementAndGet();
			}
		};
		HttpServletRequest sync = mock(HttpServletRequest.class);
		// All eight tasks wait on this latch, so their doPost calls start together.
		CountDownLatch start = new CountDownLatch(1);
		ExecutorService requests = Executors.newFixedThreadPool(8);

		servlet.init();
		servlet.configurationProperties = new Properties();
		// Empty properties are enough here because the overridden execSync does no database work.
		servlet.accessControl = new AccessControl("todotool", servlet.configurationProperties);
		when(sync.getParameter("exec")).thenReturn("sync");
		for (int i = 0; i < 8; i++) {
			requests.submit(() -> {
				start.await();
				servlet.doPost(sync, mock(HttpServletResponse.class));
				return null;
			});
		}
		start.countDown();
		requests.shutdown();
		requests.awaitTermination(10, TimeUnit.SECONDS);
		// The extra 100 ms gives any execSync that starts after its doPost has returned time to be
		// counted.
		Thread.sleep(100);
		// A maximum of 1 shows that no two execSync calls overlapped. It does not show how many of
		// the eight requests ran a sync.
		assertEquals(1, most.get());
	}
}
