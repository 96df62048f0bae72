package com.elbedor.portalnode.genericmodules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.elbedor.api.lib.datasource.WriteableDatasource;
import com.elbedor.api.lib.resolving.Changeable;
import com.elbedor.lib.datasource.CRTestSupport;
import com.elbedor.portalnode.PortalServlet;
import com.elbedor.portalnode.PortalTestSupport;
import com.elbedor.portalnode.PortalTestSupport.Response;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The content module on the page "content" of the shipped portal configuration, through the
 * PortalServlet: a page of the content repository with its links, actions, objects and lists
 * rewritten, a binary and a resized image.
 */
public class ContentModulePortalTest {

	private static PortalServlet servlet;

	private static WriteableDatasource ds;

	private static byte[] png;

	private static String imageId;

	private static String targetId;

	private static String pageId;

	@BeforeClass
	public static void startPortal() throws Exception {
		ds = (WriteableDatasource) CRTestSupport.createFactory().getInstance();
		CRTestSupport.cleanup(ds, 10007);
		CRTestSupport.cleanup(ds, 10008);
		BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		ImageIO.write(image, "png", out);
		png = out.toByteArray();
		imageId = insert(10008, "name", "pic.png", "mimetype", "image/png", "binarycontent", png);
		insert(10008, "name", "second.png", "mimetype", "image/png", "binarycontent", png);
		targetId = insert(10007, "name", "target", "content", "<p class=\"target\">Target page</p>");
		pageId = insert(10007, "name", "start", "content", "<div class=\"page\"><a class=\"link\" href=\"<plink id=\"" + targetId
				+ "\"/>\">next</a> <img src=\"<plink id=\"" + imageId + "\"/>\"/> <a class=\"act\" href=\"<paction vote>\">vote</a>"
				+ " <span class=\"lang\"><pobject>portal.language.id</pobject></span>"
				+ "<ul><plist id=\"files\" rule=\"object.obj_type == 10008\" sortby=\"name\" pagesize=\"1\"><li><pvalue name=\"name\"/></li></plist></ul></div>");
		servlet = PortalTestSupport.startPortal();
	}

	private static String insert(int type, Object... values) throws Exception {
		Map map = new HashMap();

		map.put("obj_type", Integer.valueOf(type));
		for (int i = 0; i < values.length; i += 2) {
			map.put(values[i], values[i + 1]);
		}
		Changeable object = ds.create(map);

		ds.insert(Collections.singletonList(object));
		return (String) object.get("contentid");
	}

	@AfterClass
	public static void cleanup() throws Exception {
		CRTestSupport.cleanup(ds, 10007);
		CRTestSupport.cleanup(ds, 10008);
	}

	private Response request(String method, HttpSession session, String... params) throws Exception {
		Response response = new Response();

		servlet.service(PortalTestSupport.createRequest(method, session, params), response.response);
		return response;
	}

