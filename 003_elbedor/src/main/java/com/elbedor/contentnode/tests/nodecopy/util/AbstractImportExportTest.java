package com.elbedor.contentnode.tests.nodecopy.util;

import com.elbedor.lib.log.NodeLogger;
import com.elbedor.testutils.database.JDBCMalformedURLException;
import com.elbedor.testutils.database.SQLUtilException;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Before;

/**
 * Base class for tests that export from a source database and import into a target database. Each
 * database is set up only if its static settings are non-null, so subclasses must fill them in
 * before each test runs.
 */
public abstract class AbstractImportExportTest {

	public final static String SOURCE_DB_PROPERTIES_FILENAME = "node4_ImportExportTests_source.properties";
	public final static String TARGET_DB_PROPERTIES_FILENAME = "node4_ImportExportTests_target.properties";


	/**
	 * Logger
	 */
	public Logger logger = NodeLogger.getLogger(getClass());

	/**
	 * Passed unchanged to both ImportExportTestUtils constructors, so both databases share these
	 * settings.
	 */
	public static Properties generalSettings;

	/*
	 * We will always have the source database
	 */
	public static Properties sourceDatabaseSettings;
	public ImportExportTestUtils sourceImportExportTestUtils;

	/*
	 * The target database
	 */
	public static Properties targetDatabaseSettings;
	public ImportExportTestUtils targetImportExportTestUtils;

	/**
	 * The source is handled before the target. If a database's settings are null, its utils field
	 * is not created here.
	 */
	@Before
	public void setUp() throws Exception {

		if (sourceDatabaseSettings != null) {
			setupSourceImportExportTestUtils();
			setupDB(sourceDatabaseSettings, sourceImportExportTestUtils);
		} else {
			logger.info("There was no source database settings specified. We won't initialize this database.");
		}

		if (targetDatabaseSettings != null) {
			setupTargetImportExportTestUtils();
			setupDB(targetDatabaseSettings, targetImportExportTestUtils);
		} else {
			logger.info("There was no source database settings specified. We won't initialize this database.");
		}

	}

	
	/**
	 * Inits the util for the target database
	 * @throws JDBCMalformedURLException
	 * @throws SQLUtilException
	 */
	public void setupTargetImportExportTestUtils() throws JDBCMalformedURLException, SQLUtilException {

		targetImportExportTestUtils = new ImportExportTestUtils(targetDatabaseSettings, generalSettings);

	}

	/**
	 * Inits the util for the source database
	 * @throws JDBCMalformedURLException
	 * @throws SQLUtilException
	 */
	public void setupSourceImportExportTestUtils() throws JDBCMalformedURLException, SQLUtilException {

		sourceImportExportTestUtils = new ImportExportTestUtils(sourceDatabaseSettings, generalSettings);

	}

