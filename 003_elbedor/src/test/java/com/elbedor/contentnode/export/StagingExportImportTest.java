package com.elbedor.contentnode.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.ContentNodeFactory;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.ContentNodeFixture;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.contentnode.servlets.UdateChecker;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Content staging: a folder with a page and a file is exported into a package and imported back
 * with its references resolved; a locally changed page is reported as conflict; a new page is
 * exported with its content; a node's root folder is exported with its node and imported as its root folder.
 */
public class StagingExportImportTest {

	private final static java.io.File PACKAGE = new java.io.File(System.getProperty("java.io.tmpdir"), "staging-package-701");

	private final static java.io.File OTHER_PACKAGE = new java.io.File(System.getProperty("java.io.tmpdir"), "staging-package-702");

	@BeforeClass
	public static void setUpClass() throws Exception {
		ContentNodeFixture.setUp();
		ContentNodeFactory.getInstance(NodeConfigRuntimeConfiguration.getDefault().getConfigKey());
		// new objects get global ids with the installation's prefix, as after the program's start
		UdateChecker.ensureGlobalPrefix();
	}

	/**
	 * Test data 7xx: a node with a root folder and a folder holding a page (with template and content, each with a tag) and a file; user 701 may edit in the folders
	 */
	@Before
	public void setUp() throws Exception {
		try (Trx trx = new Trx()) {
			for (String table : new String[] { "node", "folder", "page", "template", "content", "contentfile", "usergroup", "systemuser", "construct", "part", "contenttag",
					"templatetag", "objtag", "`value`" }) {
				DBUtils.executeUpdate("DELETE FROM " + table + " WHERE id BETWEEN 700 AND 799 OR " + ("node".equals(table) || table.startsWith("s") || table.startsWith("u") ? "0 = 1" : "uuid LIKE '7A0.%'"));
			}
			DBUtils.executeUpdate("DELETE FROM staging_import WHERE uuid LIKE '7A0.%'");
			DBUtils.executeUpdate("DELETE FROM template_folder WHERE template_id = 701");
			DBUtils.executeUpdate("DELETE FROM perm WHERE usergroup_id = 701");
			DBUtils.executeUpdate("DELETE FROM user_group WHERE user_id = 701");
			DBUtils.executeUpdate("INSERT INTO node (id, folder_id, host, pub_dir) VALUES (701, 701, 'staging.localhost', '/')");
			DBUtils.executeUpdate("INSERT INTO folder (id, uuid, name, mother, node_id, pub_dir) VALUES (701, '7A0.701', 'Root', 0, 701, '/'), (702, '7A0.702', 'Staging', 701, 701, '/staging/')");
			DBUtils.executeUpdate("INSERT INTO template (id, uuid, name, ustext) VALUES (701, '7A0.711', 'Staging template', '<node content>')");
			DBUtils.executeUpdate("INSERT INTO template_folder (template_id, folder_id) VALUES (701, 702)");
			DBUtils.executeUpdate("INSERT INTO content (id, uuid, node_id) VALUES (701, '7A0.721', 701)");
			DBUtils.executeUpdate("INSERT INTO construct (id, uuid, name, keyword) VALUES (701, '7A0.751', 'Staging text', 'stagingtext')");
			DBUtils.executeUpdate("INSERT INTO part (id, uuid, construct_id, keyword, name, type_id) VALUES (701, '7A0.752', 701, 'text', 'Text', 1)");
			DBUtils.executeUpdate("INSERT INTO contenttag (id, uuid, content_id, construct_id, name) VALUES (701, '7A0.761', 701, 701, 'text')");
			DBUtils.executeUpdate("INSERT INTO templatetag (id, uuid, template_id, construct_id, name) VALUES (701, '7A0.762', 701, 701, 'footer')");
			DBUtils.executeUpdate("INSERT INTO `value` (id, uuid, part_id, contenttag_id, value_text) VALUES (701, '7A0.771', 701, 701, 'Staged text')");
			DBUtils.executeUpdate("INSERT INTO `value` (id, uuid, part_id, templatetag_id, value_text) VALUES (702, '7A0.772', 701, 701, 'Footer')");
			DBUtils.executeUpdate("INSERT INTO objtag (id, uuid, obj_type, obj_id, construct_id, name, enabled) VALUES (701, '7A0.781', 10008, 701, 701, 'object.note', 1)");
			DBUtils.executeUpdate("INSERT INTO `value` (id, uuid, part_id, objtag_id, value_text) VALUES (703, '7A0.773', 701, 701, 'Note')");
			DBUtils.executeUpdate("INSERT INTO page (id, uuid, name, filename, folder_id, template_id, content_id, online, udate) VALUES (701, '7A0.731', 'Staged', 'staged.html', 702, 701, 701, 1, 1000)");
			DBUtils.executeUpdate("INSERT INTO contentfile (id, uuid, name, filetype, filesize, folder_id, udate) VALUES (701, '7A0.741', 'staged.txt', 'text/plain', 11, 702, 1000)");
			DBUtils.executeUpdate("REPLACE INTO contentfiledata (contentfile_id, binarycontent) VALUES (701, 'Staged file')");
			DBUtils.executeUpdate("INSERT INTO usergroup (id, name, description, mother) VALUES (701, 'Staging', 'staging', 0)");
			DBUtils.executeUpdate("INSERT INTO systemuser (id, firstname, lastname, login, email) VALUES (701, 'Stan', 'Staging', 'stan', 'stan@localhost')");
			DBUtils.executeUpdate("INSERT INTO user_group (user_id, usergroup_id) VALUES (701, 701)");
			DBUtils.executeUpdate("INSERT INTO perm (usergroup_id, o_type, o_id, perm) VALUES (701, 10002, 701, '000000000001011'), (701, 10002, 702, '000000000001011'), (701, 10006, 1, '000000000001011')");
			trx.success();
		}
		try (Trx trx = new Trx(null, 701)) {
			Transaction t = trx.getTransaction();
			Export export = new Export(PACKAGE, false);

			export.doExport(t.getObject(Folder.class, 702), t.getObject(Page.class, 701), t.getObject(File.class, 701));
			trx.success();
		}
		assertTrue(new java.io.File(PACKAGE, "page/7A0.731").isFile());
		assertTrue(new java.io.File(PACKAGE, "contentfile/7A0.741").isFile());
	}

