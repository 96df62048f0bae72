/*
 * Exports a bundle from a source database, imports it into a target database, then re-imports it
 * to check how each conflict behaviour handles changed data. A static block fills the inherited
 * sourceDatabaseSettings, targetDatabaseSettings and generalSettings before any test runs. setUp
 * then resets the source from an SQL dump and places DB files. Each test chains source export,
 * unzip and file check, registers the import info on the target and calls doImport. The re-import
 * helpers change source or target rows, clear the target's bundle information, export and import
 * again, and compare page 1 (and page 2 for copy) with the expected outcome.
 */
package com.elbedor.contentnode.tests.nodecopy;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.contentnode.tests.nodecopy.util.AbstractImportExportTest;
import com.elbedor.testutils.database.SQLUtilException;
import com.elbedor.testutils.database.utils.SQLDumpUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

@Ignore("This test fails because the dump is now incompatible with the current database structure")
public class ImportControllerSimpleConflictsTest extends AbstractImportExportTest {
	
	static {
		// Each property stream is closed by try-with-resources; an IOException on any of the three
		// resources calls Assert.fail, which throws out of the static initializer and so makes
		// class initialisation fail.
		try {
			sourceDatabaseSettings = new Properties();
			try (InputStream in = ImportControllerSimpleConflictsTest.class.getResourceAsStream("node4_ImportExportTests_source.properties")) {
				sourceDatabaseSettings.load(in);
			}
			// Source and target get different globalprefix values, and both sides are set to
			// structureOnly.
			sourceDatabaseSettings.put("globalprefix", "myprefix");
			sourceDatabaseSettings.put("structureOnly", "true");
			
			// The target side is loaded the same way as the source, but from its own resource and
			// with its own prefix.
			targetDatabaseSettings = new Properties();
			try (InputStream in = ImportControllerSimpleConflictsTest.class.getResourceAsStream("node4_ImportExportTests_target.properties")) {
				targetDatabaseSettings.load(in);
			}
			targetDatabaseSettings.put("globalprefix", "7CF8");
			targetDatabaseSettings.put("structureOnly", "true");
			
			generalSettings = new Properties();
			try (InputStream in = ImportControllerSimpleConflictsTest.class.getResourceAsStream("generalSettings.properties")) {
				generalSettings.load(in);
			}
		} catch (IOException e) {
			Assert.fail("Error while loading db settings - properties:" + e.getCause());
		}
	}
	
	/**
	 * Override the setUp method
	 */
	@Override
	@Before
	public void setUp() throws Exception {
		// The inherited setup runs before the source database is cleared and reloaded below.
		super.setUp();
	
		// test data
		String sqlFN = URI.create(AbstractImportExportTest.class.getResource("sql/TestImportController-SimpleDatabase.sql").getFile()).getPath();

		File dataSQLtmp = new File(sqlFN);
		// Any %20 left in the path is turned into a real space so the file check finds the dump,
		// e.g. "my%20dir/a.sql" becomes "my dir/a.sql".
		File dataSQL = new File(dataSQLtmp.toString().replaceAll("(%20)"," "));

		// The dump must exist before the bundles are truncated, so a missing resource fails the
		// test before the source database is changed.
		Assert.assertTrue(dataSQL.exists());
		
		// Clean old entries.
		Assert.assertTrue(sourceImportExportTestUtils.db.truncateDatabaseBundles());
		
		// Load Dump.
		SQLDumpUtils dumpUtils = new SQLDumpUtils(sourceImportExportTestUtils.db.sqlUtils);
		// evaluateSQLFile must return non-null; it runs the dump against the source database's
		// sqlUtils.
		Assert.assertNotNull(dumpUtils.evaluateSQLFile(dataSQL));
		
		// Remove old export files.
		Assert.assertTrue(sourceImportExportTestUtils.file.removeExportFiles());
		
		// After setUp the source holds the freshly loaded data, has no old export files and has
		// placed DB files; reImportTargetModificator repeats the last two steps with other
		// placeDBFiles arguments.
		Assert.assertTrue(sourceImportExportTestUtils.file.placeDBFiles(1,80));		
	}