	/**
	 * Creates and initialises the database with the given settings
	 * @param databaseSetting
	 * @param utils
	 * @throws Exception
	 */
	private void setupDB(Properties databaseSetting, ImportExportTestUtils utils) throws Exception {

		//disconnect database if there is a connection
		if (utils.db != null && utils.db.sqlUtils.getConnection() != null) {
			// Any open connection is dropped first, so both branches below begin disconnected and
			// connect afresh.
			utils.db.sqlUtils.disconnectDatabase();
		}

		// check if the setup was already done, in this case we just reconnect to the database
		if (databaseSetting.getProperty("setup.status") != null && databaseSetting.getProperty("setup.status").equalsIgnoreCase("done")) {

			// setup.status "done" (case ignored) reuses the existing database and only reconnects.
			// Export files are still cleared and dbfiles are still placed after this branch.
			utils.db.sqlUtils.connectDatabase();
			logger.info("Skipping setup of database");
			
		} else {

			// Fresh path: connect without selecting a database, clean it, recreate it from the
			// dump, then bring it up to date with the change log.
			utils.db.sqlUtils.connectWithoutSelectingDatabase();
			
			//Clean database
			utils.db.sqlUtils.cleanDatabase();

			// Build date of the dump returned by the create call. The change log starts from it,
			// and it must not be null.
			Date buildDateOfDump = null;

			// check if we should only create the structure of the database
			if (databaseSetting.getProperty("structureOnly") != null && databaseSetting.getProperty("structureOnly").equalsIgnoreCase("true")) {
				buildDateOfDump = utils.db.sqlUtils.createNodeDatabaseStructureOnly();
			} else {
				buildDateOfDump = utils.db.sqlUtils.createNodeDatabase();
			}

			// setting globalprefix (if given via property)
			String globalprefix = databaseSetting.getProperty("globalprefix");

			// The existing globalprefix row is deleted first, so the insert leaves exactly one.
			if (globalprefix != null) {
				logger.info("Setting globalprefix: " + globalprefix);

				// trying to delete globalprefix-setting
				utils.db.sqlUtils.executeQueryManipulation("DELETE FROM nodesetup WHERE name = 'globalprefix'");

				// setting globalprefix
				utils.db.sqlUtils.executeQueryManipulation("INSERT INTO `nodesetup` VALUES ('globalprefix',0,'" + globalprefix + "');");
			}

			Assert.assertNotNull("Could not create node database.", buildDateOfDump);

			//Use changelog to get database to current version

			String[] skipConstraints = { "contentmap", "portal", "tracking.static" };

			// Brings the newly created dump up to the current schema, starting from its build
			// date. The names in skipConstraints are passed through as the skip list.
			utils.db.sqlUtils.applyChangeLog(buildDateOfDump, skipConstraints);
			
		}
		//clean the files
		Assert.assertTrue(utils.file.removeExportFiles());

		//write the dbfiles
		Assert.assertTrue(utils.file.placeDBFiles(1, 90));
	}

	/**
	 * Initalized the database with the given zipped export
	 *
	 * @throws SQLException
	 * @throws IOException
	 * @throws SQLUtilException
	 */
	public void setupExportTestData(ImportExportTestUtils utils, String zipname, int targetFolderId) throws SQLException, IOException, SQLUtilException {
		logger.info("Setup of test data...");
		utils.db.createNode(4, targetFolderId);

		// This folder lies outside ImportExportOperationsFile.path, so the removeExportFiles call
		// at the end does not clear it.
		File initialImportFolder = new File(System.getProperty("java.io.tmpdir"), "importexport/initImport/");

		initialImportFolder.mkdirs();

		//copy export to dir
		//Copy files to directory for initialisation
		utils.file.copyResourceToDirectory(
				AbstractImportExportTest.class.getResource("bundles/" + zipname),
				initialImportFolder);
		
		//unzip files and info
		utils.file.unzipFiles(initialImportFolder.getAbsolutePath());
		// Infos come from the unzipped bundlebuild.xml. They are recorded through
		// the utils that was passed in.
		Map infos = utils.file.getInfos(initialImportFolder);
		//write data in db
		utils.db.addImportInfo(infos, zipname, 1, 1, 1, false, targetFolderId);
		//import
		utils.action.doImport(1, initialImportFolder.getAbsolutePath(), 2, 1, targetFolderId, false);
		//clean directory
		Assert.assertTrue(sourceImportExportTestUtils.file.removeExportFiles());
	}

	/**
	 * Cleans up the database and removes files. Important: cleanup of the
	 * database can be skipped
	 * @param databaseSettings
	 * @param utils
	 * @throws SQLUtilException
	 */
	public void doCleanUp(Properties databaseSettings, ImportExportTestUtils utils) throws SQLUtilException {

		// check if the "single setup" should be used, in this case the database is kept
		if (databaseSettings.getProperty("singlesetup") != null && databaseSettings.getProperty("singlesetup").equalsIgnoreCase("true")) {
			// singlesetup "true" keeps the database. The disconnect and file cleanup below still
			// run.
			logger.info("We will skip cleanup of this database.");
		} else {
			//remove the database
			if(databaseSettings != null) {
				utils.db.sqlUtils.removeDatabase();
			}
		}

		//disconnect database
		utils.db.sqlUtils.disconnectDatabase();

		//clean directory up
		Assert.assertTrue(utils.file.removeExportFiles());

	}

