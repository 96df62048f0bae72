package com.elbedor.portalnode.genericmodules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elbedor.api.lib.datasource.WriteableDatasource;
import com.elbedor.lib.datasource.CRTestSupport;
import com.elbedor.portalnode.PortalServlet;
import com.elbedor.portalnode.PortalTestSupport;
import com.elbedor.portalnode.PortalTestSupport.Response;

import java.net.URLDecoder;
import java.util.ArrayList;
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
 * The modules on the page of the shipped portal configuration, through the PortalServlet.
 */
public class ModulesPortalTest {

	private final static int TYPE = 10099;

	private static PortalServlet servlet;

	private static WriteableDatasource ds;

	private static com.icegreen.greenmail.util.GreenMail smtp;

	@BeforeClass
	public static void startPortal() throws Exception {
		LocalServers.startLdap("10389", null, null);
		smtp = LocalServers.startSmtp("3925");
		LocalServers.startSearch("8098");
		ds = (WriteableDatasource) CRTestSupport.createFactory().getInstance();
		CRTestSupport.cleanup(ds, TYPE);
		List objects = new ArrayList();

		for (String name : new String[] { "delta", "alpha", "charlie", "bravo" }) {
			Map values = new HashMap();

			values.put("obj_type", Integer.valueOf(TYPE));
			values.put("name", name);
			values.put("description", "object " + name);
			// the date of the search's date filter (unix timestamp): alpha and bravo 2020-01-01, charlie
			// and delta 2024-01-01
			values.put("code", name.compareTo("c") < 0 ? "1577836800" : "1704067200");
			objects.add(ds.create(values));
		}
		ds.insert(objects);
		servlet = PortalTestSupport.startPortal();
	}

	@AfterClass
	public static void cleanup() throws Exception {
		CRTestSupport.cleanup(ds, TYPE);
		LocalServers.stop();
	}

	private String request(String method, HttpSession session, String... params) throws Exception {
		Response response = new Response();

		servlet.service(PortalTestSupport.createRequest(method, session, params), response.response);
		return response.text.toString();
	}

