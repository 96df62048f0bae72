/*
 * Exports objects from a productive master node and checks the results against the source
 * database. A static block fills the inherited settings fields, which are the source database
 * properties with a forced "globalprefix" and the general settings. setUp runs the parent setup
 * and then needs the bundle tables to be truncated. Each test then runs the same steps in order:
 * export, unzip, file check, a look for one expected object, an exact bundle object count,
 * deserialization, and comparison of the deserialized objects with the XML and with the database.
 */
package com.elbedor.contentnode.tests.nodecopy;

import com.elbedor.contentnode.tests.nodecopy.util.AbstractImportExportTest;

import java.io.IOException;
import java.util.Properties;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;

/**
 * JUnit test for the export of a productive master node
 * 
 */
public class ExportControllerProductiveTest extends AbstractImportExportTest {

	static {
		// The static initializer runs once when the class loads, before any setUp call, so the
		// settings are in place when the parent setup reads them.
		try {
			sourceDatabaseSettings = new Properties();
			// The name resolves against ExportControllerSimpleTest's package, which is this same
			// package, so the file comes from com/elbedor/contentnode/tests/nodecopy.
			sourceDatabaseSettings.load(ExportControllerSimpleTest.class
					.getResourceAsStream("node4_ImportExportTests_source.properties"));
			// Sets "globalprefix" on the loaded source settings and replaces any value the
			// properties file gave it.
			sourceDatabaseSettings.put("globalprefix", "myprefix");

			generalSettings = new Properties();
			// The general settings are resolved relative to this class, which lies in the same
			// package as the source properties file.
			generalSettings.load(ExportControllerProductiveTest.class
					.getResourceAsStream("importexporttest.properties"));
		} catch (IOException e) {
			// An IOException while reading either file fails the test run and reports only the
			// exception's cause.
			Assert.fail("Error while loading db settings - properties:" + e.getCause());
		}
	}

	@Override
	@Before
	public void setUp() throws Exception {
		// The parent setup runs first, and then the bundle tables must truncate without error.
		// Each export therefore starts with no bundles, and the exact contained-object counts in
		// the tests can hold.
		super.setUp();
		Assert.assertTrue(sourceImportExportTestUtils.db.truncateDatabaseBundles());
	}

	/**
	 * The empty body replaces the inherited tearDown, so this class does no cleanup after each
	 * test, and the truncation in setUp provides the clean start instead.
	 */
	@Override
	@After
	public void tearDown() throws Exception {
	}

