package com.elbedor.contentnode.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elbedor.contentnode.activiti.OnPublish;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.ContentNodeFactory;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.factory.object.PreserveGlobalIdRestoreProcessor;
import com.elbedor.contentnode.factory.object.TransactionalCreatePageVersion;
import com.elbedor.contentnode.file.CNFileUtils;
import com.elbedor.contentnode.i18n.LegacyToResourceBundleConverter;
import com.elbedor.contentnode.object.ContentNodeFixture;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.lib.db.TableVersion;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Hooks and small jobs of the content server: the OnPublish transactional, the mime type
 * detection and the conversion of the legacy dictionaries by the converter's main.
 */
public class JobsAndHooksTest {

	/**
	 * Point the configuration at the webapp's conf folder and create the schema
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		if (System.getProperty("com.elbedor.portalnode.confpath") == null) {
			System.setProperty("com.elbedor.portalnode.confpath", "001_elbedor/src/main/webapp/WEB-INF/conf");
		}
		try (Trx trx = new Trx()) {
			ContentNodeFixture.loadSchema();
			trx.success();
		}
		ContentNodeFactory.getInstance(NodeConfigRuntimeConfiguration.getDefault().getConfigKey());
	}

	/**
	 * On commit, TransactionalCreatePageVersion creates a version of the page and sets its modified
	 * flag; for a page deleted in the transaction no version is created
	 */
	@Test
	public void testCreatePageVersion() throws Exception {
		try (Trx trx = new Trx()) {
			DBUtils.executeUpdate("DELETE FROM page WHERE id IN (823, 824)");
			DBUtils.executeUpdate("DELETE FROM nodeversion WHERE o_type = 10007 AND o_id IN (823, 824)");
			DBUtils.executeUpdate("INSERT INTO page (id, name, filename, folder_id) VALUES (823, 'Versioned', 'v.html', 0), (824, 'Gone', 'g.html', 0)");
			trx.success();
		}
		long time = System.currentTimeMillis();

		for (boolean published : new boolean[] { false, true, false }) {
			try (Trx trx = new Trx()) {
				// a version at the time of an earlier one replaces it, so each transaction has its own second
				trx.getTransaction().setTimestamp(time += 1000);
				Page page = trx.getTransaction().getObject(Page.class, 823);
				trx.getTransaction().addTransactional(new TransactionalCreatePageVersion(page, published, 801));
				trx.success();
			}
		}
		try (Trx trx = new Trx()) {
			Page page = trx.getTransaction().getObject(Page.class, 824);
			trx.getTransaction().addTransactional(new TransactionalCreatePageVersion(page, true, 801));
			page.delete();
			trx.success();
		}
		try (Trx trx = new Trx()) {
			List<String> versions = DBUtils.select("SELECT nodeversion FROM nodeversion WHERE o_type = 10007 AND o_id IN (823, 824) ORDER BY id", rs -> {
				List<String> result = new java.util.ArrayList<>();
				while (rs.next()) {
					result.add(rs.getString(1));
				}
				return result;
			});
			int modified = DBUtils.select("SELECT modified FROM page WHERE id = 823", DBUtils.firstInt("modified"));
			trx.success();
			assertEquals(List.of("0.1", "1.0", "1.1"), versions);
			assertEquals(1, modified);
		}
	}

