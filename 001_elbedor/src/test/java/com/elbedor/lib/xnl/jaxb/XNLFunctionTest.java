package com.elbedor.lib.xnl.jaxb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.ContentNodeFactory;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.object.ContentNodeFixture;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.lib.datasource.SQLHandle;
import com.elbedor.lib.etc.ThreadedContentMap;
import com.elbedor.lib.render.RenderType;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import xnlbackend.XnlBackendServlet;

/**
 * XNLFunction calls the XNL backend stand-in, decodes its value and records the dependency;
 * ThreadedContentMap writes through its worker and rolls back when a job fails.
 */
public class XNLFunctionTest {

	private static HttpServer server;

	@BeforeClass
	public static void setUp() throws Exception {
		ContentNodeFixture.setUp();
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/xnl", exchange -> {
			Map<String, String[]> params = new HashMap<String, String[]>();

			try (InputStream in = exchange.getRequestBody()) {
				for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
					String[] kv = pair.split("=", 2);

					params.put(URLDecoder.decode(kv[0], "UTF-8"), new String[] { URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8") });
				}
			}
			byte[] answer = XnlBackendServlet.answer(exchange.getRequestURI().getQuery().replaceFirst("^method=", ""), params.get("code")[0], params).getBytes(StandardCharsets.UTF_8);

			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
	}

	@AfterClass
	public static void tearDown() {
		server.stop(0);
	}

	/**
	 * The parameters are taken from the template, the answer is decoded and the dependency of the
	 * rendered page on the folder is written
	 */
	@Test
	public void testInvoke() throws Exception {
		XNLFunction function = new XNLFunction();

		function.setKey("greet");
		function.setParameters(new JAXBparametersType(new JAXBparamType("name", "World", null), new JAXBparamType("dependency", null, null)));
		function.setPackageName("demo");
		function.setXnlURL("http://localhost:" + server.getAddress().getPort() + "/xnl");
		Transaction t = ContentNodeFactory.getInstance(NodeConfigRuntimeConfiguration.getDefault().getConfigKey()).startTransaction(true);

		try {
			DBUtils.executeUpdate("DELETE FROM dependencymap WHERE dep_type = 10007 AND dep_id = 901 AND link_type = 10000");
			RenderType renderType = new RenderType();

			renderType.setHandleXNLDependencies(true);
			renderType.push(t.getObject(com.elbedor.contentnode.object.Page.class, 901));
			t.setRenderType(renderType);

			assertEquals("Hello Anna & co! 10002.901", function.invoke("Hello <name>Anna & co</name>! <dependency>10002.901</dependency>"));
			assertEquals("called demo.greet.greet", t.getRenderResult().getMessages().get(0).getMessage());
			assertEquals(1, (int) DBUtils.select("SELECT COUNT(*) c FROM dependencymap WHERE mod_type = 10002 AND mod_id = 901 AND dep_type = 10007"
					+ " AND dep_id = 901 AND link_type = 10000", DBUtils.firstInt("c")));
			assertFalse(function.needsRepublish());
		} finally {
			t.rollback();
		}
	}

	/**
	 * Jobs of a threaded content map run in its transaction; a failing job rolls all back
	 */
	@Test
	public void testThreadedContentMap() throws Exception {
		SQLHandle handle = NodeConfigRuntimeConfiguration.getDefault().getNodeConfig().getSQLHandle("nodedb", true);

		assertTrue(writeRows(handle, false));
		assertFalse(writeRows(handle, true));
	}

	/**
	 * Write a nodesetup row through the worker of a threaded content map
	 * @param handle SQL handle
	 * @param fail true to add a failing job
	 * @return true if the row is there after the commit
	 */
	private boolean writeRows(SQLHandle handle, boolean fail) throws Exception {
		ThreadedContentMap map = new ThreadedContentMap("test", null, false, handle, true);
		String name = "threadedcontentmap." + fail;

		map.startTransaction();
		map.addAsynchronousJob(() -> {
			try (PreparedStatement st = map.getConnection().prepareStatement("REPLACE INTO nodesetup (name, intvalue) VALUES (?, 1)")) {
				st.setString(1, name);
				st.executeUpdate();
			}
		});
		if (fail) {
			map.addAsynchronousJob(() -> {
				throw new IllegalStateException("job failed");
			});
		}
		map.commit();
		try (com.elbedor.contentnode.factory.Trx trx = new com.elbedor.contentnode.factory.Trx()) {
			int count = DBUtils.select("SELECT COUNT(*) c FROM nodesetup WHERE name = ?", st -> st.setString(1, name), DBUtils.firstInt("c"));

			DBUtils.executeUpdate("DELETE FROM nodesetup WHERE name = ?", name);
			trx.success();
			return count == 1;
		}
	}
}
