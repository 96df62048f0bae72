package com.elbedor.contentnode.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.devtools.Synchronizer;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.etc.MaintenanceMode;
import com.elbedor.contentnode.factory.ContentNodeFactory;
import com.elbedor.contentnode.factory.NodeFactory;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.ContentNodeFixture;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.rest.model.response.cluster.ClusterInfo;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.lib.etc.NodePreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two cluster members on this machine: this JVM (started first, so it is the master) and a
 * second JVM ({@link ClusterMember}). Remote calls, the topics cache.sync, clustered.update and
 * request.master, and the election of a new master when the master leaves.
 */
public class ClusterSupportTest {

	/**
	 * Name of the devtools package that the test adds
	 */
	static final String PACKAGE = "clustertest";

	private static Process member;

	private static BufferedReader memberOut;

	private static PrintWriter memberIn;

	/**
	 * Point the configuration at the webapp's conf folder and switch the cluster feature and the object cache on
	 */
	static void configure() {
		if (System.getProperty("com.elbedor.portalnode.confpath") == null) {
			System.setProperty("com.elbedor.portalnode.confpath", "001_elbedor/src/main/webapp/WEB-INF/conf");
		}
		NodePreferences prefs = NodeConfigRuntimeConfiguration.getPreferences();
		prefs.setFeature(Feature.CLUSTER, true);
		prefs.setProperty("contentnode.global.config.nodeobject_cache", "true");
	}

	/**
	 * Create the schema and the node, start the local member, then the second member
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		configure();
		ContentNodeFactory.getInstance(NodeConfigRuntimeConfiguration.getDefault().getConfigKey());
		try (Trx trx = new Trx()) {
			ContentNodeFixture.loadSchema();
			DBUtils.executeUpdate("DELETE FROM node WHERE id = 811");
			DBUtils.executeUpdate("INSERT INTO node (id, folder_id, host, pub_dir) VALUES (811, 0, 'cluster.localhost', '/')");
			trx.success();
		}
		ClusterSupport.init();

		ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-Dcom.elbedor.portalnode.confpath=" + System.getProperty("com.elbedor.portalnode.confpath"),
				ClusterMember.class.getName());
		builder.redirectErrorStream(true);
		member = builder.start();
		memberOut = new BufferedReader(new InputStreamReader(member.getInputStream()));
		memberIn = new PrintWriter(member.getOutputStream(), true);
		assertTrue("second member must start", readLine("READY").startsWith("READY"));
	}

	/**
	 * Stop the second member and switch the cluster feature and the object cache off again
	 */
	@AfterClass
	public static void tearDown() throws Exception {
		ClusterSupport.stop();
		// the other tests of this JVM work without the cluster and the object cache
		NodePreferences prefs = NodeConfigRuntimeConfiguration.getPreferences();
		prefs.setFeature(Feature.CLUSTER, false);
		prefs.unsetProperty("contentnode.global.config.nodeobject_cache");
		NodeFactory.getInstance().clear();
		if (member != null) {
			memberIn.println("quit");
			if (!member.waitFor(20, java.util.concurrent.TimeUnit.SECONDS)) {
				member.destroy();
			}
		}
	}