	/**
	 * @param page page
	 * @param text text of the link
	 * @return the parameters of the link's URL
	 */
	private String[] link(String page, String text) throws Exception {
		Matcher m = Pattern.compile("<a href=\"[^\"]*\\?([^\"]*)\">" + Pattern.quote(text) + "</a>").matcher(page);

		assertTrue(page, m.find());
		List params = new ArrayList();

		for (String pair : m.group(1).replace("&amp;", "&").split("&")) {
			int eq = pair.indexOf('=');

			params.add(URLDecoder.decode(pair.substring(0, eq), "UTF-8"));
			params.add(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return (String[]) params.toArray(new String[params.size()]);
	}

	/**
	 * The application list comes from the LDAP directory; the personalization is kept
	 * @throws Exception
	 */
	@Test
	public void testLdapApplications() throws Exception {
		HttpSession session = PortalTestSupport.createSession();
		String page = request("GET", session);

		assertTrue(page, page.contains("<a class=\"app\" href=\"http://localhost:8080/calendar\">Calendar</a>"));
		request("POST", session, "elbedor.am", "apps", "elbedor.pb", "apps", "p.action", "doPersonalize", "p.app", "DOC");
		page = request("GET", session);
		// the teaser shows the chosen applications
		assertTrue(page, page.contains("<a class=\"app\" href=\"http://localhost:8080/documents\">Documents</a>"));
		assertFalse(page, page.contains(">Calendar</a>"));
	}

	/**
	 * The formatter examples format with their imps
	 * @throws Exception
	 */
	@Test
	public void testFormatters() throws Exception {
		HttpSession session = PortalTestSupport.createSession();

		request("POST", session, "elbedor.am", "strings", "elbedor.pb", "strings", "p.templateContent", "<b>bold</b> & more", "p.formattType", "1");
		String page = request("GET", session);

		assertTrue(page, page.contains("<pre class=\"result\">&lt;b&gt;bold&lt;/b&gt; &amp; more</pre>"));
		assertTrue(page, page.contains("<div class=\"language\">en</div>"));
		assertTrue(page, page.contains("long_date 17. December") || page.contains("long_date "));
	}

	/**
	 * A standard portlet runs as module
	 * @throws Exception
	 */
	@Test
	public void testWrappedPortlet() throws Exception {
		HttpSession session = PortalTestSupport.createSession();

		request("POST", session, "elbedor.am", "hello", "elbedor.pb", "hello", "p.name", "Anna");
		String page = request("GET", session);

		assertTrue(page, page.contains("<p class=\"hello\">Hello Anna!</p>"));
		// binary output of the wrapped portlet (rendered in the requested mode, not "full") passes without error
		Response binary = new Response();

		servlet.service(PortalTestSupport.createRequest("GET", session, "elbedor.rm", "hello", "elbedor.ws", "binary"), binary.response);
		assertTrue(binary.bytes + binary.text.toString(), (binary.bytes + binary.text.toString()).contains("<p class=\"hello\">Hello "));
	}

	/**
	 * The list view pages and sorts the objects; a row opens the edit view, saving writes the object
	 * @throws Exception
	 */
	@Test
	public void testViews() throws Exception {
		HttpSession session = PortalTestSupport.createSession();
		String page = request("GET", session);

		assertTrue(page, page.indexOf(">alpha</a>") > 0 && page.indexOf(">alpha</a>") < page.indexOf(">bravo</a>"));
		assertFalse(page, page.contains(">delta</a>"));
		assertTrue(page, page.contains("<div class=\"count\">4</div>"));
		// sort descending
		page = request("GET", session, link(page, "Name"));
		page = request("GET", session);
		assertTrue(page, page.contains(">delta</a>"));
		assertFalse(page, page.contains(">alpha</a>"));
		// edit charlie
		request("GET", session, link(page, "charlie"));
		page = request("GET", session);
		assertTrue(page, page.contains("name=\"c.name.v\" size=\"30\" value=\"charlie\""));
		request("POST", session, "elbedor.am", "views.edit", "elbedor.pb", "views", "c.name.v", "charles", "c.description.v", "renamed",
				"c.save.b.v", "Save");
		page = request("GET", session);
		assertTrue(page, page.contains(">charles</a>"));
		assertTrue(page, page.contains(">renamed<"));
	}

	/**
	 * The print bar sends the link of the page by mail; a wrong address shows the form again with
	 * the message
	 * @throws Exception
	 */
	@Test
	public void testSendLink() throws Exception {
		HttpSession session = PortalTestSupport.createSession();
		String page = request("GET", session);

		assertTrue(page, page.contains("<a class=\"sendpage\" href=\""));
		request("POST", session, "elbedor.am", "print", "elbedor.pb", "modules", "p.action", "doSendLink", "p.email", "nobody", "p.message", "Hi");
		page = request("GET", session);
		assertTrue(page, page.contains("<div class=\"messages\">Please enter a valid e-mail address.<br></div>"));
		request("POST", session, "elbedor.am", "print", "elbedor.pb", "modules", "p.action", "doSendLink", "p.email", "bob@elbedor.example", "p.message",
				"Look at this");
		page = request("GET", session);
		assertTrue(page, page.contains("The link was sent."));
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		javax.mail.internet.MimeMessage mail = smtp.getReceivedMessages()[0];

		assertTrue("A page for you".equals(mail.getSubject()));
		String body = com.icegreen.greenmail.util.GreenMailUtil.getBody(mail);

		assertTrue(body, body.contains("Look at this") && body.contains("action=showArticle") && body.contains("contentid=10007.1"));
	}

	/**
	 * The mail form's action sends the message to the module's recipient and a confirmation to
	 * the sender
	 * @throws Exception
	 */
	@Test
	public void testSendMail() throws Exception {
		HttpSession session = PortalTestSupport.createSession();

		request("GET", session);
		String page = request("POST", session, "elbedor.am", "print", "elbedor.pb", "modules", "p.action", "doSendMail", "p.name", "Anna", "p.email",
				"anna@elbedor.example", "p.subject", "Question", "p.message", "Is it open?");

		assertTrue(page, page.contains("The link was sent."));
		assertTrue(smtp.waitForIncomingEmail(5000, 2));
		boolean confirmed = false;

		for (javax.mail.internet.MimeMessage mail : smtp.getReceivedMessages()) {
			confirmed |= "anna@elbedor.example".equals(mail.getAllRecipients()[0].toString())
					&& com.icegreen.greenmail.util.GreenMailUtil.getBody(mail).contains("Anna, your message \"Question\"");
		}
		assertTrue(confirmed);
		// after the confirmation the form is shown again, without messages
		page = request("GET", session);
		assertTrue(page, page.contains("<div class=\"messages\"></div>"));
	}

	/**
	 * The maximized search lists the hits page by page
	 * @throws Exception
	 */
	@Test
	public void testSearchMaximized() throws Exception {
		HttpSession session = PortalTestSupport.createSession();

		request("GET", session);
		String page = request("POST", session, "elbedor.am", "search", "elbedor.pb", "modules", "elbedor.ws", "maximized", "p.action", "doSearch",
				"p.search", "object");
		String list = page.substring(page.indexOf("<div class=\"search max\">"));
		List first = hits(list);

		assertTrue(list, first.size() == 2 && list.contains("<div class=\"hits\">4</div>"));
		request("GET", session, link(list, "2"));
		page = request("GET", session);
		List second = hits(page.substring(page.indexOf("<div class=\"search max\">")));

		assertTrue(page, second.size() == 2 && !second.contains(first.get(0)) && !second.contains(first.get(1)));
	}

	/**
	 * @return the names of the hits of the search's list plugin
	 */
	private List hits(String page) {
		List names = new ArrayList();
		Matcher m = Pattern.compile("<div class=\"hit\"><a href=\"[^\"]*\">([^<]*)</a> object").matcher(page);

		while (m.find()) {
			names.add(m.group(1));
		}
		return names;
	}

	/**
	 * The search finds the objects through the search engine stand-in; the date filter restricts
	 * them
	 * @throws Exception
	 */
	@Test
	public void testSearch() throws Exception {
		HttpSession session = PortalTestSupport.createSession();

		request("POST", session, "elbedor.am", "search", "elbedor.pb", "modules", "p.action", "doSearch", "p.search", "OBJECT");
		String page = request("GET", session);

		// the search is case-insensitive; the list links select the objects
		assertTrue(page, page.contains(">alpha</a></div>") && page.contains(">delta</a></div>"));
		assertTrue(page, page.contains("p.action=doSelect"));
		request("POST", session, "elbedor.am", "search", "elbedor.pb", "modules", "p.action", "doSearch", "p.search", "object", "p.fd", "1", "p.fm",
				"1", "p.fy", "2023");
		page = request("GET", session);
		assertTrue(page, page.contains(">delta</a></div>") && !page.contains(">alpha</a></div>") && !page.contains(">bravo</a></div>"));
	}

	/**
	 * The administration page lists the object types; generating writes the views of the chosen type
	 * beside the view file of the module "generated", and asks before overwriting them
	 * @throws Exception
	 */
	@Test
	public void testGenerateViews() throws Exception {
		java.io.File dir = new java.io.File("/tmp/elbedor-views");

		dir.mkdirs();
		for (String name : new String[] { "10097_list.xml", "10097_edit.xml", "navigation.xml" }) {
			new java.io.File(dir, name).delete();
		}
		HttpSession session = PortalTestSupport.createSession();
		String page = request("GET", session, "elbedor.pa", "portalpage", "p.page", "admin");

		assertTrue(page, page.contains("name=\"c.types.l\" value=\"10097\""));
		request("POST", session, "elbedor.am", "admin.typelist", "elbedor.pb", "admin", "c.types.l", "10097", "c.generate.b.v", "Generate views");
		String list = new String(java.nio.file.Files.readAllBytes(new java.io.File(dir, "10097_list.xml").toPath()), "UTF-8");

		assertTrue(list, list.contains("object.obj_type == 10097"));
		assertTrue(new java.io.File(dir, "10097_edit.xml").exists() && new java.io.File(dir, "navigation.xml").exists());
		long written = new java.io.File(dir, "10097_list.xml").lastModified();

		Thread.sleep(1100);
		request("POST", session, "elbedor.am", "admin.typelist", "elbedor.pb", "admin", "c.types.l", "10097", "c.generate.b.v", "Generate views");
		assertTrue(written == new java.io.File(dir, "10097_list.xml").lastModified());
	}
}
