package com.elbedor.contentnode.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.job.DeleteJob;
import com.elbedor.contentnode.object.ContentNodeFixture;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.PageVersion;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.contentnode.servlet.ContentNodeProcessor;
import com.elbedor.lib.render.RenderResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loading objects through the ContentNodeFactory, rendering a page with the
 * ContentNodeProcessor and deleting a page with the DeleteJob, on the node database.
 */
public class ContentNodeFactoryTest {

	private static String key;

	@BeforeClass
	public static void setUp() throws Exception {
		ContentNodeFixture.setUp();
		key = NodeConfigRuntimeConfiguration.getDefault().getConfigKey();
	}

	/**
	 * The registered factories load a page with its folder, template, language, versions and a file
	 */
	@Test
	public void testLoadObjects() throws Exception {
		ContentNodeFactory factory = ContentNodeFactory.getInstance(key);
		Transaction t = factory.startTransaction(true);

		try {
			Page page = factory.getPage(901);

			assertEquals("Welcome", page.getName());
			assertEquals("Home", page.getFolder().getName());
			assertEquals("localhost", page.getFolder().getNode().getHost());
			assertEquals("text/html", page.getTemplate().getMarkupLanguage().getContentType());
			assertEquals("en", page.getLanguage().getCode());
			assertEquals(Page.TYPE_PAGE, factory.getTType(Page.class));
			assertEquals(Page.class, factory.getClass(Page.TYPE_PAGE));
			assertEquals("hello.txt", factory.getFile(901).getName());
			assertNull("unknown ids give null", factory.getPage(999));

			List<PageVersion> versions = page.getPageVersions();

			assertEquals(2, versions.size());
			assertEquals("0.1", versions.get(0).getNumber());
			assertFalse(versions.get(0).isMajor());
			assertTrue(versions.get(1).isMajor());
			assertEquals("anna", versions.get(1).getEditor().getLogin());
		} finally {
			t.commit();
		}
	}

	/**
	 * A global id generated for an object without one has the installation's prefix, a dot and a number, and finds the object
	 */
	@Test
	public void testGenerateGlobalId() throws Exception {
		try (Trx trx = new Trx()) {
			DBUtils.executeUpdate("INSERT IGNORE INTO nodesetup (name, textvalue) VALUES (?, ?)", "globalprefix", "9010");
			DBUtils.executeUpdate("UPDATE template SET uuid = NULL WHERE id = 901");
			String globalId = NodeObject.GlobalId.getGlobalId("template", 901, -1, true).toString();

			assertNotNull(globalId, trx.getTransaction().getObject(Template.class, globalId));
			trx.success();
		}
	}

	/**
	 * A page is rendered with its template, content tag, template tag and property paths; a given
	 * template is rendered in the scope of the page; an unknown object gives an error
	 */
	@Test
	public void testRender() throws Exception {
		ContentNodeProcessor processor = new ContentNodeProcessor(key);

		processor.setSessionInfo(0, NodeConfigRuntimeConfiguration.getPreferences());
		processor.setContentId("10007.901");
		RenderResult result = new RenderResult();

		assertEquals("<h1>Welcome</h1>Hello welcome.html<footer>Footer text</footer> in Home", processor.render(result));
		assertEquals("OK", result.getReturnCode());

		Map<String, String[]> params = new HashMap<String, String[]>();

		params.put("action", new String[] { "parse" });
		params.put("objType", new String[] { "10007" });
		params.put("objId", new String[] { "901" });
		params.put("template", new String[] { "<node content.text>! <node page.url>" });
		processor.processParams(params);
		assertEquals("Hello welcome.html! /site/welcome.html", processor.render(new RenderResult()));

		processor.setContentId("10007.999");
		result = new RenderResult();
		assertEquals("", processor.render(result));
		assertEquals("ERROR", result.getReturnCode());
	}

	/**
	 * A part may show another part of its own tag; a part that shows itself gives an error instead of endless recursion
	 */
	@Test
	public void testRenderPartOfOwnTag() throws Exception {
		try (Trx trx = new Trx()) {
			DBUtils.executeUpdate("INSERT INTO page (id, name, filename, folder_id, template_id, content_id, contentgroup_id) VALUES (903, 'Self', 'self.html', 901, 901, 903, 901)");
			DBUtils.executeUpdate("INSERT INTO contenttag (id, content_id, construct_id, name) VALUES (903, 903, 901, 'self')");
			DBUtils.executeUpdate("INSERT INTO `value` (id, part_id, contenttag_id, value_text) VALUES (905, 901, 903, '<node self.class>-<node self.text>'), (906, 902, 903, 'x')");
			trx.success();
		}
		ContentNodeProcessor processor = new ContentNodeProcessor(key);
		Map<String, String[]> params = new HashMap<String, String[]>();

		processor.setSessionInfo(0, NodeConfigRuntimeConfiguration.getPreferences());
		params.put("action", new String[] { "parse" });
		params.put("objType", new String[] { "10007" });
		params.put("objId", new String[] { "903" });
		params.put("template", new String[] { "<node self.text>" });
		processor.processParams(params);
		RenderResult result = new RenderResult();

		assertEquals("x-", processor.render(result));
		assertEquals("ERROR", result.getReturnCode());
	}

	/**
	 * The DeleteJob deletes the page with its tag and value and logs the deletion; without ids it
	 * does nothing
	 */
	@Test
	public void testDeleteJob() throws Exception {
		DeleteJob noIds = new DeleteJob();

		noIds.addParameter("type", Page.class);
		assertTrue(noIds.execute(20));
		assertNotNull(noIds.getError());

		DeleteJob job = new DeleteJob();

		job.addParameter("userId", 901);
		job.addParameter("type", Page.class);
		job.addParameter("ids", Arrays.asList(902));
		assertTrue(job.execute(20));
		assertNull(job.getError());

		try (Trx trx = new Trx()) {
			assertEquals(0, (int) DBUtils.select("SELECT COUNT(*) c FROM page WHERE id = 902", DBUtils.firstInt("c")));
			assertEquals(0, (int) DBUtils.select("SELECT COUNT(*) c FROM contenttag WHERE id = 902", DBUtils.firstInt("c")));
			assertEquals(0, (int) DBUtils.select("SELECT COUNT(*) c FROM `value` WHERE id = 904", DBUtils.firstInt("c")));
			assertEquals(1, (int) DBUtils.select("SELECT COUNT(*) c FROM logcmd WHERE cmd_desc_id = 340 AND o_type = 10007 AND o_id = 902 AND user_id = 901",
					DBUtils.firstInt("c")));
			assertEquals(1, (int) DBUtils.select("SELECT COUNT(*) c FROM page WHERE id = 901", DBUtils.firstInt("c")));
			trx.success();
		}
	}
}
