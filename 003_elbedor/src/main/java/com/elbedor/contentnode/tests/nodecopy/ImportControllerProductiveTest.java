/*
 * Runs export-then-import round trips between a source and a target database. Each test exports
 * from the source with a numbered export, then unzips and checks the files. It records the
 * export's infos and zip name as an import entry on the target, then imports into target folder 4.
 * Connection settings come from three classpath property files, loaded once in the static
 * initializer into inherited static Properties, with fixed global prefixes added. setUp loads a
 * SQL dump into the source, and because singlesetup is true, later tests in the same run skip that
 * work; JUnit skips every test while the class-level @Ignore is present.
 */
package com.elbedor.contentnode.tests.nodecopy;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elbedor.contentnode.tests.nodecopy.util.AbstractImportExportTest;
import com.elbedor.testutils.database.SQLUtilException;
import com.elbedor.testutils.database.utils.SQLDumpUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

/**
 * Integration test for the complete Import.
 */
@Ignore("This test fails because it can't load the do=24 configuration")
public class ImportControllerProductiveTest extends AbstractImportExportTest {

	static {
		// Fills the inherited static settings before any test instance exists; source and target
		// get different globalprefix values, and only the source gets singlesetup, which setUp
		// reads to decide whether to prepare the source again.
		try {
			sourceDatabaseSettings = new Properties();
			// The name is resolved against this class's package, so the properties file must sit
			// beside this class on the classpath; try-with-resources closes each stream even when
			// load throws.
			try (InputStream in = ImportControllerProductiveTest.class.getResourceAsStream("node4_ImportExportTests_source.properties")) {
				sourceDatabaseSettings.load(in);
			}
			// Put after load, so these two entries replace any same-named keys read from the
			// source file.
			sourceDatabaseSettings.put("globalprefix", "7GF1");
			sourceDatabaseSettings.put("singlesetup", "true");

			targetDatabaseSettings = new Properties();
			try (InputStream in = ImportControllerProductiveTest.class.getResourceAsStream("node4_ImportExportTests_target.properties")) {
				targetDatabaseSettings.load(in);
			}
			// Also applied after load, so the target's prefix and structureOnly always win over
			// values in the target file.
			targetDatabaseSettings.put("globalprefix", "7CF8");
			targetDatabaseSettings.put("structureOnly", "true");

			// General settings are loaded as they are, with no entries added or replaced.
			generalSettings = new Properties();
			try (InputStream in = ImportControllerProductiveTest.class.getResourceAsStream("generalSettings.properties")) {
				generalSettings.load(in);
			}
		} catch (IOException e) {
			// fail throws an AssertionError out of the static initializer, so the class cannot be
			// initialized and none of its tests run.
			fail("Error while loading db settings - properties:" + e.getCause());
		}
	}

