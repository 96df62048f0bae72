/*
 * Runs bundle export and import end to end on rows each test makes for itself. A test builds its
 * rows with fixture, queues a BundleExportQueueEntry or BundleImportQueueEntry through
 * InvokerQueue and waits for it, then checks the outcome with plain JDBC queries on the shared
 * static connection, mostly on bundlebuild.statuscode and the imported rows. setUp must run before
 * everything else: it sets the conf path, opens conn, loads the schema and starts an embedded
 * Jetty server. The server's real port is then written into the configuration as cn_local_server,
 * so requests to that address reach ImportCallbackServlet. Every helper is static and works only
 * through conn.
 */
package com.elbedor.contentnode.nodecopy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elbedor.contentnode.runtime.RuntimeConfiguration;
import com.elbedor.contentnode.servlet.queue.BundleExportQueueEntry;
import com.elbedor.contentnode.servlet.queue.BundleImportQueueEntry;
import com.elbedor.contentnode.servlet.queue.BundleManagementQueueEntry;
import com.elbedor.contentnode.servlet.queue.InvokerQueue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import nodecopybackend.ImportCallbackServlet;

/**
 * Bundle export and import through the invoker queue and its entries, on rows made in node_db: a folder with a page,
 * a file and a template linked to the folder, exported to a zip and imported into a target folder. The import's
 * callback is answered by the back end's stand-in.
 */
public class BundleQueueEntriesTest {

	/**
	 * Single JDBC connection built from the contentnode.db.* properties, opened in setUp and
	 * closed in tearDown; insert, select and selectInt all use it rather than a Trx.
	 */
	protected static Connection conn;

	/**
	 * Embedded Jetty server that hosts ImportCallbackServlet for the whole class; it is started in
	 * setUp and stopped in tearDown.
	 */
	protected static Server callbackServer;

	/**
	 * Static and never reset, so each fixture in the run gets a different suffix on its prefix
	 * even within the same millisecond.
	 */
	protected static int counter = 0;

	/**
	 * Configuration, connection, schema and the back end's stand-in at the callback address
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		// The property is set only when it is missing, so a value passed with -D on the command
		// line takes precedence.
		if (System.getProperty("com.elbedor.portalnode.confpath") == null) {
			System.setProperty("com.elbedor.portalnode.confpath", "001_elbedor/src/main/webapp/WEB-INF/conf");
		}
		Properties props = RuntimeConfiguration.getConfigurationProperties();

		conn = DriverManager.getConnection(props.getProperty("contentnode.db.url"), props.getProperty("contentnode.db.login"),
				props.getProperty("contentnode.db.pw"));
		String schema;

		try (InputStream in = BundleQueueEntriesTest.class.getResourceAsStream("/db/contentnode.sql")) {
			schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		try (Statement st = conn.createStatement()) {
			// Lines that start with -- or DELIMITER are blanked first, then the text is split at
			// every line that ends in one or more semicolons; (?m) makes $ match at each line end.
			// For example "CREATE TABLE a (x INT);;" ends one statement, while a semicolon in the
			// middle of a line does not split it.
			for (String sql : schema.replaceAll("(?m)^(--|DELIMITER).*$", "").split("(?m);+$")) {
				if (!sql.trim().isEmpty()) {
					st.execute(sql);
				}
			}
		}
		callbackServer = new Server(0);
		ServletContextHandler context = new ServletContextHandler();

		// The servlet is mapped at whatever path the configuration gives in cn_local_path, so only
		// the host and port have to be filled in afterwards.
		context.addServlet(ImportCallbackServlet.class, props.getProperty("contentnode.global.config.cn_local_path"));
		callbackServer.setHandler(context);
		callbackServer.start();
		// The bound port is read from the first connector, which is the single one that new
		// Server(0) creates.
		props.setProperty("contentnode.global.config.cn_local_server", "http://localhost:" + ((ServerConnector) callbackServer.getConnectors()[0]).getLocalPort());
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// The server is stopped first, then the connection is closed.
		callbackServer.stop();
		conn.close();
	}

	/**
	 * Rows of one test: source folder with page, file and template, target folder, bundle and build
	 */
	protected static class Fixture {
		/**
		 * Generated ids of the rows a fixture makes; rootFolder is the node's root folder, and
		 * folder and targetFolder are both children of it.
		 */
		int node, rootFolder, folder, targetFolder, page, file, template, bundle, build;