	/**
	 * Into a database without the page, its content (with its tag) and the file, the import creates them with the
	 * global ids of the package and the references resolved; a second import changes nothing
	 */
	@Test
	public void testExportImport() throws Exception {
		try (Trx trx = new Trx()) {
			DBUtils.executeUpdate("DELETE FROM page WHERE id = 701");
			DBUtils.executeUpdate("DELETE FROM content WHERE id = 701");
			DBUtils.executeUpdate("DELETE FROM contenttag WHERE id = 701");
			DBUtils.executeUpdate("DELETE FROM `value` WHERE id = 701");
			DBUtils.executeUpdate("DELETE FROM contentfile WHERE id = 701");
			DBUtils.executeUpdate("DELETE FROM contentfiledata WHERE contentfile_id = 701");
			DBUtils.executeUpdate("DELETE FROM objtag WHERE id = 701");
			DBUtils.executeUpdate("DELETE FROM `value` WHERE id = 703");
			trx.success();
		}
		for (Import.ImportAction expected : new Import.ImportAction[] { Import.ImportAction.created, Import.ImportAction.unchanged }) {
			try (Trx trx = new Trx(null, 701)) {
				Import theImport = new Import(PACKAGE, null);

				assertTrue(theImport.doImport(false, false));
				assertEquals(4, theImport.getImportObjectActions().size());
				theImport.getImportObjectActions().forEach((object, action) -> assertEquals(object.toString(),
						object.getTType() == Folder.TYPE_FOLDER || object.getTType() == Template.TYPE_TEMPLATE ? Import.ImportAction.unchanged : expected, action));
				trx.success();
			}
		}
		try (Trx trx = new Trx()) {
			Transaction t = trx.getTransaction();
			Page page = t.getObject(Page.class, "7A0.731");

			assertEquals("Staged", page.getName());
			assertEquals(702, page.getFolder().getId().intValue());
			assertEquals("Staging template", page.getTemplate().getName());
			assertEquals("7A0.721", page.getContent().getGlobalId().toString());
			assertTrue(page.isOnline());
			assertEquals("Staged text", page.getContentTag("text").getValues().get(0).getValueText());
			assertEquals("Footer", page.getTemplate().getTemplateTag("footer").getValues().get(0).getValueText());

			File file = t.getObject(File.class, "7A0.741");

			assertEquals("Staging", file.getFolder().getName());
			assertEquals("Staged file", new String(file.getFileStream().readAllBytes(), StandardCharsets.UTF_8));
			assertEquals("Note", file.getObjectTags().get("note").getValues().get(0).getValueText());
		}
	}