	/**
	 * Setup the testdata in the database
	 * @see com.elbedor.contentnode.tests.nodecopy.util.AbstractImportExportTest#setUp()
	 */
	@Override
	@Before
	public void setUp() throws Exception {
		// The inherited setup runs first on every test, even when the source preparation below is
		// skipped.
		super.setUp();
		// only do setups once if this is true
		if (sourceDatabaseSettings.getProperty("setup.status") != null && sourceDatabaseSettings.getProperty("setup.status").equalsIgnoreCase("done")) {
			// Reached when an earlier setUp in this JVM set setup.status on the shared static
			// source settings, or when the source properties file already holds setup.status=done;
			// the comparison ignores case, so DONE also counts.
			logger.info("The source database will not be setup since it is already prepared for the test");
		} else {
			// Folder 4 is the target folder used throughout this class, and the same value is
			// handed to the export test data setup below.
			int targetFolderId = 4;
			targetImportExportTestUtils.db.createNode(4, targetFolderId);
			// Runs on the source utilities while createNode above runs on the target ones, so this
			// one branch prepares both databases.
			setupExportTestData(sourceImportExportTestUtils, "Demo_CMS_Projekt_Node.zip", targetFolderId);

			File dataSQL;
			// getResource on AbstractImportExportTest resolves the relative name against that
			// class's package, not this one's; URI.getPath decodes percent escapes, so a resource
			// under /a%20b/ comes back as /a b/.
			String sqlFN = URI.create(AbstractImportExportTest.class.getResource("sql/TestExportController-ProductiveDatabase.sql").getFile()).getPath();
			File dataSQLtmp = new File(sqlFN);
			// Any %20 still left in the path becomes a space, for example /x%20y/f.sql turns into
			// /x y/f.sql; a path already decoded above is unchanged.
			dataSQL = new File(dataSQLtmp.toString().replaceAll("(%20)", " "));
			// Stops setup with an assertion failure when the path does not point at an existing
			// file, before any source tables are truncated.
			assertTrue(dataSQL.exists());
			// Truncation comes before the dump is evaluated so the dump's rows land in emptied
			// tables; a false result fails setUp.
			assertTrue(sourceImportExportTestUtils.db.truncateDatabaseBundles());
			// The dump helper is built on the source connection utilities, so its statements run
			// on the same database that was just truncated.
			SQLDumpUtils dumpUtils = new SQLDumpUtils(sourceImportExportTestUtils.db.sqlUtils);
			// Only a non-null result is required; the returned value is not inspected further.
			assertNotNull(dumpUtils.evaluateSQLFile(dataSQL));

			// The flag is checked only after a full preparation, so a setup that failed an
			// assertion above never marks the source as done and the next test retries it.
			if (sourceDatabaseSettings.getProperty("singlesetup") != null && sourceDatabaseSettings.getProperty("singlesetup").equalsIgnoreCase("true")) {
				logger.info("Setting " + "setup.status" + "=done to disable further setups");
				// Set on the in-memory static Properties only, not written back to the file, so it
				// lasts for this JVM run.
				sourceDatabaseSettings.setProperty("setup.status", "done");
			}
		}

	}

	/**
	 * Exports with number 14 and imports the result, asserting only that each step reports
	 * success; unlike the TTYPE tests it neither deserializes nor compares objects.
	 */
	@Test
	public void testImport() throws SQLUtilException {
		// Every later step works on this export's output, so it must come first; the file
		// utilities then unzip and check the exported files before their infos and zip name are
		// read.
		assertTrue(sourceImportExportTestUtils.action.doExport(14));
		assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		assertTrue(sourceImportExportTestUtils.file.checkFiles());
		// Raw Map as returned by the helper; it and the zip name are passed unchanged to
		// addImportInfo, so the target's import entry describes this export.
		Map infos = sourceImportExportTestUtils.file.getInfos();
		String zipname = sourceImportExportTestUtils.file.getZipName();

		int targetFolderId = 4;
		// The target folder node is created before the import entry that refers to targetFolderId.
		targetImportExportTestUtils.db.createNode(4, targetFolderId);
		targetImportExportTestUtils.db.addImportInfo(infos, zipname, 1, 1, 1, false, targetFolderId); // create an importinfo entry

		logger.info("Import start");
		targetImportExportTestUtils.db.createNode(4, 4);
		// A false return fails the test, so "Import done" is logged only after a successful
		// import.
		assertTrue(targetImportExportTestUtils.action.doImport(1, 3, targetFolderId));
		logger.info("Import done");
	}

