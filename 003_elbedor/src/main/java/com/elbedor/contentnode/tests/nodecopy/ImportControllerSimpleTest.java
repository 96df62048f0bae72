/*
 * Runs one export/import round trip between two databases. A static block loads the source, target
 * and general property resources into the inherited settings. setUp loads an SQL dump into the
 * source database. testImport exports bundle 1, unzips and checks the files, registers them on the
 * target and imports them with conflict behaviour 3.
 */
package com.elbedor.contentnode.tests.nodecopy;

import com.elbedor.contentnode.tests.nodecopy.util.AbstractImportExportTest;
import com.elbedor.testutils.database.SQLUtilException;
import com.elbedor.testutils.database.utils.SQLDumpUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

@Ignore("This test currently fails since the used dump is incompatible with the current database structure (folder table)")
public class ImportControllerSimpleTest extends AbstractImportExportTest {
	
	static {
		// An IOException on any of the three resources calls Assert.fail, which makes class
		// initialisation fail.
		try {
			sourceDatabaseSettings = new Properties();
			try (InputStream in = ImportControllerSimpleTest.class.getResourceAsStream("node4_ImportExportTests_source.properties")) {
				sourceDatabaseSettings.load(in);
			}
			sourceDatabaseSettings.put("globalprefix", "myprefix");
			sourceDatabaseSettings.put("structureOnly", "true");
			
			targetDatabaseSettings = new Properties();
			try (InputStream in = ImportControllerSimpleTest.class.getResourceAsStream("node4_ImportExportTests_target.properties")) {
				targetDatabaseSettings.load(in);
			}
			targetDatabaseSettings.put("globalprefix", "7CF8");
			targetDatabaseSettings.put("structureOnly", "true");
			
			generalSettings = new Properties();
			try (InputStream in = ImportControllerSimpleTest.class.getResourceAsStream("generalSettings.properties")) {
				generalSettings.load(in);
			}
		} catch (IOException e) {
			Assert.fail("Error while loading db settings - properties:" + e.getCause());
		}
	}
	
	@Override
	@Before

	/**
	 * Override the setUp method
	 */
	public void setUp() throws Exception {
		// This setUp only loads the dump; unlike the conflicts test, it neither truncates bundles
		// nor removes export files.
		super.setUp();
		
		// test data
		File dataSQLtmp = new File(AbstractImportExportTest.class.getResource("sql/TestImportController-SimpleDatabase.sql").getFile());
		// The path from getFile can keep %20 for spaces, so each %20 is replaced before the
		// existence check.
		File dataSQL = new File(dataSQLtmp.toString().replaceAll("(%20)"," "));

		Assert.assertTrue(dataSQL.exists());
		
	    // now load the sql files
        SQLDumpUtils dumpUtils = new SQLDumpUtils(sourceImportExportTestUtils.db.sqlUtils);
		// evaluateSQLFile must return non-null after running the dump against the source database.
		Assert.assertNotNull(dumpUtils.evaluateSQLFile(dataSQL));

	}

	@Test
	public void testImport() throws SQLUtilException {
		
		Assert.assertTrue(sourceImportExportTestUtils.action.doExport(1));
		
		Assert.assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		
		Assert.assertTrue(sourceImportExportTestUtils.file.checkFiles());
		
		// Action - Import
		Map infos = sourceImportExportTestUtils.file.getInfos();
		String zipname = sourceImportExportTestUtils.file.getZipName();
		int targetFolderId = 4;
		
		targetImportExportTestUtils.db.createNode(4, targetFolderId);
		// The import is registered under number 1, which is also the first doImport argument
		// below.
		targetImportExportTestUtils.db.addImportInfo(infos, zipname, 1, 1, 1, false, targetFolderId);
		
		logger.info("Import start");
		// conflict behaviour 3: copy
		Assert.assertTrue(targetImportExportTestUtils.action.doImport(1, 3, targetFolderId));
		logger.info("Import done");
	}

}
