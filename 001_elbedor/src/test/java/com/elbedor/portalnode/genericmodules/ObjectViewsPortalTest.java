/*
 * Tests the views module of the home page through the PortalServlet against objects of type 10099
 * in the CN datasource, with a local SMTP server for the mail the edit form sends. startPortal
 * starts the mail server, clears the type and starts the portal; cleanup clears the type and stops
 * the servers. request returns the whole Response, page renders and cuts out the views portlet's
 * markup, edit posts one edit-form button with field values, and value reads a stored attribute
 * straight from the contentattribute table. The tests send an action or link request and then a
 * plain GET to see its result; testSelectSortOrder instead drives the select generator directly
 * with mocked portlet objects.
 */
package com.elbedor.portalnode.genericmodules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.elbedor.api.lib.datasource.WriteableDatasource;
import com.elbedor.lib.datasource.CNDatasource;
import com.elbedor.lib.datasource.CRTestSupport;
import com.elbedor.portalnode.PortalServlet;
import com.elbedor.portalnode.PortalTestSupport;
import com.elbedor.portalnode.PortalTestSupport.Response;
import com.elbedor.portalnode.genericmodules.object.generator.DSSelectCompGenerator;
import com.elbedor.portalnode.genericmodules.object.generator.View;
import com.elbedor.portalnode.genericmodules.plugins.form.RenderStyle;
import com.elbedor.portalnode.genericmodules.plugins.form.prefixer.Prefixer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The actions of the views of the module "views" (list and edit form of the objects of type 10099)
 * on the home page of the shipped portal configuration, through the PortalServlet.
 */
public class ObjectViewsPortalTest {

	/**
	 * Object type of everything this test creates; cleared before and after the class.
	 */
	private final static int TYPE = 10099;

	private static PortalServlet servlet;

	private static WriteableDatasource ds;

	/**
	 * Kept so testEditForm can wait for and read the mail sent by the Send button.
	 */
	private static com.icegreen.greenmail.util.GreenMail smtp;

	@BeforeClass
	public static void startPortal() throws Exception {
		smtp = LocalServers.startSmtp("3925");
		ds = (WriteableDatasource) CRTestSupport.createFactory().getInstance();
		CRTestSupport.cleanup(ds, TYPE);
		servlet = PortalTestSupport.startPortal();
	}

	@AfterClass
	public static void cleanup() throws Exception {
		CRTestSupport.cleanup(ds, TYPE);
		LocalServers.stop();
	}

	private Response request(String method, HttpSession session, String... params) throws Exception {
		Response response = new Response();

		servlet.service(PortalTestSupport.createRequest(method, session, params), response.response);
		return response;
	}

	private String page(HttpSession session) throws Exception {
		String page = request("GET", session).text.toString();

		// Cuts from the views portlet's div up to the tree portlet's div, so the views portlet
		// must come first on the page; if either div is missing, indexOf gives -1 and substring
		// throws.
		return page.substring(page.indexOf("<div id=\"portlet-views\">"), page.indexOf("<div id=\"portlet-tree\">"));
	}

	private void edit(HttpSession session, String button, String... values) throws Exception {
		// Six fixed entries followed by the values; edit(session, "save", "c.name.v", "child")
		// sends eight: elbedor.am views.edit, elbedor.pb modules, c.save.b.v save, c.name.v child.
		String[] params = new String[values.length + 6];

		System.arraycopy(new String[] { "elbedor.am", "views.edit", "elbedor.pb", "modules", "c." + button + ".b.v", button }, 0, params, 0, 6);
		System.arraycopy(values, 0, params, 6, values.length);
		request("POST", session, params);
	}

