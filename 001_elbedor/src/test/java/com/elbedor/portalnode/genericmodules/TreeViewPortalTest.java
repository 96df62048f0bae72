/*
 * Tests the tree view of the module tree through the PortalServlet over a small hierarchy of type
 * 10098 objects: Europe with Austria and France, Austria with Vienna and Graz. Setup inserts
 * children before parents, because each parent's subnodes hold objects already created, then sets
 * every child's parentnode and updates the children. openLink and testOpenAll take the query of a
 * node's [+] or [++] link from the rendered page and replay it as request parameters, and each
 * click is followed by a plain GET that renders the new tree state. testQuickSearch posts a search
 * text instead and expects the path to the match to open.
 */
package com.elbedor.portalnode.genericmodules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elbedor.api.lib.datasource.WriteableDatasource;
import com.elbedor.lib.content.ElbedorContentObject;
import com.elbedor.lib.datasource.CRTestSupport;
import com.elbedor.portalnode.PortalServlet;
import com.elbedor.portalnode.PortalTestSupport;
import com.elbedor.portalnode.PortalTestSupport.Response;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tree view of the module "tree" (ViewPortlet with a datasourcetreecomponent), through the
 * PortalServlet.
 */
public class TreeViewPortalTest {

	/**
	 * Object type of the tree nodes; cleared before and after the class.
	 */
	private final static int TYPE = 10098;

	private static PortalServlet servlet;

	private static WriteableDatasource ds;

	@BeforeClass
	public static void startPortal() throws Exception {
		ds = (WriteableDatasource) CRTestSupport.createFactory().getInstance();
		CRTestSupport.cleanup(ds, TYPE);
		// Europe (root) -> Austria -> Vienna, Graz; Europe -> France
		Object vienna = insert("Vienna", "node", null);
		Object graz = insert("Graz", "node", null);
		// The subnodes are the objects created just before, listed as Vienna then Graz.
		Object austria = insert("Austria", "node", new Object[] { vienna, graz });
		Object france = insert("France", "node", null);

		// Only Europe gets the code root; France comes before Austria in its subnodes, so a name
		// order on the page is not the insert order.
		Object europe = insert("Europe", "root", new Object[] { france, austria });

		// the parents (reverse attribute of the relation)
		((ElbedorContentObject) vienna).setAttribute("parentnode", austria);
		((ElbedorContentObject) graz).setAttribute("parentnode", austria);
		((ElbedorContentObject) austria).setAttribute("parentnode", europe);
		((ElbedorContentObject) france).setAttribute("parentnode", europe);
		// Europe is left out because it has no parent to set.
		ds.update(java.util.Arrays.asList(new Object[] { vienna, graz, austria, france }));
		servlet = PortalTestSupport.startPortal();
	}

	private static Object insert(String name, String code, Object[] subnodes) throws Exception {
		Map values = new HashMap();

		values.put("obj_type", Integer.valueOf(TYPE));
		values.put("name", name);
		values.put("code", code);
		// Leaves get no subnodes entry at all.
		if (subnodes != null) {
			values.put("subnodes", subnodes);
		}
		Object object = ds.create(values);

		ds.insert(Collections.singletonList(object));
		return object;
	}

	@AfterClass
	public static void cleanup() throws Exception {
		CRTestSupport.cleanup(ds, TYPE);
	}

	private String request(String method, HttpSession session, String... params) throws Exception {
		Response response = new Response();

		servlet.service(PortalTestSupport.createRequest(method, session, params), response.response);
		return response.text.toString();
	}