	/**
	 * The job copies the chosen object tags of a folder to the target folder: existing tags get the
	 * values, a missing tag placed in another tag is created in the target's tag of that name
	 */
	@Test
	public void testCopyFolderObjectTags() throws Exception {
		try (Trx trx = new Trx()) {
			DBUtils.executeUpdate("DELETE FROM `value` WHERE objtag_id IN (SELECT id FROM objtag WHERE obj_type = 10002 AND obj_id IN (841, 842))");
			DBUtils.executeUpdate("DELETE FROM objtag WHERE obj_type = 10002 AND obj_id IN (841, 842)");
			DBUtils.executeUpdate("DELETE FROM folder WHERE id IN (841, 842)");
			DBUtils.executeUpdate("DELETE FROM construct WHERE id = 841");
			DBUtils.executeUpdate("DELETE FROM part WHERE id = 841");
			DBUtils.executeUpdate("INSERT INTO construct (id, name, keyword) VALUES (841, 'Text', 'text841')");
			DBUtils.executeUpdate("INSERT INTO part (id, construct_id, keyword, name, partorder) VALUES (841, 841, 'text', 'Text', 1)");
			DBUtils.executeUpdate("INSERT INTO folder (id, name, mother, node_id) VALUES (841, 'Source', 0, 0), (842, 'Target', 0, 0)");
			int color = DBUtils.executeInsert("INSERT INTO objtag (obj_type, obj_id, construct_id, name, enabled) VALUES (10002, 841, 841, 'object.color', 1)",
					new Object[0]).get(0);
			int inner = DBUtils.executeInsert("INSERT INTO objtag (obj_type, obj_id, construct_id, name, enabled, intag) VALUES (10002, 841, 841, 'object.inner', 1, ?)",
					new Object[] { color }).get(0);
			DBUtils.executeInsert("INSERT INTO objtag (obj_type, obj_id, construct_id, name, enabled) VALUES (10002, 841, 841, 'object.other', 1)", new Object[0]);
			int targetColor = DBUtils.executeInsert("INSERT INTO objtag (obj_type, obj_id, construct_id, name, enabled) VALUES (10002, 842, 841, 'object.color', 1)",
					new Object[0]).get(0);
			DBUtils.executeUpdate("INSERT INTO `value` (part_id, objtag_id, value_text) VALUES (841, ?, 'red'), (841, ?, 'deep'), (841, ?, 'blue')", color, inner,
					targetColor);
			trx.success();
		}

		CopyFolderObjectTagsJob job = new CopyFolderObjectTagsJob(841, List.of("color", "object.inner"), List.of(842));
		assertTrue("the job must finish", job.execute(30));
		assertEquals(null, job.getError());

		try (Trx trx = new Trx()) {
			List<String> tags = DBUtils.select("SELECT o.name, v.value_text, COALESCE(c.name, '') FROM objtag o JOIN `value` v ON v.objtag_id = o.id"
					+ " LEFT JOIN objtag c ON c.id = o.intag WHERE o.obj_type = 10002 AND o.obj_id = 842 ORDER BY o.name", rs -> {
						List<String> result = new java.util.ArrayList<>();
						while (rs.next()) {
							result.add(rs.getString(1) + "=" + rs.getString(2) + "@" + rs.getString(3));
						}
						return result;
					});
			trx.success();
			assertEquals(List.of("object.color=red@", "object.inner=deep@object.color"), tags);
		}
	}

	/**
	 * Restoring a version of a page brings back its old values, but keeps its current global id
	 */
	@Test
	public void testRestoreKeepsGlobalId() throws Exception {
		try (Trx trx = new Trx()) {
			DBUtils.executeUpdate("DELETE FROM page WHERE id = 825");
			DBUtils.executeUpdate("DELETE FROM page_nodeversion WHERE id = 825");
			DBUtils.executeUpdate("INSERT INTO page (id, uuid, name, filename, folder_id) VALUES (825, 'A.825', 'First', 'first.html', 0)");

			TableVersion version = new TableVersion(true);
			version.setTable("page");
			version.setWherePart("elbedor_main.id = ?");
			assertTrue(version.createVersion(825, 1000, "801"));
			assertFalse("an unchanged page gets no new version", version.createVersion(825, 1500, "801"));

			DBUtils.executeUpdate("UPDATE page SET name = 'Second', uuid = 'B.825' WHERE id = 825");
			assertTrue(version.createVersion(825, 2000, "801"));

			version.addRestoreProcessor(new PreserveGlobalIdRestoreProcessor());
			version.restoreVersion(825, 1200);
			String[] row = DBUtils.select("SELECT name, uuid FROM page WHERE id = 825", rs -> rs.next() ? new String[] { rs.getString(1), rs.getString(2) } : null);
			assertEquals("First", row[0]);
			assertEquals("B.825", row[1]);
			trx.success();
		}
	}