	/**
	 * @return the value of the attribute of the object (text or date column), null if it has none
	 */
	private String value(String contentId, String name) throws Exception {
		// COALESCE returns value_text when set and otherwise value_date, so text and date
		// attributes share one query; no row gives null.
		try (Connection c = ((CNDatasource) ds).getHandle().getDBHandle().getConnection(); PreparedStatement st = c.prepareStatement(
				"SELECT COALESCE(value_text, value_date) FROM contentattribute WHERE contentid = ? AND name = ?")) {
			st.setString(1, contentId);
			st.setString(2, name);
			try (ResultSet rs = st.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/**
	 * New creates and inserts an object and shows it in the edit form; Delete deletes it
	 * @throws Exception
	 */
	@Test
	public void testNewAndDelete() throws Exception {
		HttpSession session = PortalTestSupport.createSession();

		page(session);
		request("POST", session, "elbedor.am", "views.list", "elbedor.pb", "modules", "c.new.b.v", "New");
		String page = page(session);

		assertTrue(page, page.contains("name=\"c.name.v\" size=\"30\" value=\"new object\""));
		// Replaces the whole fragment with group 1, the id of the option labelled new object, such
		// as 10099.57; without a match the fragment stays unchanged and the following lookup finds
		// no name.
		String contentId = page.replaceAll("(?s).*<option value=\"(" + TYPE + "\\.\\d+)\">new object</option>.*", "$1");

		assertEquals("new object", value(contentId, "name"));
		edit(session, "delete");
		// After Delete the module shows its list form again.
		assertTrue(page(session).contains("name=\"list\""));
		// No name row is left for the deleted object.
		assertNull(value(contentId, "name"));
	}

	/**
	 * Import creates the objects of the XML (resolvables converted into objects of the type)
	 * @throws Exception
	 */
	@Test
	public void testImport() throws Exception {
		HttpSession session = PortalTestSupport.createSession();

		page(session);
		// One object with only a name attribute; the list must then link to it by that name.
		request("POST", session, "elbedor.am", "views.list", "elbedor.pb", "modules", "c.xml.v",
				"<objects><object><attribute name=\"name\" value=\"imported\"/></object></objects>", "c.import.b.v", "Import");
		assertTrue(page(session).contains(">imported</a>"));
	}

	/**
	 * The edit form writes the deadline (a date attribute, shown when the object is opened in another session) and the
	 * parent, Done marks the object done,
	 * Reload shows the stored values again, Send mails it
	 * @throws Exception
	 */
	@Test
	public void testEditForm() throws Exception {
		Map values = new HashMap();

		values.put("obj_type", Integer.valueOf(TYPE));
		values.put("name", "parent");
		Object parent = ds.create(values);

		values.put("name", "child");
		Object child = ds.create(values);

		ds.insert(java.util.Arrays.asList(new Object[] { parent, child }));
		// The content ids are read only after both objects are inserted.
		String parentId = (String) ((com.elbedor.api.lib.resolving.Resolvable) parent).get("contentid");
		String childId = (String) ((com.elbedor.api.lib.resolving.Resolvable) child).get("contentid");
		HttpSession session = PortalTestSupport.createSession();

		page(session);
		// The same request is used later to open the child from a fresh session: it names the
		// list's objects component, the name column and the child's id.
		request("GET", session, "elbedor.am", "views.list", "elbedor.pb", "modules", "p.ac", "c.objects", "p.an", "s", "p.c.objects.col", "name",
				"p.c.objects.oid", childId, "p.c.objects.cid", "0");
		// The form takes the deadline as day.month.year and stores it in value_date as 2026-12-24
		// 00:00:00; the parent is stored as the parent's content id.
		edit(session, "save", "c.name.v", "child", "c.deadline.v", "24.12.2026", "c.parent.v", parentId);
		assertEquals("2026-12-24 00:00:00", value(childId, "deadline"));
		assertEquals(parentId, value(childId, "parent"));
		// A new session shows that the form's deadline comes from the stored object rather than
		// from the earlier session.
		session = PortalTestSupport.createSession();
		page(session);
		request("GET", session, "elbedor.am", "views.list", "elbedor.pb", "modules", "p.ac", "c.objects", "p.an", "s", "p.c.objects.col", "name",
				"p.c.objects.oid", childId, "p.c.objects.cid", "0");
		// The stored date is formatted back into the form's day.month.year notation.
		assertTrue(page(session).contains("name=\"c.deadline.v\" size=\"12\" value=\"24.12.2026\""));
		edit(session, "done");
		assertEquals("done", value(childId, "status"));
		// The typed name is dropped: Reload puts the stored name child back into the field.
		edit(session, "reload", "c.name.v", "typed");
		assertTrue(page(session).contains("name=\"c.name.v\" size=\"30\" value=\"child\""));
		edit(session, "send");
		// Waits up to 5000 ms for one message.
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		assertEquals("Object child", smtp.getReceivedMessages()[0].getSubject());
		edit(session, "cancel");
		// Cancel leaves the edit form, so no name field is rendered.
		assertFalse(page(session).contains("name=\"c.name.v\""));
	}

	/**
	 * A datasource select with the sort order desc lists its options by name from last to first
	 * @throws Exception
	 */
	@Test
	public void testSelectSortOrder() throws Exception {
		Map values = new HashMap();

		values.put("obj_type", Integer.valueOf(TYPE));
		values.put("name", "sorted a");
		Object first = ds.create(values);

		values.put("name", "sorted b");
		ds.insert(java.util.Arrays.asList(new Object[] { first, ds.create(values) }));
		// Configured in code, without the portal, with a rule that matches only the two sorted
		// objects of this type.
		DSSelectCompGenerator select = new DSSelectCompGenerator();

		select.setId("sorted");
		select.setDatasource("CN");
		select.setNameAttribute("name");
		select.setRule("object.obj_type == " + TYPE + " && object.name LIKE 'sorted*'");
		select.setSortOrder("desc");
		RenderRequest request = mock(RenderRequest.class);
		PortletSession session = mock(PortletSession.class);

		// Through these mocks the datasource name CN resolves to ds in the portlet scope of the
		// session.
		when(request.getPortletSession(false)).thenReturn(session);
		when(session.getAttribute("CN", PortletSession.PORTLET_SCOPE)).thenReturn(ds);
		Map options = (Map) select.generateFormComponent(mock(View.class), "").render(mock(Prefixer.class), new RenderStyle(request, null)).get("options");

		// The option values in map order: desc puts sorted b before sorted a.
		assertEquals("[sorted b, sorted a]", options.values().toString());
	}

	/**
	 * The callable actions scale an image (answer: the image) and read its size (answer: JSON)
	 * @throws Exception
	 */
	@Test
	public void testImages() throws Exception {
		// A 40 by 20 image; scaled to width 20 it must become 20 by 10, so the aspect ratio is
		// kept.
		BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();

		g.setColor(Color.RED);
		g.fillRect(0, 0, 40, 20);
		g.dispose();
		File file = File.createTempFile("image", ".png");

		file.deleteOnExit();
		ImageIO.write(image, "png", file);
		HttpSession session = PortalTestSupport.createSession();

		request("GET", session);
		// elbedor.rs names the views module and elbedor.rsid the callable action; the scaled image
		// comes back as the byte body.
		Response scaled = request("GET", session, "elbedor.rs", "views", "elbedor.rsid", "scale", "p.path", file.getAbsolutePath(), "p.width", "20");
		BufferedImage result = ImageIO.read(new ByteArrayInputStream(scaled.bytes.toByteArray()));

		assertEquals(20, result.getWidth());
		assertEquals(10, result.getHeight());
		assertEquals("image/png", scaled.response.getContentType());
		Response size = request("GET", session, "elbedor.rs", "views", "elbedor.rsid", "size", "p.path", file.getAbsolutePath());

		// Only the content type of the size answer is checked.
		assertEquals("application/json", size.response.getContentType());
	}
}
