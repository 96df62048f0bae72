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
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The forum module on the forum page of the shipped portal configuration, through the PortalServlet:
 * forums are approved at once, threads and posts wait for approval (approveRule of the pnode).
 */
public class ForumPortalTest {

	private static PortalServlet servlet;

	private static WriteableDatasource ds;

	@BeforeClass
	public static void startPortal() throws Exception {
		LocalServers.startLdap("10389", null, null);
		LocalServers.startSmtp("3925");
		LocalServers.startSearch("8098");
		ds = (WriteableDatasource) CRTestSupport.createFactory().getInstance();
		CRTestSupport.cleanup(ds, 81102);
		CRTestSupport.cleanup(ds, 81103);
		servlet = PortalTestSupport.startPortal();
	}

	@AfterClass
	public static void cleanup() throws Exception {
		CRTestSupport.cleanup(ds, 81102);
		CRTestSupport.cleanup(ds, 81103);
		LocalServers.stop();
	}

	private String request(String method, HttpSession session, String... params) throws Exception {
		Response response = new Response();

		servlet.service(PortalTestSupport.createRequest(method, session, params), response.response);
		return response.text.toString();
	}

	/**
	 * @return the parameters of the URL's query
	 */
	private List<String> params(String query) throws Exception {
		List<String> params = new ArrayList<String>();

		for (String pair : query.replace("&amp;", "&").split("&")) {
			int eq = pair.indexOf('=');

			params.add(URLDecoder.decode(pair.substring(0, eq), "UTF-8"));
			params.add(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	/**
	 * Follow the first link with the text after the marker and get the page
	 */
	private String click(HttpSession session, String page, String marker, String text) throws Exception {
		int from = page.indexOf(marker);

		assertTrue(page, from >= 0);
		Matcher m = Pattern.compile("<a href=\"[^\"]*\\?([^\"]*)\">" + Pattern.quote(text) + "</a>").matcher(page);

		assertTrue(page, m.find(from));
		return page(session, request("GET", session, params(m.group(1)).toArray(new String[0])));
	}

	/**
	 * Submit the form (of the class) with the fields and get the page
	 */
	private String submit(HttpSession session, String page, String formClass, String... fields) throws Exception {
		Matcher m = Pattern.compile("<form class=\"" + formClass + "\" method=\"post\" action=\"[^\"]*\\?([^\"]*)\"").matcher(page);

		assertTrue(page, m.find());
		List<String> params = params(m.group(1));

		params.addAll(Arrays.asList(fields));
		return page(session, request("POST", session, params.toArray(new String[0])));
	}

	/**
	 * @return the page rendered with the action (it shows the module's message once), else the page rendered after it
	 */
	private String page(HttpSession session, String response) throws Exception {
		return response.contains("<html>") ? response : request("GET", session);
	}

	/**
	 * Create a forum, a thread and a post, approve them, reply, edit, delete, search and subscribe
	 * @throws Exception
	 */
	@Test
	public void testForum() throws Exception {
		HttpSession session = PortalTestSupport.createSession();

		request("GET", session, "elbedor.pa", "portalpage", "p.page", "forum");
		String page = request("GET", session);

		assertTrue(page, page.contains("<div class=\"forums\">"));
		page = click(session, page, "<div class=\"forums\">", "New forum");
		page = submit(session, page, "forumobject", "p.title", "Cooking", "p.text", "All about cooking", "p.submit", "Save");
		assertTrue(page, page.contains("<div class=\"message\">The forum was created.</div>"));
		assertTrue(page, page.contains(">Cooking</a> threads 0 posts 0 subscribed 0"));

		// a thread waits for approval
		page = click(session, page, "<div class=\"forums\">", "Cooking");
		page = click(session, page, "<div class=\"threads\">", "New thread");
		page = submit(session, page, "forumobject", "p.title", "Pasta", "p.text", "How long?", "p.submit", "Save");
		assertTrue(page, page.contains("The thread was created and waits for approval."));
		assertTrue(page, page.contains(">Pasta</a> by ") && page.contains("posts 0 new 1"));
		page = click(session, page, ">Pasta</a>", "Approve");
		assertTrue(page, page.contains("The object was approved.") && page.contains("posts 0 new 0"));

		// a post waits for approval, then a reply
		page = click(session, page, "<div class=\"threads\">", "Pasta");
		assertTrue(page, page.contains("<h3>Pasta</h3><div class=\"text\">How long?</div>"));
		page = click(session, page, "<div class=\"posts\">", "New post");
		page = submit(session, page, "forumobject", "p.title", "Al dente", "p.text", "Eight minutes", "p.submit", "Save");
		assertTrue(page, page.contains("<h3>Al dente</h3><div class=\"text\">Eight minutes</div>") && page.contains("new 1"));
		page = click(session, page, "<h3>Al dente</h3>", "Approve");
		assertTrue(page, page.contains("The object was approved."));
		assertFalse(page, page.contains("new 1"));
		page = click(session, page, "<h3>Al dente</h3>", "Reply");
		assertTrue(page, page.contains("<div class=\"reply\"><div class=\"post\"><h3>Al dente</h3>"));
		page = submit(session, page, "forumobject", "p.title", "Thanks", "p.text", "I will try", "p.submit", "Save");
		assertTrue(page, page.contains("<h3>Thanks</h3><div class=\"text\">I will try</div>"));
		assertTrue(page, page.contains("<div class=\"count\">3</div>"));

		// an edited version of an approved post waits for approval and replaces the post when approved
		page = click(session, page, "<h3>Al dente</h3>", "Edit");
		Matcher objectId = Pattern.compile("name=\"forumObjectId\" value=\"([^\"]+)\"").matcher(page);

		assertTrue(page, objectId.find());
		page = submit(session, page, "forumobject", "p.forumObjectId", objectId.group(1), "p.title", "Al dente", "p.text", "Nine minutes", "p.submit", "Save");
		assertTrue(page, page.contains("The changes were saved and wait for approval."));
		assertTrue(page, page.contains("<div class=\"text\">Eight minutes</div>") && page.contains("newversion 1"));
		page = click(session, page, "<div class=\"text\">Nine minutes</div>", "Approve");
		assertTrue(page, page.contains("<h3>Al dente</h3><div class=\"text\">Nine minutes</div>"));
		assertFalse(page, page.contains("Eight minutes"));
		// a new post is deleted at once by the approver
		page = click(session, page, "<h3>Thanks</h3>", "Delete");
		assertTrue(page, page.contains("The post was deleted.") && page.contains("<div class=\"count\">2</div>"));

		// search
		page = submit(session, page, "forumsearch", "p.searchText", "nine", "p.search", "Search");
		assertTrue(page, page.contains(">Al dente</a> in Pasta (Cooking)"));
		assertFalse(page, page.contains(">Thanks</a>"));

		// the result opens the thread; subscribe to the forum
		page = click(session, page, "<div class=\"results\">", "Al dente");
		assertTrue(page, page.contains("<h2>Pasta</h2>"));
		page = click(session, page, "<div class=\"posts\">", "Threads");
		page = click(session, page, "<div class=\"threads\">", "Forums");
		Matcher id = Pattern.compile("name=\"id\" value=\"([^\"]+)\"/><a href=\"[^\"]*\">Cooking</a>").matcher(page);

		assertTrue(page, id.find());
		Matcher form = Pattern.compile("<div class=\"forums\">.*?<form method=\"post\" action=\"[^\"]*\\?([^\"]*)\"").matcher(page);

		assertTrue(page, form.find());
		List<String> params = params(form.group(1));

		params.addAll(Arrays.asList("p.id", id.group(1), "p.subscribeButton", "Subscribe"));
		request("POST", session, params.toArray(new String[0]));
		page = request("GET", session);
		assertTrue(page, page.contains(">Cooking</a> threads 1 posts 1 subscribed 1"));
	}
}