		/**
		 * Global prefix of the bundle; tests also use it to delete and to look up mappedglobalid
		 * rows.
		 */
		String prefix;
	}

	/**
	 * Binds the parameters by position with setObject and returns the first generated key, or 0
	 * when the statement returns none, as with the UPDATE and DELETE statements that are also sent
	 * through here.
	 */
	protected static int insert(String sql, Object... params) throws Exception {
		try (PreparedStatement st = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < params.length; i++) {
				st.setObject(i + 1, params[i]);
			}
			st.executeUpdate();
			try (ResultSet res = st.getGeneratedKeys()) {
				return res.next() ? res.getInt(1) : 0;
			}
		}
	}

	/**
	 * Returns the first column of the first row, or null when the query finds no row.
	 */
	protected static Object select(String sql, Object... params) throws Exception {
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				st.setObject(i + 1, params[i]);
			}
			try (ResultSet res = st.executeQuery()) {
				return res.next() ? res.getObject(1) : null;
			}
		}
	}

	/**
	 * A null result becomes 0, so a missing row and a value of 0 look the same; this is why tests
	 * check for ids greater than 0 when they mean "found".
	 */
	protected static int selectInt(String sql, Object... params) throws Exception {
		Object value = select(sql, params);

		return value == null ? 0 : ((Number) value).intValue();
	}

	/**
	 * Make the rows of a test. With template false, the template is not put into the bundle.
	 */
	protected static Fixture fixture(boolean withTemplate) throws Exception {
		Fixture f = new Fixture();

		// Example: with currentTimeMillis() % 100000 equal to 4321 and counter 0, the prefix is
		// "NC43210", and the next fixture gets "NC43211".
		f.prefix = "NC" + System.currentTimeMillis() % 100000 + (counter++);
		f.node = insert("INSERT INTO node (host, pub_dir) VALUES (?, ?)", "nodecopy.test", "/");
		// The root folder needs the node id, and the node's folder_id needs the root folder id, so
		// the node is inserted first and updated on the next line.
		f.rootFolder = insert("INSERT INTO folder (name, mother, node_id) VALUES (?, 0, ?)", "nc-root", f.node);
		insert("UPDATE node SET folder_id = ? WHERE id = ?", f.rootFolder, f.node);
		f.folder = insert("INSERT INTO folder (name, mother, node_id) VALUES (?, ?, ?)", "nc-source", f.rootFolder, f.node);
		f.targetFolder = insert("INSERT INTO folder (name, mother, node_id) VALUES (?, ?, ?)", "nc-target", f.rootFolder, f.node);
		// a folder of the same name in the target: the imported folder must be renamed
		insert("INSERT INTO folder (name, mother, node_id) VALUES (?, ?, ?)", "nc-source", f.targetFolder, f.node);
		f.template = insert("INSERT INTO template (name, ustext) VALUES (?, ?)", "nc-template", "<html>[page.name]</html>");
		insert("INSERT INTO template_folder (template_id, folder_id) VALUES (?, ?)", f.template, f.folder);
		// The page is inserted with status 2; testExportAndImport expects status 1 on the imported
		// copy.
		f.page = insert("INSERT INTO page (name, filename, folder_id, template_id, status) VALUES (?, ?, ?, ?, 2)", "nc-page", "nc.html", f.folder, f.template);
		f.file = insert("INSERT INTO contentfile (name, filetype, folder_id) VALUES (?, ?, ?)", "nc.txt", "text/plain", f.folder);
		File dbFile = new File(dbFilePath(), f.file + ".bin");

		dbFile.getParentFile().mkdirs();
		Files.write(dbFile.toPath(), "file contents".getBytes(StandardCharsets.UTF_8));
		// With INSERT IGNORE, MySQL turns a duplicate-key error into a warning, so a row that is
		// already present does not make the insert fail.
		insert("INSERT IGNORE INTO perm (usergroup_id, o_type, o_id, perm) VALUES (1, 10002, ?, ?)", f.targetFolder, "11111111111111111111111111111111");
		// the node may be imported (bit 8 on the content type)
		insert("INSERT IGNORE INTO perm (usergroup_id, o_type, o_id, perm) VALUES (1, 10000, 1, ?)", "11111111111111111111111111111111");
		// UNIX_TIMESTAMP() gives the build date in seconds since the epoch.
		f.bundle = insert("INSERT INTO bundle (name, description, globalprefix, creator) VALUES (?, ?, ?, 1)", "nodecopy test", "bundle of the test", f.prefix);
		f.build = insert("INSERT INTO bundlebuild (bundle_id, date, changelog) VALUES (?, UNIX_TIMESTAMP(), ?)", f.bundle, "first build");
		// Only the source folder (and, optionally, the template) is listed in the bundle; the page
		// and the file are not, and testExportAndImport expects them to end up in the zip through
		// the folder.
		insert("INSERT INTO bundlecontainedobject (bundle_id, bundlebuild_id, obj_type, obj_id) VALUES (?, ?, 10002, ?)", f.bundle, f.build, f.folder);
		if (withTemplate) {
			insert("INSERT INTO bundlecontainedobject (bundle_id, bundlebuild_id, obj_type, obj_id) VALUES (?, ?, 10006, ?)", f.bundle, f.build, f.template);
		}
		return f;
	}

	protected static File dbFilePath() {
		Properties props = RuntimeConfiguration.getConfigurationProperties();

		return new File(props.getProperty("contentnode.nodepath") + "/content/dbfiles");
	}

	/**
	 * The filename column is filled in by the export, so this may only be called after an export
	 * that wrote a file; while the column is null, new File(parent, null) throws a
	 * NullPointerException.
	 */
	protected static File zipFile(Fixture f) throws Exception {
		return new File(RuntimeConfiguration.getConfigurationProperties().getProperty("contentnode.nodepath") + "/system/bundles",
				(String) select("SELECT filename FROM bundlebuild WHERE id = ?", f.build));
	}

	/**
	 * The params are read as name/value pairs; an odd count throws ArrayIndexOutOfBoundsException
	 * on the last name. In exportEntry and importBuild the caller's extra pairs are set before the
	 * fixed ones, so the fixed ones are set last.
	 */
	protected static <T extends BundleManagementQueueEntry> T entry(T entry, String... params) {
		for (int i = 0; i < params.length; i += 2) {
			entry.setParameter(params[i], params[i + 1]);
		}
		return entry;
	}

	/**
	 * Run the entry in the invoker queue and wait for it
	 */
	protected static void run(BundleManagementQueueEntry entry, String... params) throws Exception {
		// The call to get() blocks until the queued entry has run, so every query after run() sees
		// the result of the entry.
		InvokerQueue.add(entry(entry, params)).get();
	}

	/**
	 * The timestamp parameter is given in seconds, not milliseconds.
	 */
	protected static BundleExportQueueEntry exportEntry(Fixture f, String... more) {
		return entry(entry(new BundleExportQueueEntry(), more), "id", Integer.toString(f.build), "userid", "1", "timestamp",
				Long.toString(System.currentTimeMillis() / 1000));
	}

	protected static void export(Fixture f, String... more) throws Exception {
		run(exportEntry(f, more));
	}

	/**
	 * Import the build into the target folder
	 * @return id of the bundleimport
	 */
	protected static int importBuild(Fixture f, String conflictBehavior, String... more) throws Exception {
		// The bundleimport row has to exist before the entry is queued, because the entry receives
		// its id as the "id" parameter.
		int importId = insert("INSERT INTO bundleimport (bundlebuild_id) VALUES (?)", f.build);

		run(entry(new BundleImportQueueEntry(), more), "id", Integer.toString(importId), "userid", "1", "folder", Integer.toString(f.targetFolder),
				"conflictBehavior", conflictBehavior, "globalPrefix", "LOCAL", "timestamp", Long.toString(System.currentTimeMillis() / 1000));
		return importId;
	}

	/**
	 * Export, then import into the target folder, as into a database that never saw the objects (their global id
	 * mappings are removed first)
	 */
	protected static int exportAndImport(Fixture f, String... more) throws Exception {
		// The import's result is also read from bundlebuild.statuscode, so the second assertion
		// checks the build row again after the import.
		export(f);
		assertEquals("export status", 0, selectInt("SELECT statuscode FROM bundlebuild WHERE id = ?", f.build));
		// Removing the prefix's global id mappings makes the import create new objects instead of
		// matching the existing source rows.
		insert("DELETE FROM mappedglobalid WHERE globalprefix = ?", f.prefix);
		int importId = importBuild(f, "ignore", more);

		assertEquals("import status", 0, selectInt("SELECT statuscode FROM bundlebuild WHERE id = ?", f.build));
		return importId;
	}

	/**
	 * The lowest folder id under the target is the "nc-source" folder that the fixture created
	 * there, so it is excluded and the newest matching folder wins. Example: pre-existing 120 and
	 * imported 125 named "nc-source1" give 125.
	 */
	protected static int importedFolder(Fixture f) throws Exception {
		return selectInt("SELECT id FROM folder WHERE mother = ? AND name LIKE ? AND id != ? ORDER BY id DESC LIMIT 1", f.targetFolder, "nc-source%",
				selectInt("SELECT MIN(id) FROM folder WHERE mother = ?", f.targetFolder));
	}

	/**
	 * The build is exported to a zip, the zip inspected and imported into the target folder
	 */
	@Test
	public void testExportAndImport() throws Exception {
		Fixture f = fixture(true);

		export(f);
		assertEquals(0, selectInt("SELECT statuscode FROM bundlebuild WHERE id = ?", f.build));
		File zip = zipFile(f);

		// The expected zip name is built from "nodecopy_test_" and the build id.
		assertEquals("nodecopy_test_" + f.build + ".zip", zip.getName());
		// The serialized object stream is copied out of the zip into a temporary file because the
		// inspector takes a file path as its argument.
		File bin = File.createTempFile("serializedjava", ".bin");

		try (ZipFile zipFile = new ZipFile(zip)) {
			for (String name : new String[] { "bundlebuild.xml", "containedobjects.xml", "folder_objects.xml", "page_objects.xml", "template_objects.xml",
					"template_folder_objects.xml", "contentfile_objects.xml", "serializedjava.bin" }) {
				assertNotNull(name, zipFile.getEntry(name));
			}
			ZipEntry entry = zipFile.getEntry("serializedjava.bin");

			try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(bin)) {
				in.transferTo(out);
			}
		}
		// the inspector lists the global ids and keys of the exported objects
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream stdout = System.out;

		// System.out is redirected into a buffer so that the inspector's printed listing can be
		// checked; the finally block restores it even when main throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			ExportedObjectInspector.main(new String[] { bin.getAbsolutePath() });
		} finally {
			System.setOut(stdout);
		}
		String inspected = printed.toString("UTF-8");

		assertTrue(inspected, inspected.contains(f.prefix + ".") && inspected.contains("\tfilename") && inspected.contains("\tbinarydata"));

		// The mappings are removed here for the same reason as in exportAndImport, which this test
		// does not call because it inspects the zip in between.
		insert("DELETE FROM mappedglobalid WHERE globalprefix = ?", f.prefix);
		int importId = importBuild(f, "ignore");

		assertEquals(0, selectInt("SELECT statuscode FROM bundlebuild WHERE id = ?", f.build));
		int folder = importedFolder(f);

		assertTrue(folder > 0);
		// A folder named "nc-source" already exists in the target, so the imported one is expected
		// under the name "nc-source1".
		assertEquals("name made unique", "nc-source1", select("SELECT name FROM folder WHERE id = ?", folder));
		assertEquals(f.node, selectInt("SELECT node_id FROM folder WHERE id = ?", folder));
		int page = selectInt("SELECT id FROM page WHERE folder_id = ?", folder);
		int template = selectInt("SELECT template_id FROM page WHERE id = ?", page);

		assertTrue(page > 0 && page != f.page);
		assertNotEquals(f.template, template);
		assertEquals("nc-template", select("SELECT name FROM template WHERE id = ?", template));
		assertEquals(1, selectInt("SELECT COUNT(*) FROM template_folder WHERE template_id = ? AND folder_id = ?", template, folder));
		assertEquals("page status set by the modificator", 1, selectInt("SELECT status FROM page WHERE id = ?", page));
		assertEquals(1, selectInt("SELECT COUNT(*) FROM nodeversion WHERE o_type = 10007 AND o_id = ?", page));
		assertEquals(page, selectInt("SELECT localid FROM mappedglobalid WHERE tablename = 'page' AND globalprefix = ?", f.prefix));
		assertEquals("logcmd of the import", 1, selectInt("SELECT COUNT(*) FROM logcmd WHERE cmd_desc_id = 338 AND o_type = 10007 AND o_id = ?", page));
		assertEquals("logcmd of the modificator", 1,
				selectInt("SELECT COUNT(*) FROM logcmd WHERE cmd_desc_id = 338 AND o_type = 10002 AND o_id = ? AND info = 'cmd_folder_create'", folder));
		int file = selectInt("SELECT id FROM contentfile WHERE folder_id = ?", folder);

		assertEquals("file contents", new String(Files.readAllBytes(new File(dbFilePath(), file + ".bin").toPath()), StandardCharsets.UTF_8));
		assertEquals("created", select("SELECT action FROM bundleimportobject WHERE bundleimport_id = ? AND obj_type = 10007", importId));
	}

	/**
	 * The inspector reads only the classes that the export writes: an object of another class is refused unread
	 */
	@Test
	public void testInspectorRefusesOtherClasses() throws Exception {
		// A serialized java.io.File is written, which is a class the export does not write.
		File bin = File.createTempFile("serializedjava", ".bin");

		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(bin))) {
			out.writeObject(new File("nc.txt"));
		}
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream stderr = System.err;

		// The refusal is expected on System.err, which is captured and then restored in the same
		// way as stdout above.
		System.setErr(new PrintStream(printed, true, "UTF-8"));
		try {
			ExportedObjectInspector.main(new String[] { bin.getAbsolutePath() });
		} finally {
			System.setErr(stderr);
		}
		assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains("REJECTED"));
	}

	/**
	 * The queue cleans up after the import: the imported objects are dirted into the publish queue
	 */
	@Test
	public void testImportedObjectsDirted() throws Exception {
		Fixture f = fixture(true);

		exportAndImport(f);
		int folder = importedFolder(f);

		// Object types are paired with tables here as elsewhere in this class: 10002 with folder,
		// 10007 with page and 10008 with contentfile.
		assertEquals("CREATE", select("SELECT action FROM publishqueue WHERE obj_type = 10002 AND obj_id = ?", folder));
		assertEquals("CREATE", select("SELECT action FROM publishqueue WHERE obj_type = 10007 AND obj_id = (SELECT id FROM page WHERE folder_id = ?)", folder));
		assertEquals("CREATE", select("SELECT action FROM publishqueue WHERE obj_type = 10008 AND obj_id = (SELECT id FROM contentfile WHERE folder_id = ?)", folder));
	}

	/**
	 * A bundle holding the node is imported as a new node, whose binary publish directory is its publish directory
	 */
	@Test
	public void testImportNode() throws Exception {
		Fixture f = fixture(true);

		// Adding the node itself (type 10001) to the build makes the import create a new node,
		// which the test finds through its mappedglobalid row.
		insert("INSERT INTO bundlecontainedobject (bundle_id, bundlebuild_id, obj_type, obj_id) VALUES (?, ?, 10001, ?)", f.bundle, f.build, f.node);
		exportAndImport(f);
		int node = selectInt("SELECT localid FROM mappedglobalid WHERE tablename = 'node' AND globalprefix = ?", f.prefix);

		assertTrue(node > 0 && node != f.node);
		assertEquals("/", select("SELECT pub_dir_bin FROM node WHERE id = ?", node));
	}

	/**
	 * The callback gives the imported folders the permissions, that the given group has on the target folder
	 */
	@Test
	public void testCallbackGivesPermissions() throws Exception {
		Fixture f = fixture(true);
		int group = insert("INSERT INTO usergroup (name, mother) VALUES (?, 1)", "nodecopy importers");

		// The new group gets a permission string on the target folder that differs from group 1's,
		// so the assertion below can tell which of the two was copied.
		insert("INSERT INTO perm (usergroup_id, o_type, o_id, perm) VALUES (?, 10002, ?, ?)", group, f.targetFolder, "11111111111111111111111111111110");
		exportAndImport(f, "groupid", Integer.toString(group));
		int folder = importedFolder(f);

		assertEquals("11111111111111111111111111111110", select("SELECT perm FROM perm WHERE usergroup_id = ? AND o_type = 10002 AND o_id = ?", group, folder));
		// Group 1 has a permission on the target folder from the fixture, but none is expected on
		// the imported folder, only the permission of the group passed as groupid.
		assertEquals(0, selectInt("SELECT COUNT(*) FROM perm WHERE usergroup_id = 1 AND o_type = 10002 AND o_id = ?", folder));
	}

	/**
	 * A dry run only gets the structure: status 4, no file
	 */
	@Test
	public void testDryRun() throws Exception {
		Fixture f = fixture(true);

		export(f, "dryrun", "true");
		// Status 4 and a null filename together show that no zip was written.
		assertEquals(4, selectInt("SELECT statuscode FROM bundlebuild WHERE id = ?", f.build));
		assertNull(select("SELECT filename FROM bundlebuild WHERE id = ?", f.build));
	}

	/**
	 * The page references a template outside the bundle: status 1 and an unaccepted missing dependency
	 */
	@Test
	public void testMissingReference() throws Exception {
		// Without the template in the bundle, the export records it as a contained object with the
		// page as its referrer and accepted = 0.
		Fixture f = fixture(false);

		export(f);
		assertEquals(1, selectInt("SELECT statuscode FROM bundlebuild WHERE id = ?", f.build));
		assertEquals(1, selectInt("SELECT COUNT(*) FROM bundlecontainedobject WHERE bundlebuild_id = ? AND obj_type = 10006 AND obj_id = ? "
				+ "AND referrer_obj_type = 10007 AND referrer_obj_id = ? AND accepted = 0", f.build, f.template, f.page));
	}

	/**
	 * An interrupted export ends with status 3
	 */
	@Test
	public void testInterrupted() throws Exception {
		Fixture f = fixture(true);

		// The interrupt flag is set before invoke(), which runs here on the test thread and not
		// through the queue; the following assertFalse expects the flag to be cleared by the time
		// invoke returns, and Thread.interrupted() clears it as well, so later tests do not start
		// interrupted.
		Thread.currentThread().interrupt();
		exportEntry(f).invoke();
		assertFalse(Thread.interrupted());
		assertEquals(3, selectInt("SELECT statuscode FROM bundlebuild WHERE id = ?", f.build));
	}

	/**
	 * Import again after the imported page was changed locally, with the given conflict behaviour
	 * @return id of the imported page
	 */
	protected static int[] reimportChanged(Fixture f, String conflictBehavior) throws Exception {
		// Returns { page id, id of the second bundleimport }.
		int firstImport = exportAndImport(f);
		int page = selectInt("SELECT id FROM page WHERE folder_id = ?", importedFolder(f));

		// the first import happened before the local change
		insert("UPDATE bundleimport SET date = date - 100 WHERE id = ?", firstImport);
		insert("UPDATE page SET name = ? WHERE id = ?", "changed locally", page);
		int importId = importBuild(f, conflictBehavior);

		// an aborted import is rolled back, with its conflicts
		assertEquals("abort".equals(conflictBehavior) ? 0 : 1, selectInt("SELECT COUNT(*) FROM bundleimportconflict c JOIN bundleimportobject o ON o.id = c.bundleimportobject_id "
				+ "WHERE o.bundleimport_id = ? AND c.reason = 'modified' AND c.reason_obj_id = ?", importId, page));
		return new int[] { page, importId };
	}

	@Test
	public void testConflictIgnore() throws Exception {
		Fixture f = fixture(true);
		int[] result = reimportChanged(f, "ignore");

		assertEquals("changed locally", select("SELECT name FROM page WHERE id = ?", result[0]));
		assertEquals("ignored", select("SELECT action FROM bundleimportobject WHERE bundleimport_id = ? AND obj_type = 10007", result[1]));
	}

	@Test
	public void testConflictOverwrite() throws Exception {
		Fixture f = fixture(true);
		int[] result = reimportChanged(f, "overwrite");

		assertEquals("nc-page", select("SELECT name FROM page WHERE id = ?", result[0]));
		// The action IS NOT NULL filter keeps rows of this import that have no action out of the
		// result.
		assertEquals("replaced", select("SELECT action FROM bundleimportobject WHERE bundleimport_id = ? AND obj_type = 10007 AND action IS NOT NULL", result[1]));
	}

	@Test
	public void testConflictCopy() throws Exception {
		Fixture f = fixture(true);
		int[] result = reimportChanged(f, "copy");

		assertEquals("changed locally", select("SELECT name FROM page WHERE id = ?", result[0]));
		// With "copy" the local page keeps its changed name and a second page named "nc-page" is
		// created in the same folder.
		assertEquals(1, selectInt("SELECT COUNT(*) FROM page WHERE folder_id = ? AND name = 'nc-page'", importedFolder(f)));
		assertEquals("copied", select("SELECT action FROM bundleimportobject WHERE bundleimport_id = ? AND action = 'copied'", result[1]));
	}

	@Test
	public void testConflictAbort() throws Exception {
		Fixture f = fixture(true);
		int[] result = reimportChanged(f, "abort");

		// Status 3 after an abort is the same code as for an interrupted export.
		assertEquals(3, selectInt("SELECT statuscode FROM bundlebuild WHERE id = ?", f.build));
		assertEquals("changed locally", select("SELECT name FROM page WHERE id = ?", result[0]));
	}
}