	/**
	 * Override the tearDown method
	 */
	@Override
	@After
	public void tearDown() throws Exception {
		super.tearDown();
	}
	
	/**
	 * Test import/export of imported bundle 2 times
	 * @throws SQLUtilException
	 */
	@Test
	public void testReImport() throws SQLUtilException {
		
		int bundleID = 3;
		// The helper's javadoc maps 3 to copy, and the same bundle is imported twice with it.
		int conflictBehavoir = 3;
	
		// Export, unzip and check must run in this order; each asserts true, so a failed step
		// stops the test before anything reaches the target.
		Assert.assertTrue(sourceImportExportTestUtils.action.doExport(bundleID));

		Assert.assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		
		Assert.assertTrue(sourceImportExportTestUtils.file.checkFiles());
		
		// Action - Import
		Map infos = sourceImportExportTestUtils.file.getInfos();
		
		String zipname = sourceImportExportTestUtils.file.getZipName();
		int targetFolderId = 4;
		
		targetImportExportTestUtils.db.createNode(4, targetFolderId);
		// The import is registered under number 1, and the same number is the first doImport
		// argument below.
		targetImportExportTestUtils.db.addImportInfo(infos, zipname, 1, 1, 1, false, targetFolderId);
		
		Assert.assertTrue(targetImportExportTestUtils.action.doImport(1, conflictBehavoir, targetFolderId));
		targetImportExportTestUtils.logger.debug("Conflicts count: " + targetImportExportTestUtils.db.getBundleImportConflictCount());

		// The second import reuses the same registration and files; only doImport's result is
		// asserted, and the conflict count is just logged.
		Assert.assertTrue(targetImportExportTestUtils.action.doImport(1, conflictBehavoir, targetFolderId));
		targetImportExportTestUtils.logger.debug("Conflicts count: " + targetImportExportTestUtils.db.getBundleImportConflictCount());
	}

	/**
	 * Test reimporting a modified source. CONFLICT_COPY should create copies with changed data.
	 * 
	 * @throws SQLUtilException
	 * @throws SQLException
	 */
	@Test
	public void testReImportSourceModificationCONFLICTCOPY() throws SQLUtilException, SQLException {
		reImportSourceModfification(3);
	}

	/**
	 * Test reimporting modified data. CONFLICT_IGNORE shouldn't import the changed data.
	 * 
	 * @throws SQLUtilException 
	 * @throws SQLException 
	 */
	@Test
	public void testReImportSourceModificationCONFLICTIGNORE() throws SQLUtilException, SQLException {
		reImportSourceModfification(1);
	}

	/**
	 * Test reimporting modified data. CONFLICT_OVERWRITE should overwrite old data.
	 * 
	 * @throws SQLUtilException 
	 * @throws SQLException 
	 */
	@Test
	public void testReImportSourceModificationCONFLICTOVERWRITE() throws SQLUtilException, SQLException {
		reImportSourceModfification(2);
	}
	