	/**
	 * On commit, OnPublish marks the page's tasks that complete on publish; a rolled back transaction marks nothing
	 */
	@Test
	public void testOnPublish() throws Exception {
		try (Trx trx = new Trx()) {
			DBUtils.executeUpdate("DELETE FROM page_task WHERE page_id IN (821, 822)");
			DBUtils.executeUpdate("INSERT INTO page_task (page_id, task_id, complete, handle) VALUES (821, 'a', 'publish', 0), (821, 'b', 'manual', 0),"
					+ " (822, 'c', 'publish', 0)");
			trx.success();
		}
		try (Trx trx = new Trx()) {
			trx.getTransaction().addTransactional(new OnPublish(822));
		}
		try (Trx trx = new Trx()) {
			trx.getTransaction().addTransactional(new OnPublish(821));
			trx.success();
		}
		try (Trx trx = new Trx()) {
			List<Integer> handled = DBUtils.select("SELECT handle FROM page_task WHERE page_id IN (821, 822) ORDER BY task_id", DBUtils.IDLIST);
			trx.success();
			assertEquals(List.of(1, 0, 0), handled);
		}
	}

	/**
	 * The mime type is detected from the content, else from the extension of the name
	 */
	@Test
	public void testMimeType() throws Exception {
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 0x0d, 'I', 'H', 'D', 'R' };
		assertEquals("image/png", CNFileUtils.getMimeType(new ByteArrayInputStream(png), "picture.bin"));
		assertEquals("application/pdf", CNFileUtils.getMimeType(new ByteArrayInputStream(new byte[] { 0, 1, 2, 3 }), "document.pdf"));
	}

	/**
	 * The converter's main converts the dictionaries of the classpath (/php-legacy) into properties
	 * files under src/main/resources of the working directory
	 */
	@Test
	public void testConverterMain() throws Exception {
		File dir = Files.createTempDirectory("converter").toFile();
		File resources = new File(dir, "src/main/resources");
		resources.mkdirs();
		// the dictionaries (meta keys, German, English, descriptions) on the classpath of the converter
		File classes = new File(dir, "classes");
		File legacy = new File(classes, "php-legacy");
		legacy.mkdirs();
		write(new File(legacy, "4.utf8.dic.php"), "<?php\n$DIC[\"page_title\"] = 1;\n$DIC[\"folder_title\"] = 2;\n?>\n");
		write(new File(legacy, "1.utf8.dic.php"), "<?php\n$DIC[1] = \"Seite\";\n$DIC[2] = \"Ordner\";\n?>\n");
		write(new File(legacy, "2.utf8.dic.php"), "<?php\n$DIC[1] = \"Page\";\n$DIC[2] = \"Folder\";\n?>\n");
		write(new File(legacy, "3.utf8.dic.php"), "<?php\n$DIC[1] = \"Title of a page\";\n$DIC[2] = \"Title of a folder\";\n?>\n");

		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				classes.getPath() + File.pathSeparator + System.getProperty("java.class.path"), LegacyToResourceBundleConverter.class.getName())
						.directory(dir).inheritIO().start();
		process.waitFor(60, TimeUnit.SECONDS);
		assertEquals(0, process.exitValue());

		Properties german = load(new File(resources, "contentnode_de_DE.properties"));
		assertEquals("Seite", german.getProperty("page_title"));
		assertEquals("Ordner", german.getProperty("folder_title"));
		assertEquals("Folder", load(new File(resources, "contentnode_en_EN.properties")).getProperty("folder_title"));
		assertEquals("Title of a page", load(new File(resources, "contentnode_desc_DESC.properties")).getProperty("page_title"));
	}

	/**
	 * Write a file
	 * @param file file
	 * @param content content
	 */
	private static void write(File file, String content) throws Exception {
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Load a properties file
	 * @param file file
	 * @return properties
	 */
	private static Properties load(File file) throws Exception {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}
}
