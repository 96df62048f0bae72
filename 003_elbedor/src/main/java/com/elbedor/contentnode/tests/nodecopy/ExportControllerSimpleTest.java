/*
 * JUnit tests for the node export, run against a source database whose settings load once per
 * class and whose contents come from a SQL dump evaluated before every test. Each test calls
 * doExport with a different integer and then checks the result in stages. First it unzips and
 * checks the output files, then asserts which objects were or were not exported. It then checks
 * the bundle-contained-object count against a baseline of 8, and finally deserializes the export
 * and compares it with both the XML and the database. The deserialize call must come before the
 * comparisons because they read its objects.
 */
package com.elbedor.contentnode.tests.nodecopy;

import com.elbedor.contentnode.tests.nodecopy.util.AbstractImportExportTest;
import com.elbedor.testutils.database.utils.SQLDumpUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

/**
 * This test fails since the database dump structure is incompatible with the
 * current node database structure.
 */
@Ignore("This test fails since the database dump structure is incompatible with the "
		+ "current node database structure")
public class ExportControllerSimpleTest extends AbstractImportExportTest {
	
	/**
	 * Load the database- and generalSettings, needed for all tests.
	 * The structureOnly flag is needed by all tests.
	 * The prefix is needed by all tests
	 */
	static {
		// Runs once at class initialisation, before any test instance exists, so every setUp sees
		// the same settings objects.
		try {
			sourceDatabaseSettings = new Properties();
			
			// The resource name is resolved relative to this class's package, so the properties
			// file must sit beside the class on the classpath.
			try (InputStream in = ExportControllerSimpleTest.class.getResourceAsStream("node4_ImportExportTests_source.properties")) {
				sourceDatabaseSettings.load(in);
			}
			// These puts come after load, so they replace any value the file gives for the same
			// keys.
			sourceDatabaseSettings.put("structureOnly", "true");
			sourceDatabaseSettings.put("globalprefix", "myprefix");
			generalSettings = new Properties();
			try (InputStream in = ExportControllerSimpleTest.class.getResourceAsStream("generalSettings.properties")) {
				generalSettings.load(in);
			}
		} catch (IOException e) {
			// Assert.fail throws AssertionError here, which makes class initialisation fail, so no
			// test in the class can run.
			Assert.fail("Error while loading db settings - properties:" + e.getCause());
		}
	}
	
	@Override
	@Before
	public void setUp() throws Exception {
		// The base setup runs first, so the dump below is loaded after whatever the base class
		// prepares.
		super.setUp();

		// Read some data
		File dataSQLtmp = new File(AbstractImportExportTest.class.getResource("sql/TestExportController-SimpleDatabase.sql").getFile());
		// URL.getFile keeps spaces encoded, so a path like "/my%20dir/x.sql" becomes "/my
		// dir/x.sql". Other percent escapes are left as they are. The dump is looked up relative
		// to AbstractImportExportTest's package, not this class's.
		File dataSQL = new File(dataSQLtmp.toString().replaceAll("(%20)", " "));

		// Checking existence first makes a missing dump fail here with a clear assertion instead
		// of inside the SQL evaluation.
		Assert.assertTrue(dataSQL.exists());
		SQLDumpUtils dumpUtils = new SQLDumpUtils(sourceImportExportTestUtils.db.sqlUtils);
		// Only a non-null result from evaluating the dump counts as success.
		Assert.assertNotNull(dumpUtils.evaluateSQLFile(dataSQL));
	}
	
	@Test
	public void testSimpleExport() {
		logger.info("Export Test");
		// Checks only that doExport reports success; no files or data are inspected.
		Assert.assertTrue(sourceImportExportTestUtils.action.doExport(1));
	}
	