	/**
	 * @param url URL of a link
	 * @return its parameters as name, value, name, value, ...
	 */
	private List<String> params(String url) throws Exception {
		List<String> params = new ArrayList<String>();

		for (String pair : url.substring(url.indexOf('?') + 1).replace("&amp;", "&").split("&")) {
			int eq = pair.indexOf('=');

			if (eq > 0) {
				params.add(URLDecoder.decode(pair.substring(0, eq), "UTF-8"));
				params.add(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private String find(String page, String regex) {
		Matcher m = Pattern.compile(regex).matcher(page);

		assertTrue(page, m.find());
		return m.group(1);
	}

	/**
	 * Show the page: plinks become portlet URLs (resource URL for the image), paction a custom
	 * action URL, pobject the portal property, plist the paged list; then serve the image as it is
	 * and resized
	 * @throws Exception
	 */
	@Test
	public void testContentPage() throws Exception {
		HttpSession session = PortalTestSupport.createSession();

		request("GET", session, "elbedor.pa", "portalpage", "p.page", "content");
		request("POST", session, "elbedor.am", "content", "elbedor.pb", "main", "p.contentid", pageId);
		String page = request("GET", session).text.toString();

		assertTrue(page, page.contains("<span class=\"lang\">en</span>"));
		assertTrue(page, page.contains("<li>pic.png</li>") && !page.contains("<li>second.png</li>"));
		List<String> link = params(find(page, "<a class=\"link\" href=\"([^\"]*)\">next</a>"));

		assertTrue(link.toString(), link.contains(targetId));
		List<String> action = params(find(page, "<a class=\"act\" href=\"([^\"]*)\">vote</a>"));

		assertTrue(action.toString(), action.contains("custom") && action.contains("vote"));
		// the second page of the list
		request("GET", session, params(find(page, "<div class=\"plistpages\"><span>1</span> <a href=\"([^\"]*)\">2</a>")).toArray(new String[0]));
		page = request("GET", session).text.toString();
		assertTrue(page, page.contains("<li>second.png</li>") && !page.contains("<li>pic.png</li>"));

		// the image as it is and resized
		List<String> image = params(find(page, "<img src=\"([^\"]*)\"/>"));

		assertTrue(image.toString(), image.contains(imageId));
		Response binary = request("GET", session, image.toArray(new String[0]));

		assertEquals("image/png", binary.response.getContentType());
		assertArrayEquals(png, binary.bytes.toByteArray());
		image.add("p.maxwidth");
		image.add("20");
		binary = request("GET", session, image.toArray(new String[0]));
		BufferedImage resized = ImageIO.read(new ByteArrayInputStream(binary.bytes.toByteArray()));

		assertEquals(20, resized.getWidth());
		assertEquals(10, resized.getHeight());

		// the link opens the target page
		request("GET", session, link.toArray(new String[0]));
		page = request("GET", session).text.toString();
		assertTrue(page, page.contains("<p class=\"target\">Target page</p>"));

		// the newer content portlet shows the same page with its links and actions rewritten
		request("POST", session, "elbedor.am", "contentnew", "elbedor.pb", "main", "p.contentid", pageId);
		page = request("GET", session).text.toString();
		String portlet = find(page, "(?s)<div id=\"portlet-contentnew\">(.*)");

		assertTrue(portlet, params(find(portlet, "<a class=\"link\" href=\"([^\"]*)\">next</a>")).contains(targetId));
		assertTrue(portlet, params(find(portlet, "<a class=\"act\" href=\"([^\"]*)\">vote</a>")).contains("vote"));
		image = params(find(portlet, "<img src=\"([^\"]*)\"/>"));
		image.add("p.maxheight");
		image.add("5");
		resized = ImageIO.read(new ByteArrayInputStream(request("GET", session, image.toArray(new String[0])).bytes.toByteArray()));
		assertEquals(10, resized.getWidth());
		assertEquals(5, resized.getHeight());
	}

	/**
	 * Page text sent with the test action outside the edit mode is not rendered: the stored page stays
	 * @throws Exception
	 */
	@Test
	public void testTestActionOutsideEditMode() throws Exception {
		HttpSession session = PortalTestSupport.createSession();

		request("GET", session, "elbedor.pa", "portalpage", "p.page", "content");
		request("POST", session, "elbedor.am", "content", "elbedor.pb", "main", "p.contentid", targetId);
		request("POST", session, "elbedor.am", "content", "elbedor.pb", "main", "p.action", "test", "p.editPage", "<p>Tested text</p>");
		String page = request("GET", session).text.toString();

		assertTrue(page, page.contains("<p class=\"target\">Target page</p>") && !page.contains("Tested text"));
	}

	/**
	 * The binary window state renders the module in full mode: the binary alone
	 * @throws Exception
	 */
	@Test
	public void testFullMode() throws Exception {
		Response binary = request("GET", PortalTestSupport.createSession(), "elbedor.rm", "content", "elbedor.ws", "binary", "p.contentid", imageId);

		assertEquals("image/png", binary.response.getContentType());
		assertArrayEquals(png, binary.bytes.toByteArray());
	}

	/**
	 * A binary not modified since the date the client sends answers with the status 304 and no content
	 * @throws Exception
	 */
	@Test
	public void testNotModified() throws Exception {
		HttpServletRequest request = PortalTestSupport.createRequest("GET", PortalTestSupport.createSession(), "elbedor.rs", "content", "elbedor.rsid",
				imageId);

		when(request.getHeader("If-Modified-Since")).thenReturn(new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.ENGLISH).format(new Date()) + " GMT");
		Response response = new Response();

		servlet.service(request, response.response);
		verify(response.response).setStatus(304);
		assertEquals(0, response.bytes.size());

		// the full mode marks it through the render response
		request = PortalTestSupport.createRequest("GET", PortalTestSupport.createSession(), "elbedor.rm", "content", "elbedor.ws", "binary",
				"p.contentid", imageId);
		when(request.getHeader("If-Modified-Since")).thenReturn(new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.ENGLISH).format(new Date()) + " GMT");
		response = new Response();
		servlet.service(request, response.response);
		verify(response.response).setStatus(304);
		verify(response.response).resetBuffer();
	}
}
