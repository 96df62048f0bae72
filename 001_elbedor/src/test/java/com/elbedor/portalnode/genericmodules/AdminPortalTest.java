package com.elbedor.portalnode.genericmodules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elbedor.api.lib.datasource.WriteableDatasource;
import com.elbedor.lib.datasource.CNDatasource;
import com.elbedor.lib.datasource.CRTestSupport;
import com.elbedor.portalnode.PortalServlet;
import com.elbedor.portalnode.PortalTestSupport;
import com.elbedor.portalnode.PortalTestSupport.Response;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The administration page ("admin": the module "admin" and the generated views in the module
 * "generated") of the shipped portal configuration, through the PortalServlet.
 */
public class AdminPortalTest {

	private final static File VIEWS = new File("/tmp/elbedor-views");

	private static PortalServlet servlet;

	private static WriteableDatasource ds;

	@BeforeClass
	public static void startPortal() throws Exception {
		ds = (WriteableDatasource) CRTestSupport.createFactory().getInstance();
		cleanup();
		VIEWS.mkdirs();
		servlet = PortalTestSupport.startPortal();
	}

	@AfterClass
	public static void cleanup() throws Exception {
		CRTestSupport.cleanup(ds, 10097);
		CRTestSupport.cleanup(ds, 10096);
		for (String type : new String[] { "10090", "10096", "10097", "10098" }) {
			new File(VIEWS, type + "_list.xml").delete();
			new File(VIEWS, type + "_edit.xml").delete();
		}
	}

	private String request(String method, HttpSession session, String... params) throws Exception {
		Response response = new Response();

		servlet.service(PortalTestSupport.createRequest(method, session, params), response.response);
		return response.text.toString();
	}

	/**
	 * Generate the views of the type (overwriting them)
	 */
	private void generate(HttpSession session, String type) throws Exception {
		request("GET", session, "elbedor.pa", "portalpage", "p.page", "admin");
		request("POST", session, "elbedor.am", "admin.typelist", "elbedor.pb", "main", "c.types.l", type, "c.overwrite.b.v", "Generate and overwrite");
	}

	private static String read(String file) throws Exception {
		return new String(Files.readAllBytes(new File(VIEWS, file).toPath()), "UTF-8");
	}

	/**
	 * @return name of the button of the generated module with the label
	 */
	private static String button(String page, String label) {
		Matcher m = Pattern.compile("name=\"(c\\.[^\"]*\\.b\\.v)\" value=\"" + label + "\"").matcher(page.substring(page.indexOf("portlet-generated")));

		assertTrue(page, m.find());
		return m.group(1);
	}

	/**
	 * @return the render key of the form of the generated module, which its actions send back
	 */
	private static String key(String page) {
		Matcher m = Pattern.compile("name=\"key\" value=\"(\\d+)\"").matcher(page.substring(page.indexOf("portlet-generated")));

		assertTrue(page, m.find());
		return m.group(1);
	}

	/**
	 * @return the parameters of the action URL of the generated module's link with the text
	 */
	private static String[] link(String page, String text) {
		Matcher m = Pattern.compile("<a href=\"[^\"]*\\?([^\"]*)\">" + Pattern.quote(text) + "</a>").matcher(page.substring(page.indexOf("portlet-generated")));

		assertTrue(page, m.find());
		return m.group(1).split("[=&]");
	}

	/**
	 * A type whose attributes link objects (10098 parentnode, subnodes) gets all its views: the
	 * linked types come from the object types held in the module's session
	 * @throws Exception
	 */
	@Test
	public void testGenerateLinkedType() throws Exception {
		generate(PortalTestSupport.createSession(), "10098");
		String edit = read("10098_edit.xml");

		assertTrue(edit, edit.contains("<datasourcelistcomponent id=\"subnodes\"") && edit.contains("<nestedformcomponent id=\"nestedparentnodeChoose\""));
		assertTrue(read("navigation.xml").contains("<label>10098</label>"));
	}