	@Test
	public void testExportDeepCopyTrue() throws Exception {
		logger.info("\nTestig DeepCopy = true ");

		// Export the node
		Assert.assertTrue(sourceImportExportTestUtils.action.doExport(2));

		// Check the file
		Assert.assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		// checkFiles runs on what unzipFiles extracted, so the two must stay in this order.
		Assert.assertTrue(sourceImportExportTestUtils.file.checkFiles());

		// Check the data
		Assert.assertTrue(sourceImportExportTestUtils.wasExported("page", 1));
		Assert.assertTrue(sourceImportExportTestUtils.wasExported("template", 3));
		// Subtracting the baseline of 8 and requiring 1 means the count must be exactly 9.
		Assert.assertTrue(sourceImportExportTestUtils.db.getBundleContainedObjectCount() - 8 == 1);

		// Deserialize the objects for further checks
		Assert.assertTrue(sourceImportExportTestUtils.bin.deserialize());
		// getObjects returns what deserialize produced, and the same objects are checked against
		// both the XML and the database.
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin.getObjects()));
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithDB(sourceImportExportTestUtils.bin.getObjects()));
	}
	
	@Test
	public void testExportDeepCopyFalse() throws Exception {
		logger.info("Testig DeepCopy = false ");

		// Export the node
		Assert.assertTrue(sourceImportExportTestUtils.action.doExport(3));

		// Check the file
		Assert.assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		Assert.assertTrue(sourceImportExportTestUtils.file.checkFiles());

		// Check the data
		Assert.assertTrue(sourceImportExportTestUtils.wasExported("template", 2));
		// This negative check asserts that page 4 was left out of this export.
		Assert.assertFalse(sourceImportExportTestUtils.wasExported("page", 4));
		// A result of 0 after subtracting 8 means nothing beyond the baseline may be counted.
		Assert.assertTrue(sourceImportExportTestUtils.db.getBundleContainedObjectCount() - 8 == 0);

		// Deserialize the objects for further checks
		Assert.assertTrue(sourceImportExportTestUtils.bin.deserialize());
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin.getObjects()));
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithDB(sourceImportExportTestUtils.bin.getObjects()));
	}
	
	@Test
	public void testExportDeepCopyAskC1() throws Exception {
		logger.info("\nTestig DeepCopy = ask - Case 1");

		// Export the node
		Assert.assertTrue(sourceImportExportTestUtils.action.doExport(4));

		// Check the file
		Assert.assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		Assert.assertTrue(sourceImportExportTestUtils.file.checkFiles());

		// Check the data
		Assert.assertTrue(sourceImportExportTestUtils.wasExported("page", 5));
		// The first argument matches the value passed to doExport in this test (4). The next test
		// passes 5 and asserts the same triple is absent.
		Assert.assertTrue(sourceImportExportTestUtils.db.containsBundleContainedObjects(4, 10023, 1));
		// Requires exactly 9 bundle-contained objects, one more than the baseline.
		Assert.assertTrue(sourceImportExportTestUtils.db.getBundleContainedObjectCount() - 8 == 1);

		// Deserialize the objects for further checks
		Assert.assertTrue(sourceImportExportTestUtils.bin.deserialize());
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin.getObjects()));
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithDB(sourceImportExportTestUtils.bin.getObjects()));
	}
	
	@Test
	public void testExportDeepCopyAskC2() throws Exception {
		logger.info ("\nTestig DeepCopy = ask - Case 2");

		// Export the node
		Assert.assertTrue(sourceImportExportTestUtils.action.doExport(5));

		// Check the file
		Assert.assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		Assert.assertTrue(sourceImportExportTestUtils.file.checkFiles());

		// Check the data
		Assert.assertTrue(sourceImportExportTestUtils.wasExported("page", 6));
		// Same object reference as in case 1, but under export 5 it must not be present.
		Assert.assertFalse(sourceImportExportTestUtils.db.containsBundleContainedObjects(5, 10023, 1));
		// Unlike case 1, the count must stay at the baseline of exactly 8.
		Assert.assertTrue(sourceImportExportTestUtils.db.getBundleContainedObjectCount() - 8 == 0);

		// Deserialize the objects for further checks
		Assert.assertTrue(sourceImportExportTestUtils.bin.deserialize());
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin.getObjects()));
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithDB(sourceImportExportTestUtils.bin.getObjects()));
	}
	
	@Test
	public void testExportForeignDeepCopyTrueC1() throws Exception {
		logger.info("\nTestig ForeignDeepCopy = true - Case 1");

		// Export the node
		Assert.assertTrue(sourceImportExportTestUtils.action.doExport(6));

		// Check the file
		Assert.assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		Assert.assertTrue(sourceImportExportTestUtils.file.checkFiles());

		// Check the data
		Assert.assertTrue(sourceImportExportTestUtils.wasExported("folder", 2));
		// Exporting folder 2 here adds nothing beyond the baseline of 8.
		Assert.assertTrue(sourceImportExportTestUtils.db.getBundleContainedObjectCount() - 8 == 0);

		// Deserialize the objects for further checks
		Assert.assertTrue(sourceImportExportTestUtils.bin.deserialize());
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin.getObjects()));
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithDB(sourceImportExportTestUtils.bin.getObjects()));
	}
	
	@Test
	public void testExportForeignDeepCopyTrueC2() throws Exception {
		logger.info("\nTestig ForeignDeepCopy = true - Case 2");

		// Export the node
		Assert.assertTrue(sourceImportExportTestUtils.action.doExport(7));

		// Check the file
		Assert.assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		Assert.assertTrue(sourceImportExportTestUtils.file.checkFiles());

		// Check the data
		Assert.assertTrue(sourceImportExportTestUtils.wasExported("folder", 4));
		Assert.assertTrue(sourceImportExportTestUtils.wasExported("page", 1));
		Assert.assertTrue(sourceImportExportTestUtils.wasExported("page", 2));
		// Three above the baseline, so the count must be exactly 11, alongside folder 4 and pages
		// 1 and 2.
		Assert.assertTrue(sourceImportExportTestUtils.db.getBundleContainedObjectCount() - 8 == 3);

		// Deserialize the objects for further checks
		Assert.assertTrue(sourceImportExportTestUtils.bin.deserialize());
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin.getObjects()));
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithDB(sourceImportExportTestUtils.bin.getObjects()));
	}
	
	@Test
	public void testExportForeignDeepCopyFalse() throws Exception {
		logger.info("\nTestig ForeignDeepCopy = false");

		// Export the node
		Assert.assertTrue(sourceImportExportTestUtils.action.doExport(8));

		// Check the file
		Assert.assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		Assert.assertTrue(sourceImportExportTestUtils.file.checkFiles());

		// Check the data
		Assert.assertTrue(sourceImportExportTestUtils.wasExported("template", 1));
		// Pages 3 and 4 must be absent both from the export and from the bundle-contained objects
		// checked below.
		Assert.assertFalse(sourceImportExportTestUtils.wasExported("page", 3));
		Assert.assertFalse(sourceImportExportTestUtils.wasExported("page", 4));
		// The first argument again equals the doExport value of this test (8).
		Assert.assertFalse(sourceImportExportTestUtils.db.containsBundleContainedObjects(8, 10007, 3));
		Assert.assertFalse(sourceImportExportTestUtils.db.containsBundleContainedObjects(8, 10007, 4));
		// The count must equal the baseline of 8, consistent with both bundle-contained-object
		// checks above being false.
		Assert.assertTrue(sourceImportExportTestUtils.db.getBundleContainedObjectCount() - 8 == 0);

		// Deserialize the objects for further checks
		Assert.assertTrue(sourceImportExportTestUtils.bin.deserialize());
		// Even with fewer objects exported, the deserialized set must still match both the XML and
		// the database.
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin.getObjects()));
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithDB(sourceImportExportTestUtils.bin.getObjects()));
	}
}