	/**
	 * Has no JUnit annotation, so subclasses must call it themselves. Cleanup runs source first,
	 * then target, as in setUp.
	 */
	protected void tearDown() throws Exception {

		if (sourceDatabaseSettings != null) {
			doCleanUp(sourceDatabaseSettings, sourceImportExportTestUtils);
		}

		if (targetDatabaseSettings != null) {
			doCleanUp(targetDatabaseSettings, targetImportExportTestUtils);
		}

	}

	/**
	 * Exports on the source, unzips, then registers the bundle as an import on the target. The zip
	 * name and infos are read from the shared export folder, so unzipping must come first.
	 */
	private void doPrepareImport(int bundleImportId, int bundleBuildId, int targetFolderId) throws SQLException, SQLUtilException {

		/*
		 * create package on the source system
		 */
		Assert.assertTrue(sourceImportExportTestUtils.action.doExport(bundleBuildId));

		// unzipping files and info
		Assert.assertTrue(sourceImportExportTestUtils.file.unzipFiles());
		// Both bundlebuild.xml and serializedjava.bin must exist after unzipping.
		Assert.assertTrue(sourceImportExportTestUtils.file.checkFiles());
		Map infos = sourceImportExportTestUtils.file.getInfos();

		// collecting meta-infos
		String zipname = sourceImportExportTestUtils.file.getZipName();

		//Ensure there is a node in the target system!
		if (targetFolderId != -1) {
			// A targetFolderId of -1 skips node creation. Any other value creates a node in the
			// target under that folder.
			targetImportExportTestUtils.db.createNode(1, targetFolderId);
		}

		// Writing data in db
		targetImportExportTestUtils.db.addImportInfo(infos, zipname, bundleBuildId, bundleBuildId, bundleImportId, false, targetFolderId);
	}

	/**
	 * Export the content defined by the buildid and imports them to the target system
	 * @param bundleImportId
	 * @param bundleBuildId
	 * @param targetFolderId
	 * @param dryrun
	 * @throws SQLException
	 * @throws SQLUtilException
	 */
	public void doExportImport(int bundleImportId, int bundleBuildId, int targetFolderId, boolean dryrun) throws SQLException, SQLUtilException  {
		//Using user id 1
		doExportImport(bundleImportId, bundleBuildId, targetFolderId, dryrun, 1);
	}

	/**
	 * Export the content defined by the buildid and imports them to the target system
	 * @param bundleImportId
	 * @param bundleBuildId
	 * @param targetFolderId
	 * @param dryrun
	 * @param userId
	 * @throws SQLException
	 * @throws SQLUtilException
	 */
	private void doExportImport(int bundleImportId, int bundleBuildId, int targetFolderId, boolean dryrun, int userId) throws SQLException, SQLUtilException {

		//Default is abort
		int conflictBehavoir = 4;

		// Code 4 maps to "abort" in ImportExportOperations.doImport.
		doExportImport(bundleImportId, bundleBuildId, targetFolderId, dryrun, userId, conflictBehavoir);
	}

	/**
	 * Export the content defined by the buildid and imports them to the target system
	 * @param bundleImportId
	 * @param bundleBuildId
	 * @param targetFolderId
	 * @param dryrun
	 * @param userId
	 * @param conflictBehavoir
	 * @throws SQLException
	 * @throws SQLUtilException
	 */
	public void doExportImport(int bundleImportId, int bundleBuildId, int targetFolderId, boolean dryrun, int userId, int conflictBehavoir) throws SQLException, SQLUtilException {

		//preparing the import
		doPrepareImport(bundleImportId,  bundleBuildId, targetFolderId);

		// doing actual import
		if (dryrun) {
			// Dry run and real import use the same prepared import. A false result from either
			// fails the test.
			Assert.assertTrue(targetImportExportTestUtils.action.doImportDryRun(bundleImportId, conflictBehavoir, targetFolderId, userId));
		} else {
			Assert.assertTrue(targetImportExportTestUtils.action.doImport(bundleImportId, conflictBehavoir, targetFolderId, userId));
		}
	}

}