	/**
	 * A type linking a type without attribute types of its own (10090 startpage, the start pages 10091) gets its views
	 * @throws Exception
	 */
	@Test
	public void testGenerateLinkToTypeWithoutAttributes() throws Exception {
		generate(PortalTestSupport.createSession(), "10090");

		assertTrue(read("10090_edit.xml").contains("<datasourcelistcomponent id=\"startpage\""));
	}

	/**
	 * A click on a type saves its definition, the feedback shows below the list
	 * @throws Exception
	 */
	@Test
	public void testSaveType() throws Exception {
		HttpSession session = PortalTestSupport.createSession();

		request("GET", session, "elbedor.pa", "portalpage", "p.page", "admin");
		String page = request("GET", session, "elbedor.am", "admin.typelist", "elbedor.pb", "main", "p.ac", "c.types", "p.an", "s", "p.c.types.col", "type",
				"p.c.types.oid", "10097", "p.c.types.cid", "1");

		assertTrue(page, page.contains("<div class=\"feedback \">The definition was saved.</div>"));
	}

	/**
	 * The generated navigation, list and edit views on the page: an author written through them and opened by the link of
	 * its row; the forms take actions with the key of their last rendering, a replayed link or post is ignored
	 * @throws Exception
	 */
	@Test
	public void testGeneratedViews() throws Exception {
		HttpSession session = PortalTestSupport.createSession();

		generate(session, "10097");
		String page = request("GET", session);

		request("POST", session, "elbedor.am", "generated.navigation", "elbedor.pb", "main", "key", key(page), button(page, "10097"), "10097");
		page = request("GET", session);
		request("POST", session, "elbedor.am", "generated.10097_list", "elbedor.pb", "main", "key", key(page), button(page, "Create New"), "Create New");
		page = request("GET", session);
		assertTrue(page, page.contains("<textarea name=\"c.1.author_biography.v\""));
		String[] save = new String[] { "elbedor.am", "generated.10097_edit", "elbedor.pb", "main", "key", key(page), "c.1.author_name.v", "Ann",
				"c.1.author_age.v", "42", "c.1.author_biography.v", "Wrote books", button(page, "Save"), "Save" };

		request("POST", session, save);
		page = request("GET", session);
		assertTrue(page, page.contains("<td>Wrote books</td><td>Ann</td>"));
		String[] open = link(page, "42");

		page = request("GET", session, open);
		assertTrue(page, page.contains("value=\"Ann\""));
		request("POST", session, "elbedor.am", "generated.10097_edit", "elbedor.pb", "main", "key", key(page), button(page, "Cancel"), "Cancel");
		request("GET", session, open);
		request("POST", session, save);
		assertTrue(request("GET", session).contains("name=\"10097_list\""));
		try (Connection c = ((CNDatasource) ds).getHandle().getDBHandle().getConnection(); PreparedStatement st = c.prepareStatement(
				"SELECT value_int FROM contentattribute WHERE name = ? AND contentid LIKE ?")) {
			st.setString(1, "author_age");
			st.setString(2, "10097.%");
			try (ResultSet rs = st.executeQuery()) {
				assertTrue(rs.next());
				assertEquals(42, rs.getInt(1));
				assertFalse(rs.next());
			}
		}
	}

	/**
	 * A date attribute (defined by the content repository for a date value) gets a date field
	 * @throws Exception
	 */
	@Test
	public void testDateAttribute() throws Exception {
		java.util.Map values = new java.util.HashMap();

		values.put("obj_type", Integer.valueOf(10096));
		values.put("t_born", new java.util.Date());
		ds.insert(java.util.Collections.singletonList(ds.create(values)));
		generate(PortalTestSupport.createSession(), "10096");
		String edit = read("10096_edit.xml");

		assertTrue(edit, edit.matches("(?s).*<datecomponent [^>]*id=\"t_born\".*"));
	}
}