	/**
	 * Import data from source. Modify changes in source and import again.
	 * 
	 * @param conflictBehavoir Controls the way the process behaves on conflicts (1: ignore, 2: overwrite, 3: copy).
	 * @throws SQLUtilException
	 * @throws SQLException
	 */
	public void reImportSourceModfification(int conflictBehavoir) throws SQLUtilException, SQLException {

		// Every re-import test here uses bundle 2 for both exports.
		int bundleID = 2;

		// Initial Import
		Assert.assertTrue(sourceImportExportTestUtils.action.doExport(bundleID));

		Assert.assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		
		Assert.assertTrue(sourceImportExportTestUtils.file.checkFiles());
		
		// Action - Import
		Map infos = sourceImportExportTestUtils.file.getInfos();
		
		String zipname = sourceImportExportTestUtils.file.getZipName();
		int targetFolderId = 4;
		
		targetImportExportTestUtils.db.createNode(4, targetFolderId);
		targetImportExportTestUtils.db.addImportInfo(infos, zipname, 1, 1, 1, false, targetFolderId);
		
		Assert.assertTrue(targetImportExportTestUtils.action.doImport(1, conflictBehavoir, targetFolderId));

		// The LEFT JOINs keep the page row even when it has no content or value, so a missing part
		// shows up as null or 0 in the map and fails the checks below.
		Map originalPageValues = targetImportExportTestUtils.db.getValues("SELECT page.name, page.template_id, page.content_id, value.value_text FROM page LEFT JOIN content ON page.content_id = content.id LEFT JOIN value ON content.id = value.contenttag_id WHERE page.id = 1");
		
		Assert.assertNotNull("Check whether the original name of the page is present", originalPageValues.get("name"));
		// ObjectTransformer.getInt with default 0 turns a missing or non-numeric id into 0, so 0
		// counts as absent.
		Assert.assertFalse("Check whether the original content_id of the page is present",ObjectTransformer.getInt(originalPageValues.get("content_id"),0)==0);
		Assert.assertFalse("Check whether the original template_id of the page is present",ObjectTransformer.getInt(originalPageValues.get("template_id"),0)==0);
		Assert.assertNotNull("Check whether the original content of the page is present", originalPageValues.get("value_text"));
		
		// Modify input data.
		Assert.assertTrue(sourceImportExportTestUtils.db.updateRecord("value","value_text","modified testcontent","id",1));
		Assert.assertTrue(sourceImportExportTestUtils.db.updateRecord("page","name","modified Page_With_Template","id",1));
		
		// remove old import info
		Assert.assertTrue(targetImportExportTestUtils.db.truncateDatabaseBundleInformations());
		
		// Export the modified page.
		Assert.assertTrue(sourceImportExportTestUtils.action.doExport(bundleID));

		// The second export's files are unzipped and checked exactly like the first before import.
		Assert.assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		
		Assert.assertTrue(sourceImportExportTestUtils.file.checkFiles());
		
		// Action - Import
		Map infos1 = sourceImportExportTestUtils.file.getInfos();
		
		String zipname1 = sourceImportExportTestUtils.file.getZipName();
		int targetFolderId1 = 4;
		
		targetImportExportTestUtils.db.createNode(4, targetFolderId1);
		// The second import is registered under number 2, matching the first doImport argument
		// below.
		targetImportExportTestUtils.db.addImportInfo(infos1, zipname1, 2, 2, 2, false, targetFolderId1);
		
		// Import the changed page.
		Assert.assertTrue(targetImportExportTestUtils.action.doImport(2, conflictBehavoir, targetFolderId1));
		
		// Exactly 3 conflicts are required; the count is read once for the message and again for
		// the check.
		Assert.assertTrue(
				"There were " 
				+ targetImportExportTestUtils.db.getBundleImportConflictCount() 
				+ " conflicts. But there should only be 3 (page, template, construct).", 
				targetImportExportTestUtils.db.getBundleImportConflictCount() == 3);
		
		targetImportExportTestUtils.logger.debug("Conflicts count: " + targetImportExportTestUtils.db.getBundleImportConflictCount());
		
		// Get the modified page.
		Map pageValues = targetImportExportTestUtils.db.getValues("SELECT page.name, page.template_id, page.content_id, value.value_text FROM page LEFT JOIN content ON page.content_id = content.id LEFT JOIN value ON content.id = value.contenttag_id WHERE page.id = 1");

		// Copy leaves page 1 unchanged and needs a new page 2 with the modified data and different
		// content and template ids. Overwrite changes name and text in place but keeps both ids.
		// Ignore leaves page 1 as it was. Any other value fails.
		switch (conflictBehavoir) {
			case 3 :
				Assert.assertEquals("Check name of original page (conflict-behaviour: copy)",originalPageValues.get("name"),pageValues.get("name"));
				Assert.assertEquals("Check content_id of original page (conflict-behaviour: copy)",originalPageValues.get("content_id"),pageValues.get("content_id"));
				Assert.assertEquals("Check template_id of original page (conflict-behaviour: copy)",originalPageValues.get("template_id"),pageValues.get("template_id"));
				Assert.assertEquals("Check content of original page (conflict-behaviour: copy)",originalPageValues.get("value_text"),pageValues.get("value_text"));

				// Page 2 is taken as the copy created by the second import.
				Map copiedValues = targetImportExportTestUtils.db.getValues("SELECT page.name, page.template_id, page.content_id, value.value_text FROM page LEFT JOIN content ON page.content_id = content.id LEFT JOIN value ON content.id = value.contenttag_id WHERE page.id = 2");
				
				Assert.assertEquals("Check name of copied page (conflict-behaviour: copy)","modified Page_With_Template",copiedValues.get("name"));
				// Both ids go through getInt, so values of different numeric types are compared by
				// value.
				Assert.assertTrue("Check content_id of copied page (conflict-behaviour: copy) (must be different)",ObjectTransformer.getInt(originalPageValues.get("content_id"),0) != ObjectTransformer.getInt(copiedValues.get("content_id"),0));
				Assert.assertTrue("Check template_id of copied page (conflict-behaviour: copy) (must be different)",ObjectTransformer.getInt(originalPageValues.get("template_id"),0) != ObjectTransformer.getInt(copiedValues.get("template_id"),0));
				Assert.assertEquals("Check content of copied page (conflict-behaviour: copy)","modified testcontent",copiedValues.get("value_text"));
				break;
			case 2 :
				Assert.assertEquals("Check name of original page (conflict-behaviour: overwrite)","modified Page_With_Template",pageValues.get("name"));
				Assert.assertEquals("Check content_id of original page (conflict-behaviour: overwrite)",originalPageValues.get("content_id"),pageValues.get("content_id"));
				Assert.assertEquals("Check template_id of original page (conflict-behaviour: overwrite)",originalPageValues.get("template_id"),pageValues.get("template_id"));
				Assert.assertEquals("Check content of original page (conflict-behaviour: overwrite)","modified testcontent",pageValues.get("value_text"));
				break;
			case 1 :
				Assert.assertEquals("Check name of original page (conflict-behaviour: ignore)",originalPageValues.get("name"),pageValues.get("name"));
				Assert.assertEquals("Check content_id of original page (conflict-behaviour: ignore)",originalPageValues.get("content_id"),pageValues.get("content_id"));
				Assert.assertEquals("Check template_id of original page (conflict-behaviour: ignore)",originalPageValues.get("template_id"),pageValues.get("template_id"));
				Assert.assertEquals("Check content of original page (conflict-behaviour: ignore)",originalPageValues.get("value_text"),pageValues.get("value_text"));
				break;
			default :
				Assert.fail("Conflict Behaviour unknown or changed!");
				break;
		}
		
	}
	