	/**
	 * Every step must return true, and the steps depend on their order. Unzipping needs the
	 * export, checkFiles needs the unzipped files, and getObjects is read only after deserialize
	 * has filled it.
	 */
	public void testExportTTYPE10002() throws Exception {
		Assert.assertTrue(sourceImportExportTestUtils.action.doExport(1));
		Assert.assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		Assert.assertTrue(sourceImportExportTestUtils.file.checkFiles());
		Assert.assertTrue(sourceImportExportTestUtils.wasExported("folder", 676));
		// The bundle must hold exactly 103 contained objects after this export, so any extra or
		// missing dependency fails the test.
		Assert.assertTrue(sourceImportExportTestUtils.db.getBundleContainedObjectCount() == 103);
		Assert.assertTrue(sourceImportExportTestUtils.bin.deserialize());
		// The deserialized objects are compared with the XML first and then with the database.
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin
				.getObjects()));
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithDB(sourceImportExportTestUtils.bin
				.getObjects()));
	}

	/**
	 * The same pipeline as the export above, but this export must contain two specific pages and
	 * two specific content objects, and 28 contained objects in all.
	 */
	public void testExportTTYPE10007() throws Exception {
		Assert.assertTrue(sourceImportExportTestUtils.action.doExport(2));
		Assert.assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		Assert.assertTrue(sourceImportExportTestUtils.file.checkFiles());
		Assert.assertTrue(sourceImportExportTestUtils.wasExported("page", 2042));
		Assert.assertTrue(sourceImportExportTestUtils.wasExported("page", 2043));
		Assert.assertTrue(sourceImportExportTestUtils.wasExported("content", 1992));
		Assert.assertTrue(sourceImportExportTestUtils.wasExported("content", 1991));
		Assert.assertTrue(sourceImportExportTestUtils.db.getBundleContainedObjectCount() == 28);
		Assert.assertTrue(sourceImportExportTestUtils.bin.deserialize());
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin
				.getObjects()));
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithDB(sourceImportExportTestUtils.bin
				.getObjects()));
	}

	/**
	 * An export that must include content file 193 and total exactly 17 bundle objects.
	 */
	public void testExportTTYPE10008() throws Exception {
		Assert.assertTrue(sourceImportExportTestUtils.action.doExport(3));
		Assert.assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		Assert.assertTrue(sourceImportExportTestUtils.file.checkFiles());
		Assert.assertTrue(sourceImportExportTestUtils.wasExported("contentfile", 193));
		Assert.assertTrue(sourceImportExportTestUtils.db.getBundleContainedObjectCount() == 17);
		Assert.assertTrue(sourceImportExportTestUtils.bin.deserialize());
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin
				.getObjects()));
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithDB(sourceImportExportTestUtils.bin
				.getObjects()));
	}

	/**
	 * Like the export above, but it expects content file 198 and exactly 14 bundle objects.
	 */
	public void testExportTTYPE10011() throws Exception {
		Assert.assertTrue(sourceImportExportTestUtils.action.doExport(4));
		Assert.assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		Assert.assertTrue(sourceImportExportTestUtils.file.checkFiles());
		Assert.assertTrue(sourceImportExportTestUtils.wasExported("contentfile", 198));
		Assert.assertTrue(sourceImportExportTestUtils.db.getBundleContainedObjectCount() == 14);
		Assert.assertTrue(sourceImportExportTestUtils.bin.deserialize());
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin
				.getObjects()));
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithDB(sourceImportExportTestUtils.bin
				.getObjects()));
	}

	/**
	 * The checked object is template 500, and the bundle must hold exactly 19 objects.
	 */
	public void testExportTTYPE10006() throws Exception {
		Assert.assertTrue(sourceImportExportTestUtils.action.doExport(5));
		Assert.assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		Assert.assertTrue(sourceImportExportTestUtils.file.checkFiles());
		Assert.assertTrue(sourceImportExportTestUtils.wasExported("template", 500));
		Assert.assertTrue(sourceImportExportTestUtils.db.getBundleContainedObjectCount() == 19);
		Assert.assertTrue(sourceImportExportTestUtils.bin.deserialize());
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin
				.getObjects()));
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithDB(sourceImportExportTestUtils.bin
				.getObjects()));
	}

	/**
	 * The checked object is construct 163, with exactly 15 bundle objects.
	 */
	public void testExportTTYPE10004() throws Exception {
		Assert.assertTrue(sourceImportExportTestUtils.action.doExport(6));
		Assert.assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		Assert.assertTrue(sourceImportExportTestUtils.file.checkFiles());
		Assert.assertTrue(sourceImportExportTestUtils.wasExported("construct", 163));
		Assert.assertTrue(sourceImportExportTestUtils.db.getBundleContainedObjectCount() == 15);
		Assert.assertTrue(sourceImportExportTestUtils.bin.deserialize());
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin
				.getObjects()));
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithDB(sourceImportExportTestUtils.bin
				.getObjects()));
	}

	/**
	 * Construct category 7 must be exported, and the total must be 14 contained objects.
	 */
	public void testExportTTYPE10203() throws Exception {
		Assert.assertTrue(sourceImportExportTestUtils.action.doExport(7));
		Assert.assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		Assert.assertTrue(sourceImportExportTestUtils.file.checkFiles());
		Assert.assertTrue(sourceImportExportTestUtils.wasExported("construct_category", 7));
		Assert.assertTrue(sourceImportExportTestUtils.db.getBundleContainedObjectCount() == 14);
		Assert.assertTrue(sourceImportExportTestUtils.bin.deserialize());
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin
				.getObjects()));
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithDB(sourceImportExportTestUtils.bin
				.getObjects()));
	}

	/**
	 * Content group 2 must be exported, with exactly 14 contained objects.
	 */
	public void testExportTTYPE10023() throws Exception {
		Assert.assertTrue(sourceImportExportTestUtils.action.doExport(8));
		Assert.assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		Assert.assertTrue(sourceImportExportTestUtils.file.checkFiles());
		Assert.assertTrue(sourceImportExportTestUtils.wasExported("contentgroup", 2));
		Assert.assertTrue(sourceImportExportTestUtils.db.getBundleContainedObjectCount() == 14);
		Assert.assertTrue(sourceImportExportTestUtils.bin.deserialize());
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin
				.getObjects()));
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithDB(sourceImportExportTestUtils.bin
				.getObjects()));
	}

	/**
	 * Datasource 21 must be exported, and the bundle must hold exactly 14 objects.
	 */
	public void testExportTTYPE10024() throws Exception {
		Assert.assertTrue(sourceImportExportTestUtils.action.doExport(9));
		Assert.assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		Assert.assertTrue(sourceImportExportTestUtils.file.checkFiles());
		Assert.assertTrue(sourceImportExportTestUtils.wasExported("datasource", 21));
		Assert.assertTrue(sourceImportExportTestUtils.db.getBundleContainedObjectCount() == 14);
		Assert.assertTrue(sourceImportExportTestUtils.bin.deserialize());
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin
				.getObjects()));
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithDB(sourceImportExportTestUtils.bin
				.getObjects()));
	}

	/**
	 * Export 13 must contain objprop 9162, and the bundle count must be exactly 16.
	 */
	public void testExportTTYPE40() throws Exception {
		Assert.assertTrue(sourceImportExportTestUtils.action.doExport(13));
		Assert.assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		Assert.assertTrue(sourceImportExportTestUtils.file.checkFiles());
		Assert.assertTrue(sourceImportExportTestUtils.wasExported("objprop", 9162));
		Assert.assertTrue(sourceImportExportTestUtils.db.getBundleContainedObjectCount() == 16);
		Assert.assertTrue(sourceImportExportTestUtils.bin.deserialize());
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin
				.getObjects()));
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithDB(sourceImportExportTestUtils.bin
				.getObjects()));
	}

	/**
	 * Export 14 must contain objprop 26, with exactly 25 bundle objects, and then the same XML and
	 * database comparisons as the tests above.
	 */
	public void testExportTTYPE10001() throws Exception {
		Assert.assertTrue(sourceImportExportTestUtils.action.doExport(14));
		Assert.assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		Assert.assertTrue(sourceImportExportTestUtils.file.checkFiles());
		Assert.assertTrue(sourceImportExportTestUtils.wasExported("objprop", 26));
		Assert.assertTrue(sourceImportExportTestUtils.db.getBundleContainedObjectCount() == 25);
		Assert.assertTrue(sourceImportExportTestUtils.bin.deserialize());
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithXML(sourceImportExportTestUtils.bin
				.getObjects()));
		Assert.assertTrue(sourceImportExportTestUtils.compareExportDataWithDB(sourceImportExportTestUtils.bin
				.getObjects()));

	}
}