	/**
	 * A page changed locally after the last import conflicts: the import is refused, unless overwriting is allowed
	 */
	@Test
	public void testConflict() throws Exception {
		try (Trx trx = new Trx(null, 701)) {
			Import theImport = new Import(PACKAGE, null);

			assertFalse(theImport.doImport(false, false));
			assertEquals(2, theImport.getConflicts().size());
			Import.ImportConflict conflict = theImport.getConflicts().stream().filter(c -> c.getLocalObject() instanceof Page).findFirst().get();

			assertEquals(ImportConflictReason.modified, conflict.getReason());
			assertEquals("Staged", ((Page) conflict.getLocalObject()).getName());
			assertTrue(theImport.doImport(false, true));
			trx.success();
		}
	}

	/**
	 * A new page gets its content also when its template has no editable tags, so that it is exported with its content
	 */
	@Test
	public void testNewPageContent() throws Exception {
		try (Trx trx = new Trx(null, 701)) {
			Page page = trx.getTransaction().createObject(Page.class);

			page.setFolderId(702);
			page.setTemplateId(701);
			page.setName("New");
			page.save();
			new Export(OTHER_PACKAGE, false).doExport(page);
			assertNotNull(page.getContent().getGlobalId());
		}
	}

	/**
	 * Into a database without the node, its folders, the page and the template, the import of the exported root folder
	 * creates the node's root folder with the folder and page below it, and the template with the folder, that is new in
	 * the same import (all rolled back)
	 */
	@Test
	public void testNodeExportImport() throws Exception {
		try (Trx trx = new Trx(null, 1)) {
			Transaction t = trx.getTransaction();

			DBUtils.executeUpdate("UPDATE node SET uuid = '7A0.791' WHERE id = 701");
			new Export(OTHER_PACKAGE, false).doExport(t.getObject(Folder.class, 701), t.getObject(Folder.class, 702), t.getObject(Page.class, 701));
			for (String table : new String[] { "node", "folder", "template", "templatetag", "page", "content", "contenttag", "`value`" }) {
				DBUtils.executeUpdate("DELETE FROM " + table + " WHERE id BETWEEN 700 AND 799");
			}
			DBUtils.executeUpdate("DELETE FROM template_folder WHERE template_id = 701");

			assertTrue(new Import(OTHER_PACKAGE, null).doImport(false, true));
			Page page = t.getObject(Page.class, "7A0.731");

			assertEquals("7A0.701", t.getObject(Node.class, "7A0.791").getFolder().getGlobalId().toString());
			assertEquals("7A0.701", page.getFolder().getMother().getGlobalId().toString());
			assertEquals("7A0.702", page.getTemplate().getFolders().get(0).getGlobalId().toString());
		}
	}
}