	/**
	 * Master election, remote calls, cache sync, an update, a master request and a new master when the master leaves
	 */
	@Test
	public void testTwoMembers() throws Exception {
		ClusterInfo info = ClusterSupport.getInfo();
		assertTrue(info.isStarted());
		assertEquals(2, info.getMembers().size());
		assertTrue("the first member is the master", ClusterSupport.isMaster());
		assertEquals("MASTER false", ask("master", "MASTER"));

		// the call on the master runs here, the call on all members returns the local result
		assertEquals("local", ClusterSupport.callOnMaster(() -> "local"));
		assertEquals(Integer.valueOf(42), ClusterSupport.callOnAllMembers(new Answer()));

		// the runnable runs on the other member only
		File mark = File.createTempFile("clustermark", ".txt");
		mark.delete();
		ClusterSupport.executeOnOtherMembers(new WriteMark(mark.getPath()));
		for (int i = 0; i < 100 && !mark.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue("the other member must have run the runnable", mark.exists());
		assertFalse("the runnable must not run here", new String(Files.readAllBytes(mark.toPath())).contains(String.valueOf(ProcessHandle.current().pid())));
		mark.delete();

		// clearing the object here clears it in the other member's cache
		assertEquals("CACHED true", ask("cached", "CACHED"));
		ClusteredNodeCache.clear(Node.class, 811);
		String cached = null;
		for (int i = 0; i < 50; i++) {
			cached = ask("cached", "CACHED");
			if ("CACHED false".equals(cached)) {
				break;
			}
			Thread.sleep(100);
		}
		assertEquals("CACHED false", cached);

		// adding a devtools package here clears the other member's package cache
		Synchronizer.removePackage(PACKAGE);
		assertEquals("PACKAGE false", ask("package", "PACKAGE"));
		Synchronizer.addPackage(PACKAGE);
		assertEquals("PACKAGE true", waitForAnswer("package", "PACKAGE", "PACKAGE true"));
		Synchronizer.removePackage(PACKAGE);

		// an update: every member gives up the master flag and this one is in maintenance mode
		ClusteredUpdate.inform();
		waitFor(() -> !ClusterSupport.isMaster());
		try (Trx trx = new Trx()) {
			assertTrue(MaintenanceMode.isEnabled());
			MaintenanceMode.set(false, null, null);
			trx.success();
		}
		// the other member requests the master flag, then this one takes it back
		ask("setmaster", "DONE");
		assertEquals("MASTER true", waitForAnswer("master", "MASTER", "MASTER true"));
		assertFalse(ClusterSupport.isMaster());
		// the other member's request may reach this member after its own: request again until this member holds the flag
		waitFor(() -> {
			ClusterSupport.setMaster();
			return ClusterSupport.isMaster();
		});
		assertEquals("MASTER false", waitForAnswer("master", "MASTER", "MASTER false"));

		// the master leaves: the other member is elected
		ClusterSupport.stop();
		assertTrue("without cluster this member counts as master", ClusterSupport.isMaster());
		String master = null;
		for (int i = 0; i < 100; i++) {
			master = ask("master", "MASTER");
			if ("MASTER true".equals(master)) {
				break;
			}
			Thread.sleep(100);
		}
		assertEquals("MASTER true", master);
	}

	/**
	 * Wait up to 10 s for the condition
	 * @param condition condition
	 */
	private static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Ask the other member until it gives the expected answer (up to 10 s)
	 * @param command command
	 * @param prefix prefix of the answer
	 * @param expected expected answer
	 * @return last answer
	 */
	private static String waitForAnswer(String command, String prefix, String expected) throws Exception {
		String answer = null;
		for (int i = 0; i < 100; i++) {
			answer = ask(command, prefix);
			if (expected.equals(answer)) {
				break;
			}
			Thread.sleep(100);
		}
		return answer;
	}

	/**
	 * Ask the other member
	 * @param command command
	 * @param prefix prefix of the answer
	 * @return answer
	 */
	private static String ask(String command, String prefix) throws Exception {
		memberIn.println(command);
		return readLine(prefix);
	}

	/**
	 * Read lines of the other member until one starts with the prefix
	 * @param prefix prefix
	 * @return line
	 */
	private static String readLine(String prefix) throws Exception {
		String line;
		while ((line = memberOut.readLine()) != null) {
			if (line.startsWith(prefix)) {
				return line;
			}
		}
		return "";
	}

	/**
	 * Callable answering 42
	 */
	public static class Answer implements java.util.concurrent.Callable<Integer>, Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public Integer call() {
			return 42;
		}
	}

	/**
	 * Runnable writing the pid of its JVM into a file
	 */
	public static class WriteMark implements Runnable, Serializable {
		private static final long serialVersionUID = 1L;

		private String path;

		/**
		 * Create the runnable
		 * @param path file path
		 */
		public WriteMark(String path) {
			this.path = path;
		}

		@Override
		public void run() {
			try {
				Files.write(new File(path).toPath(), String.valueOf(ProcessHandle.current().pid()).getBytes());
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