	/**
	 * Import data into the target node. Modify data and import again. CONFLICT_IGNORE shouldn't execute any change.
	 * 
	 * @throws SQLUtilException 
	 * @throws SQLException
	 */
	@Test
	public void testReImportTargetModificationCONFLICTIGNORE() throws SQLUtilException, SQLException {
		// Both steps use bundle 2; the first argument to reImportTargetModificator is the conflict
		// behaviour.
		initialImport(2);
		reImportTargetModificator(1, 2);
	}

	/**
	 * Import data into the target node. Modify data and import again.
	 * CONFLICT_COPY should create some copy of the page.
	 * 
	 * @throws SQLUtilException 
	 * @throws SQLException 
	 */
	@Test
	public void testReImportTargetModificationCONFLICTCOPY() throws SQLUtilException, SQLException {
		initialImport(2);
		reImportTargetModificator(3, 2);
	}

	/**
	 * Import data into the target node. Modify data and import again.
	 * CONFLICT_OVERWRITE should overwrite the modified page.
	 * 
	 * @throws SQLUtilException
	 * @throws SQLException
	 */
	@Test
	public void testReImportTargetModificationCONFLICTOVERWRITE() throws SQLUtilException, SQLException {
		initialImport(2);
		reImportTargetModificator(2, 2);
	}
		
