package com.elbedor.portalnode.genericmodules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elbedor.portalnode.PortalServlet;
import com.elbedor.portalnode.PortalTestSupport;
import com.elbedor.portalnode.PortalTestSupport.Response;

import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The navigation modules (page "navigation") and the content server object module (page
 * "cnpage") of the shipped portal configuration, through the PortalServlet.
 */
public class NavigationPortalTest {

	private final static String NODE_DB = "jdbc:mysql://localhost:3306/node_db?useUnicode=true&characterEncoding=UTF-8&sslMode=DISABLED";

	private final static String CR_DB = "jdbc:mysql://localhost:3306/portal_cr?useUnicode=true&characterEncoding=UTF-8&sslMode=DISABLED";

	/**
	 * whether this test created the tables contentmap and contentattribute in node_db
	 */
	private static boolean createdTables;

	private static PortalServlet servlet;

	@BeforeClass
	public static void startPortal() throws Exception {
		cleanup();
		String crSchema;
		String cnSchema;

		try (InputStream cr = NavigationPortalTest.class.getResourceAsStream("/db/contentrepository.sql");
				InputStream cn = NavigationPortalTest.class.getResourceAsStream("/db/contentnode.sql")) {
			crSchema = new String(cr.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
			cnSchema = new String(cn.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^(--|DELIMITER).*$", "");
		}
		// the top bar, tree and breadcrumb read contentmap and contentattribute of the content server's database
		try (Connection c = DriverManager.getConnection(NODE_DB, "node", "node"); Statement st = c.createStatement()) {
			for (String sql : cnSchema.split("(?m);+$")) {
				if (sql.trim().length() > 0) {
					st.execute(sql);
				}
			}
			try (ResultSet rs = st.executeQuery("SHOW TABLES LIKE 'contentmap'")) {
				createdTables = !rs.next();
			}
			for (String sql : crSchema.split(";")) {
				if (sql.contains("TABLE IF NOT EXISTS contentmap ") || sql.contains("TABLE IF NOT EXISTS contentattribute ")) {
					st.execute(sql);
				}
			}
			insertObjects(st, 10092, new String[][] { { "600", null, "Start" }, { "601", "600", "News" }, { "602", "600", "Products" },
					{ "603", "602", "Shoes" } });
			// a page with its template for the content server object module
			st.execute("INSERT INTO ml (id, name, ext, contenttype) VALUES (601, 'HTML', 'html', 'text/html')");
			st.execute("INSERT INTO node (id, folder_id, host, pub_dir) VALUES (601, 601, 'localhost', '/nav')");
			st.execute("INSERT INTO folder (id, name, mother, node_id, pub_dir) VALUES (601, 'Shop', 0, 601, '/nav/')");
			st.execute("INSERT INTO template (id, name, ml_id, ustext) VALUES (601, 'Shop', 601, '<h1 class=\"cn\"><node page.name></h1> in <node folder.name>')");
			st.execute("INSERT INTO page (id, name, filename, folder_id, template_id, content_id) VALUES (601, 'Catalogue', 'catalogue.html', 601, 601, 0)");
		}
		// the folder tree: folders (10090) with folder_id and startpage (link attributes of the schema), start pages (10091)
		try (Connection c = DriverManager.getConnection(CR_DB, "node", "node"); Statement st = c.createStatement()) {
			for (String sql : crSchema.split(";")) {
				if (sql.trim().length() > 0) {
					st.execute(sql);
				}
			}
			insertObjects(st, 10090, new String[][] { { "600", null, "Root" }, { "601", null, "Shoes" }, { "602", null, "Boots" }, { "603", null, "Hats" } });
			insertObjects(st, 10091, new String[][] { { "601", null, "Shoes page" }, { "602", null, "Boots page" } });
			st.execute("INSERT INTO contentattribute (contentid, name, value_text) VALUES ('10090.601', 'folder_id', '10090.600'), ('10090.603', 'folder_id', '10090.600'),"
					+ " ('10090.602', 'folder_id', '10090.601'), ('10090.601', 'startpage', '10091.601'), ('10090.602', 'startpage', '10091.602')");
			st.execute("INSERT INTO contentattribute (contentid, name, value_clob) VALUES ('10091.601', 'content', '<p class=\"start\">All shoes</p>'),"
					+ " ('10091.602', 'content', '<p class=\"start\">All boots</p>')");
		}
		com.elbedor.lib.content.DatatypeHelper.clear();
		servlet = PortalTestSupport.startPortal();
	}

	/**
	 * Insert objects with a name into contentmap and contentattribute
	 * @param st statement
	 * @param type object type
	 * @param objects id, mother id (or null), name
	 */
	private static void insertObjects(Statement st, int type, String[][] objects) throws Exception {
		for (String[] o : objects) {
			st.execute("INSERT INTO contentmap (contentid, obj_id, obj_type, motherid) VALUES ('" + type + "." + o[0] + "', " + o[0] + ", " + type + ", "
					+ (o[1] == null ? "NULL" : "'" + type + "." + o[1] + "'") + ")");
			st.execute("INSERT INTO contentattribute (contentid, name, value_text) VALUES ('" + type + "." + o[0] + "', 'name', '" + o[2] + "')");
		}
	}

	@AfterClass
	public static void cleanup() throws Exception {
		try (Connection c = DriverManager.getConnection(NODE_DB, "node", "node"); Statement st = c.createStatement()) {
			try (ResultSet rs = st.executeQuery("SHOW TABLES LIKE 'contentmap'")) {
				if (rs.next()) {
					if (createdTables) {
						st.execute("DROP TABLE contentmap");
						st.execute("DROP TABLE contentattribute");
					} else {
						st.execute("DELETE FROM contentattribute WHERE contentid LIKE '10092.%'");
						st.execute("DELETE FROM contentmap WHERE obj_type = 10092");
					}
				}
			}
			try (ResultSet rs = st.executeQuery("SHOW TABLES LIKE 'page'")) {
				if (rs.next()) {
					for (String table : new String[] { "page", "template", "folder", "node", "ml" }) {
						st.execute("DELETE FROM " + table + " WHERE id >= 600 AND id < 700");
					}
				}
			}
		}
		try (Connection c = DriverManager.getConnection(CR_DB, "node", "node"); Statement st = c.createStatement()) {
			try (ResultSet rs = st.executeQuery("SHOW TABLES LIKE 'contentmap'")) {
				if (rs.next()) {
					st.execute("DELETE FROM contentattribute WHERE contentid LIKE '10090.%' OR contentid LIKE '10091.%'");
					st.execute("DELETE FROM contentmap WHERE obj_type IN (10090, 10091)");
				}
			}
		}
	}

	private String request(String method, HttpSession session, String... params) throws Exception {
		Response response = new Response();

		servlet.service(PortalTestSupport.createRequest(method, session, params), response.response);
		return response.text.toString();
	}

	/**
	 * @param page page
	 * @param regex expression around the link, group 1 is its URL
	 * @return the parameters of the link's URL
	 */
	private String[] link(String page, String regex) throws Exception {
		Matcher m = Pattern.compile(regex).matcher(page);

		assertTrue(page, m.find());
		String url = m.group(1);
		List<String> params = new ArrayList<String>();

		for (String pair : url.substring(url.indexOf('?') + 1).replace("&amp;", "&").split("&")) {
			int eq = pair.indexOf('=');

			if (eq > 0) {
				params.add(URLDecoder.decode(pair.substring(0, eq), "UTF-8"));
				params.add(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params.toArray(new String[params.size()]);
	}

	/**
	 * The top bar, tree and breadcrumb follow the selected entry; the folder tree opens the
	 * chosen folder and its start page is shown in the content module
	 * @throws Exception
	 */
	@Test
	public void testNavigation() throws Exception {
		HttpSession session = PortalTestSupport.createSession();

		request("GET", session, "elbedor.pa", "portalpage", "p.page", "navigation");
		String page = request("GET", session);
		String top = page.substring(page.indexOf("<div id=\"portlet-PTN\">"));

		assertTrue(page, top.contains("class=\"navigationa\">News</a>|") && top.contains("class=\"navigationa\">Products</a>|"));
		// select Shoes in the tree: the tree opens Products, the breadcrumb shows the path
		request("GET", session, link(page, "<div class=\"sub1\"><a href=\"([^\"]*)\">Products</a></div>"));
		page = request("GET", session);
		request("GET", session, link(page, "<div class=\"sub2\"><a href=\"([^\"]*)\">Shoes</a></div>"));
		page = request("GET", session);
		assertTrue(page, page.contains(">Shoes</a></div>"));
		// the breadcrumb follows the tree (its reaction delivers the tree's onContentChange to it)
		String crumb = page.substring(page.indexOf("<div id=\"portlet-PBN\">"));

		assertTrue(crumb, crumb.matches("(?s)<div id=\"portlet-PBN\"><a href=\"[^\"]*\">Home</a> &gt; <a href=\"[^\"]*\">Products</a> &gt; <a href=\"[^\"]*\">Shoes</a>.*"));
		request("GET", session, link(crumb, " &gt; <a href=\"([^\"]*)\">Products</a>"));
		page = request("GET", session);
		crumb = page.substring(page.indexOf("<div id=\"portlet-PBN\">"));
		assertTrue(crumb, crumb.matches("(?s)<div id=\"portlet-PBN\"><a href=\"[^\"]*\">Home</a> &gt; <a href=\"[^\"]*\">Products</a>\\s*</div>.*"));

		// the folder tree: Shoes and Hats under the root, Boots closed
		String tree = page.substring(page.indexOf("<div id=\"portlet-folders\">"));

		assertTrue(tree, tree.contains(">Shoes</a>") && tree.contains(">Hats</a>") && !tree.contains(">Boots</a>"));
		request("GET", session, link(tree, "<a class=\"folder\" href=\"([^\"]*)\">Shoes</a>"));
		page = request("GET", session);
		tree = page.substring(page.indexOf("<div id=\"portlet-folders\">"));
		// Shoes is open and in the path, its start page is shown
		assertTrue(tree, tree.contains("<a class=\"inpath\" href=\"") && tree.contains(">Boots</a>"));
		assertTrue(page, page.contains("<p class=\"start\">All shoes</p>"));
		request("GET", session, link(tree, "<a class=\"folder\" href=\"([^\"]*)\">Boots</a>"));
		page = request("GET", session);
		assertTrue(page, page.contains("<p class=\"start\">All boots</p>") && !page.contains("All shoes"));
	}

	/**
	 * A page of the content server rendered with its template by the content server's
	 * renderer
	 * @throws Exception
	 */
	@Test
	public void testContentServerObject() throws Exception {
		HttpSession session = PortalTestSupport.createSession();

		request("GET", session, "elbedor.pa", "portalpage", "p.page", "cnpage");
		String page = request("GET", session);

		assertFalse(page, page.contains("Catalogue"));
		request("POST", session, "elbedor.am", "cnobject", "elbedor.pb", "main", "p.contentid", "10007.601");
		page = request("GET", session);
		assertTrue(page, page.contains("<h1 class=\"cn\">Catalogue</h1> in Shop"));
	}
}