	/**
	 * @param page page
	 * @param node text of the node
	 * @return the parameters of the URL of the node's open link
	 */
	private String[] openLink(String page, String node) throws Exception {
		// Only a closed node shows [+] before its name, so this fails for a node already opened;
		// group 1 is the query after the question mark.
		Matcher m = Pattern.compile("<a class=\"flap\" href=\"[^\"]*\\?([^\"]*)\">\\[\\+\\]</a> <span class=\"node\">" + node + "</span>").matcher(page);

		assertTrue(page, m.find());
		List params = new ArrayList();

		// Each pair yields name then value, so "a=1&amp;b=2" becomes a, 1, b, 2.
		for (String pair : m.group(1).replace("&amp;", "&").split("&")) {
			int eq = pair.indexOf('=');

			params.add(URLDecoder.decode(pair.substring(0, eq), "UTF-8"));
			params.add(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return (String[]) params.toArray(new String[params.size()]);
	}

	/**
	 * The tree shows the root closed; opening it shows its children sorted by name, opening a child
	 * its child
	 * @throws Exception
	 */
	@Test
	public void testTree() throws Exception {
		HttpSession session = PortalTestSupport.createSession();
		String page = request("GET", session);

		assertTrue(page, page.contains("<div class=\"dstree"));
		assertFalse(page, page.contains(">Austria<"));
		request("GET", session, openLink(page, "Europe"));
		page = request("GET", session);
		// Austria before France shows the children sorted by name rather than in subnodes order.
		assertTrue(page, page.indexOf(">Austria<") > 0 && page.indexOf(">Austria<") < page.indexOf(">France<"));
		assertFalse(page, page.contains(">Vienna<"));
		// France has no children: no open link
		assertTrue(page, page.contains("<span class=\"node\">France</span>") && !page.contains("[+]</a> <span class=\"node\">France"));
		request("GET", session, openLink(page, "Austria"));
		page = request("GET", session);
		// Graz precedes Vienna although Vienna was listed first.
		assertTrue(page, page.indexOf("<span class=\"node\">Graz</span>") > 0
				&& page.indexOf("<span class=\"node\">Graz</span>") < page.indexOf("<span class=\"node\">Vienna</span>"));
		// An opened node switches its flap to [-].
		assertTrue(page, page.contains("[-]</a> <span class=\"node\">Austria</span>"));
	}

	/**
	 * The open-all link of a node opens it with all nodes below it
	 * @throws Exception
	 */
	@Test
	public void testOpenAll() throws Exception {
		HttpSession session = PortalTestSupport.createSession();
		// The [++] link sits directly before Europe's [+] link and its name.
		Matcher m = Pattern.compile("<a class=\"flapall\" href=\"[^\"]*\\?([^\"]*)\">\\[\\+\\+\\]</a> <a class=\"flap\"[^>]*>\\[\\+\\]</a> <span class=\"node\">Europe")
				.matcher(request("GET", session));

		assertTrue(m.find());
		List params = new ArrayList();

		for (String pair : m.group(1).replace("&amp;", "&").split("&")) {
			params.add(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"));
			params.add(URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		}
		request("GET", session, (String[]) params.toArray(new String[params.size()]));
		String page = request("GET", session);

		// A single request opened both levels: Austria shows [-] and Vienna is rendered.
		assertTrue(page, page.contains("[-]</a> <span class=\"node\">Austria</span>") && page.contains("<span class=\"node\">Vienna</span>"));
	}

	/**
	 * The quick search opens the path to the found objects
	 * @throws Exception
	 */
	@Test
	public void testQuickSearch() throws Exception {
		HttpSession session = PortalTestSupport.createSession();
		String page = request("GET", session);

		assertFalse(page, page.contains(">Vienna<"));
		// The lowercase text vien matches Vienna, which the first page does not show.
		request("POST", session, "elbedor.am", "tree.tree", "elbedor.pb", "modules", "c.places.quicksearch.text.v", "vien",
				"c.places.quicksearch.button.b.v", "Search");
		page = request("GET", session);
		// Both ancestors of the match are open.
		assertTrue(page, page.contains("[-]</a> <span class=\"node\">Europe</span>") && page.contains("[-]</a> <span class=\"node\">Austria</span>"));
		assertTrue(page, page.contains("<span class=\"node\">Vienna</span>"));
	}
}
