/*
 * Sets up a content repository database and checks what the replicators copy into it. The setup
 * first registers the attribute types over plain JDBC, then opens a writeable datasource on the
 * same database. The test runs the user and the language replicators against the node database and
 * then queries the datasource with filter expressions. Each query picks objects by obj_type and
 * one attribute and expects exactly one match.
 */
package com.elbedor.contentnode.replicatenodedb;

import static org.junit.Assert.assertEquals;

import com.elbedor.api.lib.datasource.WriteableDatasource;
import com.elbedor.api.lib.expressionparser.ExpressionParser;
import com.elbedor.api.portalnode.connector.PortalConnectorFactory;
import com.elbedor.contentnode.object.ContentNodeFixture;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elbedor.api.lib.resolving.Resolvable;

/**
 * The replicators copy users, groups, nodes and languages of the node database into the
 * content repository datasource (database portal_cr).
 */
public class ReplicatorTest {

	private static WriteableDatasource ds;

	private static Properties props;

	@BeforeClass
	public static void setUp() throws Exception {
		ContentNodeFixture.setUp();
		props = NodeConfigRuntimeConfiguration.getConfigurationProperties();
		String crUrl = props.getProperty("contentnode.db.url").replace("/node_db", "/portal_cr");

		try (Connection cr = DriverManager.getConnection(crUrl, "node", "node"); Statement st = cr.createStatement()) {
			// Each row gives name, attributetype and multivalue; all are inserted with objecttype
			// 0.
			String[][] types = { { "name", "1", "0" }, { "login", "1", "0" }, { "email", "1", "0" }, { "pwd", "1", "0" }, { "active", "1", "0" },
					{ "groups", "2", "1" }, { "userid", "1", "0" }, { "description", "1", "0" }, { "parent", "2", "0" }, { "usergroupid", "1", "0" },
					{ "nodeid", "1", "0" }, { "contentgroups", "2", "1" }, { "contentgroupid", "1", "0" }, { "code", "1", "0" }, { "receiver", "2", "1" },
					{ "creator", "2", "0" }, { "subject", "1", "0" }, { "type", "1", "0" }, { "references", "1", "0" }, { "created", "10", "0" },
					{ "deadline", "10", "0" }, { "status", "1", "0" }, { "history", "2", "0" }, { "date", "10", "0" } };

			for (String[] type : types) {
				// REPLACE overwrites a row with a matching key instead of failing, so the setup
				// can run on a database that already has these rows.
				st.executeUpdate("REPLACE INTO contentattributetype (name, attributetype, multivalue, objecttype) VALUES ('" + type[0] + "', " + type[1] + ", "
						+ type[2] + ", 0)");
			}
		}
		// Same URL and credentials as the JDBC connection above, so the datasource sees the
		// attribute types registered there.
		Map<String, String> handle = new HashMap<String, String>();

		handle.put("type", "jdbc");
		handle.put("driverClass", "com.mysql.cj.jdbc.Driver");
		handle.put("url", crUrl);
		handle.put("username", "node");
		handle.put("passwd", "node");
		ds = PortalConnectorFactory.createWriteableDatasource(handle);
	}

	/**
	 * Get the content repository datasource of the test
	 * @return datasource
	 */
	public static WriteableDatasource getDatasource() {
		// Null until setUp has run.
		return ds;
	}

	@Test
	public void testUserAndLanguageSync() throws Exception {
		// Both replicators share one node database connection, which is closed once both syncs
		// have finished.
		try (Connection conn = DriverManager.getConnection(props.getProperty("contentnode.db.url"), "node", "node")) {
			new UserReplicator(ds, conn, false).startSync();
			new LanguageReplicator(ds, conn, false).startSync();
		}
		// The userid is compared as a quoted string, so the filter matches the attribute's text
		// value "901".
		Collection<Resolvable> users = ds.getResult(ds.createDatasourceFilter(ExpressionParser.getInstance().parse("object.obj_type == 1001 && object.userid == \"901\"")), null);

		assertEquals(1, users.size());
		Resolvable user = users.iterator().next();

		assertEquals("anna", user.get("login"));
		assertEquals("Admin Anna", user.get("name"));
		Collection<Resolvable> nodes = ds.getResult(ds.createDatasourceFilter(ExpressionParser.getInstance().parse("object.obj_type == 1012 && object.nodeid == \"901\"")), null);

		assertEquals(1, nodes.size());
		Collection<Resolvable> languages = ds.getResult(ds.createDatasourceFilter(ExpressionParser.getInstance().parse("object.obj_type == 1013 && object.code == \"en\"")), null);

		assertEquals(1, languages.size());
	}
}