	/**
	 * Round trip for export 1 with the full check set: the exported objects are compared with the
	 * export XML and the source database, then the target is compared with the same XML and
	 * validated on its own.
	 */
	@Test
	public void testImportTTYPE10002() throws Exception {
		assertTrue(sourceImportExportTestUtils.action.doExport(1));
		assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		assertTrue(sourceImportExportTestUtils.file.checkFiles());
		Map infos = sourceImportExportTestUtils.file.getInfos();
		String zipname = sourceImportExportTestUtils.file.getZipName();

		int targetFolderId = 4;
		targetImportExportTestUtils.db.createNode(4, targetFolderId);
		targetImportExportTestUtils.db.addImportInfo(infos, zipname, 1, 1, 1, false, targetFolderId); // create an importinfo entry
		assertTrue(targetImportExportTestUtils.action.doImport(1, 3, targetFolderId));
		// deserialize must succeed before getObjects is used; all three comparisons below reuse
		// the source's object list, so the export is the reference for both sides.
		assertTrue(sourceImportExportTestUtils.bin.deserialize());
		assertTrue(sourceImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin.getObjects())); // Validate export
		assertTrue(sourceImportExportTestUtils.compareExportDataWithDB(sourceImportExportTestUtils.bin.getObjects())); // Validate export
		assertTrue(targetImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin.getObjects())); // Validate import with xml files from the export
		// validateImport takes no reference data and checks the target by itself, after the XML
		// comparison has passed.
		assertTrue(targetImportExportTestUtils.validateImport());
	}

	/**
	 * Export 2 with a lighter check: only deserialization and the target's own validation are
	 * asserted, and doImport gets 2 as its second argument where the other tests pass 3.
	 */
	@Test
	public void testImportTTYPE10007() throws SQLException, SQLUtilException {
		assertTrue(sourceImportExportTestUtils.action.doExport(2));
		assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		assertTrue(sourceImportExportTestUtils.file.checkFiles());
		Map infos = sourceImportExportTestUtils.file.getInfos();
		String zipname = sourceImportExportTestUtils.file.getZipName();

		int targetFolderId = 4;
		targetImportExportTestUtils.db.createNode(4, targetFolderId);
		targetImportExportTestUtils.db.addImportInfo(infos, zipname, 1, 1, 1, false, targetFolderId); // create an importinfo entry

		assertTrue(targetImportExportTestUtils.action.doImport(1, 2, targetFolderId));
		// The deserialized objects feed no comparison in this test; only the success of
		// deserialize is asserted.
		assertTrue(sourceImportExportTestUtils.bin.deserialize());
		assertTrue(targetImportExportTestUtils.validateImport());
	}

	/**
	 * Export 3 with the same lighter check as the 10007 test, but with doImport called with the
	 * same arguments as the other tests.
	 */
	@Test
	public void testImportTTYPE10008() throws SQLException, SQLUtilException {
		assertTrue(sourceImportExportTestUtils.action.doExport(3));
		assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		assertTrue(sourceImportExportTestUtils.file.checkFiles());
		Map infos = sourceImportExportTestUtils.file.getInfos();
		String zipname = sourceImportExportTestUtils.file.getZipName();

		int targetFolderId = 4;
		targetImportExportTestUtils.db.createNode(4, targetFolderId);
		targetImportExportTestUtils.db.addImportInfo(infos, zipname, 1, 1, 1, false, targetFolderId); // create an importinfo entry

		assertTrue(targetImportExportTestUtils.action.doImport(1, 3, targetFolderId));
		assertTrue(sourceImportExportTestUtils.bin.deserialize());
		assertTrue(targetImportExportTestUtils.validateImport());
	}

	/**
	 * Export 4, checked with the same full sequence as the export 1 test.
	 */
	@Test
	public void testImportTTYPE10011() throws Exception {
		assertTrue(sourceImportExportTestUtils.action.doExport(4));
		assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		assertTrue(sourceImportExportTestUtils.file.checkFiles());
		Map infos = sourceImportExportTestUtils.file.getInfos();
		String zipname = sourceImportExportTestUtils.file.getZipName();

		int targetFolderId = 4;
		targetImportExportTestUtils.db.createNode(4, targetFolderId);
		targetImportExportTestUtils.db.addImportInfo(infos, zipname, 1, 1, 1, false, targetFolderId); // create an importinfo entry

		assertTrue(targetImportExportTestUtils.action.doImport(1, 3, targetFolderId));
		assertTrue(sourceImportExportTestUtils.bin.deserialize());
		assertTrue(sourceImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin.getObjects())); // Validate export
		assertTrue(sourceImportExportTestUtils.compareExportDataWithDB(sourceImportExportTestUtils.bin.getObjects())); // Validate export
		assertTrue(targetImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin.getObjects())); // Validate import with xml files from the export
		assertTrue(targetImportExportTestUtils.validateImport());
	}

	/**
	 * Export 5, full sequence; only the export number differs from the export 1 test.
	 */
	@Test
	public void testImportTTYPE10006() throws Exception {
		assertTrue(sourceImportExportTestUtils.action.doExport(5));
		assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		assertTrue(sourceImportExportTestUtils.file.checkFiles());
		Map infos = sourceImportExportTestUtils.file.getInfos();
		String zipname = sourceImportExportTestUtils.file.getZipName();

		int targetFolderId = 4;
		targetImportExportTestUtils.db.createNode(4, targetFolderId);
		targetImportExportTestUtils.db.addImportInfo(infos, zipname, 1, 1, 1, false, targetFolderId); // create an importinfo entry

		assertTrue(targetImportExportTestUtils.action.doImport(1, 3, targetFolderId));
		assertTrue(sourceImportExportTestUtils.bin.deserialize());
		assertTrue(sourceImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin.getObjects())); // Validate export
		assertTrue(sourceImportExportTestUtils.compareExportDataWithDB(sourceImportExportTestUtils.bin.getObjects())); // Validate export
		assertTrue(targetImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin.getObjects())); // Validate import with xml files from the export
		assertTrue(targetImportExportTestUtils.validateImport());
	}

	/**
	 * Export 13, full sequence as in the export 1 test.
	 */
	@Test
	public void testImportTTYPE40() throws Exception {
		assertTrue(sourceImportExportTestUtils.action.doExport(13));
		assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		assertTrue(sourceImportExportTestUtils.file.checkFiles());
		Map infos = sourceImportExportTestUtils.file.getInfos();
		String zipname = sourceImportExportTestUtils.file.getZipName();

		int targetFolderId = 4;
		targetImportExportTestUtils.db.createNode(4, targetFolderId);
		targetImportExportTestUtils.db.addImportInfo(infos, zipname, 1, 1, 1, false, targetFolderId); // create an importinfo entry

		assertTrue(targetImportExportTestUtils.action.doImport(1, 3, targetFolderId));
		assertTrue(sourceImportExportTestUtils.bin.deserialize());
		assertTrue(sourceImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin.getObjects())); // Validate export
		assertTrue(sourceImportExportTestUtils.compareExportDataWithDB(sourceImportExportTestUtils.bin.getObjects())); // Validate export
		assertTrue(targetImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin.getObjects())); // Validate import with xml files from the export
		assertTrue(targetImportExportTestUtils.validateImport());
	}

	/**
	 * Export 14, the number testImport also uses, but followed by deserialization and checks: the
	 * export XML is compared on both sides and the target validated, without the source database
	 * comparison the full sequence includes.
	 */
	@Test
	public void testImportTTYPE10001() throws SQLException, SQLUtilException {
		assertTrue(sourceImportExportTestUtils.action.doExport(14));
		assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		assertTrue(sourceImportExportTestUtils.file.checkFiles());
		Map infos = sourceImportExportTestUtils.file.getInfos();
		String zipname = sourceImportExportTestUtils.file.getZipName();

		int targetFolderId = 4;
		targetImportExportTestUtils.db.createNode(4, targetFolderId);
		targetImportExportTestUtils.db.addImportInfo(infos, zipname, 1, 1, 1, false, targetFolderId); // create an importinfo entry

		assertTrue(targetImportExportTestUtils.action.doImport(1, 3, targetFolderId));
		assertTrue(sourceImportExportTestUtils.bin.deserialize());
		assertTrue(sourceImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin.getObjects())); // Validate export
		assertTrue(targetImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin.getObjects())); // Validate import with xml files from the export
		assertTrue(targetImportExportTestUtils.validateImport());
	}

	/**
	 * Export 6, full sequence as in the export 1 test.
	 */
	@Test
	public void testImportTTYPE10004() throws Exception {
		assertTrue(sourceImportExportTestUtils.action.doExport(6));
		assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		assertTrue(sourceImportExportTestUtils.file.checkFiles());
		Map infos = sourceImportExportTestUtils.file.getInfos();
		String zipname = sourceImportExportTestUtils.file.getZipName();

		int targetFolderId = 4;
		targetImportExportTestUtils.db.createNode(4, targetFolderId);
		targetImportExportTestUtils.db.addImportInfo(infos, zipname, 1, 1, 1, false, targetFolderId); // create an importinfo entry

		assertTrue(targetImportExportTestUtils.action.doImport(1, 3, targetFolderId));
		assertTrue(sourceImportExportTestUtils.bin.deserialize());
		assertTrue(sourceImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin.getObjects())); // Validate export
		assertTrue(sourceImportExportTestUtils.compareExportDataWithDB(sourceImportExportTestUtils.bin.getObjects())); // Validate export
		assertTrue(targetImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin.getObjects())); // Validate import with xml files from the export
		assertTrue(targetImportExportTestUtils.validateImport());
	}

	/**
	 * Export 7, full sequence as in the export 1 test.
	 */
	@Test
	public void testImportTTYPE10203() throws Exception {
		assertTrue(sourceImportExportTestUtils.action.doExport(7));
		assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		assertTrue(sourceImportExportTestUtils.file.checkFiles());
		Map infos = sourceImportExportTestUtils.file.getInfos();
		String zipname = sourceImportExportTestUtils.file.getZipName();

		int targetFolderId = 4;
		targetImportExportTestUtils.db.createNode(4, targetFolderId);
		targetImportExportTestUtils.db.addImportInfo(infos, zipname, 1, 1, 1, false, targetFolderId); // create an importinfo entry

		assertTrue(targetImportExportTestUtils.action.doImport(1, 3, targetFolderId));
		assertTrue(sourceImportExportTestUtils.bin.deserialize());
		assertTrue(sourceImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin.getObjects())); // Validate export
		assertTrue(sourceImportExportTestUtils.compareExportDataWithDB(sourceImportExportTestUtils.bin.getObjects())); // Validate export
		assertTrue(targetImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin.getObjects())); // Validate import with xml files from the export
		assertTrue(targetImportExportTestUtils.validateImport());
	}

	/**
	 * Export 8, full sequence as in the export 1 test.
	 */
	@Test
	public void testImportTTYPE10023() throws Exception {
		assertTrue(sourceImportExportTestUtils.action.doExport(8));
		assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		assertTrue(sourceImportExportTestUtils.file.checkFiles());
		Map infos = sourceImportExportTestUtils.file.getInfos();
		String zipname = sourceImportExportTestUtils.file.getZipName();

		int targetFolderId = 4;
		targetImportExportTestUtils.db.createNode(4, targetFolderId);
		targetImportExportTestUtils.db.addImportInfo(infos, zipname, 1, 1, 1, false, targetFolderId); // create an importinfo entry

		assertTrue(targetImportExportTestUtils.action.doImport(1, 3, targetFolderId));
		assertTrue(sourceImportExportTestUtils.bin.deserialize());
		assertTrue(sourceImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin.getObjects())); // Validate export
		assertTrue(sourceImportExportTestUtils.compareExportDataWithDB(sourceImportExportTestUtils.bin.getObjects())); // Validate export
		assertTrue(targetImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin.getObjects())); // Validate import with xml files from the export
		assertTrue(targetImportExportTestUtils.validateImport());
	}

	/**
	 * Export 9, full sequence; like the other tests it creates the target folder node and its own
	 * import entry before importing.
	 */
	@Test
	public void testImportTTYPE10024() throws Exception {
		assertTrue(sourceImportExportTestUtils.action.doExport(9));
		assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		assertTrue(sourceImportExportTestUtils.file.checkFiles());
		Map infos = sourceImportExportTestUtils.file.getInfos();
		String zipname = sourceImportExportTestUtils.file.getZipName();

		int targetFolderId = 4;
		targetImportExportTestUtils.db.createNode(4, targetFolderId);
		targetImportExportTestUtils.db.addImportInfo(infos, zipname, 1, 1, 1, false, targetFolderId); // create an importinfo entry

		// If the import reports failure, the deserialize and comparison steps after it are never
		// reached.
		assertTrue(targetImportExportTestUtils.action.doImport(1, 3, targetFolderId));
		assertTrue(sourceImportExportTestUtils.bin.deserialize());
		assertTrue(sourceImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin.getObjects())); // Validate export
		assertTrue(sourceImportExportTestUtils.compareExportDataWithDB(sourceImportExportTestUtils.bin.getObjects())); // Validate export
		assertTrue(targetImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin.getObjects())); // Validate import with xml files from the export
		assertTrue(targetImportExportTestUtils.validateImport());
	}

}