	/**
	 * [TEST] Import some data from source node. 
	 * @param bundleID
	 * @throws SQLUtilException
	 */
	private void initialImport(int bundleID) throws SQLUtilException {

		// The first import passes 4, a value outside the 1–3 checked later; here doImport only has
		// to return true.
		int conflictBehavoir = 4;

		// Initial Import
		Assert.assertTrue(sourceImportExportTestUtils.action.doExport(bundleID));

		Assert.assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		
		Assert.assertTrue(sourceImportExportTestUtils.file.checkFiles());
		
		// Action - Import
		Map infos = sourceImportExportTestUtils.file.getInfos();
		
		String zipname = sourceImportExportTestUtils.file.getZipName();
		int targetFolderId = 4;
		
		targetImportExportTestUtils.db.createNode(4, targetFolderId);
		targetImportExportTestUtils.db.addImportInfo(infos, zipname, 1, 1, 1, false, targetFolderId);
		
		// The bundle information is cleared so the later import can register under number 2
		// without the first registration.
		Assert.assertTrue(targetImportExportTestUtils.action.doImport(1, conflictBehavoir, targetFolderId));

		// reset import info
		Assert.assertTrue(targetImportExportTestUtils.db.truncateDatabaseBundleInformations());
		
	}
	
	/**
	 * [TEST] Modify data in target node (page). Export the modified source node again, and import it.
	 * 
	 * @param conflictBehavoir
	 * @param bundleID
	 * @throws SQLUtilException
	 */
	private void reImportTargetModificator(int conflictBehavoir, int bundleID) throws SQLUtilException {
		Assert.assertTrue(sourceImportExportTestUtils.file.removeExportFiles());
		// Old exports are removed and DB files are placed again, with 70 and 90, before the next
		// export.
		Assert.assertTrue(sourceImportExportTestUtils.file.placeDBFiles(70,90));
		
		// modify target page.
		Integer folderId = new Integer(222);
		// Target page 1 is moved to folder 222; the re-import must either keep or undo this
		// change.
		Assert.assertTrue(targetImportExportTestUtils.db.updateRecord("page", "folder_id", folderId, "id", 1));

		// The source is exported again without changes, so any conflict comes from the target
		// edit.
		Assert.assertTrue(sourceImportExportTestUtils.action.doExport(bundleID));

		Assert.assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		
		Assert.assertTrue(sourceImportExportTestUtils.file.checkFiles());
		
		// Action - Import
        Map infos = sourceImportExportTestUtils.file.getInfos();
		
		String zipname = sourceImportExportTestUtils.file.getZipName();
		int targetFolderId = 4;
		
		targetImportExportTestUtils.db.createNode(4, targetFolderId);
		targetImportExportTestUtils.db.addImportInfo(infos, zipname, 2, 2, 2, false, targetFolderId);
		
		Assert.assertTrue(targetImportExportTestUtils.action.doImport(2, conflictBehavoir, targetFolderId));
		targetImportExportTestUtils.logger.debug("Conflicts count:" + targetImportExportTestUtils.db.getBundleImportConflictCount());

		// The row for page id 1 is read with 18 values; the checks below use index 17 as the
		// folder and index 1 as the name.
		ArrayList values = targetImportExportTestUtils.db.getValuesFromTable("page", "id", 1, 18);
		
		// Copy and ignore must keep folder 222 on page 1, and copy also needs page 2 named
		// "Page_With_Template". Overwrite must reset the folder to "4", the target folder id.
		if(3 == conflictBehavoir) {
			Assert.assertEquals("The folder id should match.",folderId.toString(),(values.get(17)).toString());
			
			ArrayList values2 = targetImportExportTestUtils.db.getValuesFromTable("page", "id", 2, 18);
			Assert.assertEquals("Created copy does not match.","Page_With_Template",values2.get(1).toString());
		} else if(1 == conflictBehavoir){
			Assert.assertEquals("The folder id should match.",folderId.toString(),(values.get(17)).toString());
		} else if(2 == conflictBehavoir) {
			Assert.assertEquals("The folder id should match.","4",(values.get(17)).toString());
		} else {
			Assert.fail("Conflict Behaviour unknown or changed!");
		}
	}
}
