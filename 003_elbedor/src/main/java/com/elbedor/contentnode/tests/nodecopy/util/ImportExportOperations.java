/*
 * Runs the structure copy tool against the test database, either exporting to a file path or
 * importing a bundle from one, for node copy tests. The overloads fill in defaults
 * (utils.file.path as the path, user id 1, not a dry run) and pass them to two worker methods.
 * Each worker builds a Properties set and creates a StructureCopy with an ImportController or
 * ExportController. It then runs the copy steps in a fixed order, logs the ids of copied
 * root-table records at debug level, and returns true, or false if any Exception is thrown.
 */
package com.elbedor.contentnode.tests.nodecopy.util;

import com.elbedor.lib.cmd.dbcopy.DBObject;
import com.elbedor.lib.cmd.dbcopy.StructureCopy;
import com.elbedor.lib.cmd.dbcopy.Table;
import com.elbedor.contentnode.nodecopy.ExportController;
import com.elbedor.contentnode.nodecopy.ImportController;
import com.elbedor.contentnode.tests.utils.ContentNodeTestUtils;
import com.elbedor.lib.log.NodeLogger;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import junit.framework.Assert;

import org.apache.log4j.Logger;

public class ImportExportOperations {

	/**
	 * Shared helper that supplies the default file path and the test database connection details
	 * used by every copy run.
	 */
	public ImportExportTestUtils utils;
	public Logger logger;

	public ImportExportOperations(ImportExportTestUtils utils) {
		super();
		this.logger = NodeLogger.getLogger(getClass());
		this.utils = utils;
	}

	/**
	 * Real import from utils.file.path as the given user; targetFolder and userId swap positions
	 * when passed to the worker overload.
	 */
	public boolean doImport(int bundleimportid, int conflictBehavior, int targetFolder, int userId) {

		return doImport(bundleimportid, utils.file.path, conflictBehavior, userId, targetFolder, false);
	}

	/**
	 * this import is done as the default user
	 * @param bundleimportid
	 * @param conlictBehavior
	 * @param targetFolder
	 * @return
	 */
	public boolean doImport(int bundleimportid, int conlictBehavior, int targetFolder) {
		// Default user id used by the overloads that take no user.
		int userId = 1;
		return doImport(bundleimportid, utils.file.path, conlictBehavior, userId, targetFolder, false);
	}

	public boolean doImportDryRun(int bundleimportid, int conlictBehavior, int targetFolder) {
		int userId = 1;
		return doImportDryRun(bundleimportid, utils.file.path, conlictBehavior, userId, targetFolder);
	}

	/**
	 * Dry run as a chosen user; conswitch2 is passed on unchanged as the conflict behavior code.
	 */
	public boolean doImportDryRun(int bundleimportid, int conswitch2, int targetFolder, int userId) {
		return doImportDryRun(bundleimportid, utils.file.path, conswitch2, userId, targetFolder);
	}

	public boolean doImportDryRun(int bundleimportid, String outputPath, int conlictBehavior, int userId, int targetFolder) {

		// Passing dryrun as true makes the worker add the "dryrun" property.
		return doImport(bundleimportid, outputPath, conlictBehavior, userId, targetFolder, true);
	}

	/**
	 * @param bundleimportid
	 *            object id of the bundleimport table
	 * @param conlictBehavior
	 *            what the copysystem should do in case of conflicts
	 * @param targetFolder
	 *            id of the folder where nodes, that were exported as orphaned, should be imported to
	 * @param dryrun
	 *            true if this should be a test run else false
	 * @return true if successfully false otherwise
	 */
	public boolean doImport(int bundleimportid, String outputPath, int conlictBehavior, int userId, int targetFolder, boolean dryrun) {
		logger.info("\ndoImport()");
		try {
			Properties props = new Properties();
			// Import runs set "export" to "yes" as well, just as export runs do.
			props.put("export", "yes");
			if (dryrun) {
				logger.info("Just doing a dryrun.");
				props.put("dryrun", "yes");
			}
			props.put("import", "" + bundleimportid);
			props.put("outpath", outputPath);

			// A targetFolder of -1 means no folder, so the "folder" property is left out.
			if (targetFolder != -1) {
				props.put("folder", "" + targetFolder);
			}
			// The timestamp is fixed at 0, and outpath and filepath both get the same path.
			props.put("timestamp", "0");
			props.put("filepath", outputPath);
			props.put("userid", "" + userId);

			// Maps the numeric code to the property value, for example 3 gives "copy".
			if (conlictBehavior == 1) {
				props.put("conflictBehavior", "ignore");
			} else if (conlictBehavior == 2) {
				props.put("conflictBehavior", "overwrite");
			} else if (conlictBehavior == 3) {
				props.put("conflictBehavior", "copy");
			} else if (conlictBehavior == 4) {
				props.put("conflictBehavior", "abort");
			} else {
				// Assert.fail throws AssertionFailedError, which is an Error and so escapes the
				// Exception handler below. An unknown code therefore fails the calling test
				// instead of returning false.
				Assert.fail("The given conflict behavior is unkown.");
				// put default here
				props.put("conflictBehavior", "ignore");
			}

			ImportController copyController = new ImportController();
			StructureCopy copy = new StructureCopy(ContentNodeTestUtils.getCopyConfiguration().getAbsolutePath(), copyController, "jdbc:mysql://" + utils.db.sqlUtils.getTestDatabase().getHost() + ":"
					+ utils.db.sqlUtils.getTestDatabase().getPort() + "/" + utils.db.sqlUtils.getTestDatabase().getDBName(), utils.db.sqlUtils.getTestDatabase().getDriverName(),
					utils.db.sqlUtils.getTestDatabase().getUsername(), utils.db.sqlUtils.getTestDatabase().getPassword(), props);

			logger.info("Importing");

			long start = System.currentTimeMillis();

			// The steps must run in this order: start, collect the object structure, copy it, then
			// finish.
			copy.startCopy();
			Map objectStructure = copy.getObjectStructure(true);
			logger.debug(copy.getObjectStats(objectStructure).toString());
			copy.copyStructure(objectStructure, true);
			copy.finishCopy();
			long duration = System.currentTimeMillis() - start;
			// Rate is records * 1000 / duration in ms. For example, 500 records in 250 ms gives
			// 2000 records/s.
			logger.debug("Copied " + objectStructure.size() + " records in " + duration + " ms (" + (objectStructure.size() * 1000 / duration) + " records/s)");

			// debug ids of the copied root table records

			Table rootTable = copy.getTables().getTable(copy.getTables().getRoottable());

			// Only records whose source table is the configured root table are logged.
			Iterator iter = objectStructure.values().iterator();
			while (iter.hasNext()) {
				DBObject element = (DBObject) iter.next();

				if (element.getSourceTable().equals(rootTable)) {
					logger.debug(element.getId());
				}
			}

			// Success means only that no exception was thrown; the copied records are not checked
			// here.
			return true;
		} catch (Exception e) {
			logger.error("doImport()", e);
			return false;
		}
	}

	public boolean doExport(int build) {

		// Exports to utils.file.path.
		return doExport(build, utils.file.path);
	}

	public boolean doExport(int build, String outputPath) {
		logger.info("\ndoExport()");
		try {
			Properties props = new Properties();
			// The build number is stored as a string property, as all values in this set are.
			props.put("build", String.valueOf(build));
			props.put("export", "yes");
			props.put("outpath", outputPath);
			props.put("filepath", outputPath);
			props.setProperty("dbFileContentInDB", "false");
			logger.debug("Exporting to " + outputPath);
			ExportController copyController = new ExportController();
			String jdbcUrl = "jdbc:mysql://" + utils.db.sqlUtils.getTestDatabase().getHost() + ":" + utils.db.sqlUtils.getTestDatabase().getPort() + "/"
					+ utils.db.sqlUtils.getTestDatabase().getDBName();
			// The password is masked as "***" in the log, while the username is shown.
			logger.debug("Starting structurecopy using: " + jdbcUrl + " with account: '" + utils.db.sqlUtils.getTestDatabase().getUsername() + "':'" + "***"
					+ "'");
			StructureCopy copy = new StructureCopy(ContentNodeTestUtils.getCopyConfiguration().getAbsolutePath(), copyController, jdbcUrl, utils.db.sqlUtils.getTestDatabase().getDriverName(),
					utils.db.sqlUtils.getTestDatabase().getUsername(), utils.db.sqlUtils.getTestDatabase().getPassword(), props);
			logger.info("Exporting");

			long start = System.currentTimeMillis();

			copy.startCopy();
			Map objectStructure = copy.getObjectStructure(true);
			logger.debug(copy.getObjectStats(objectStructure).toString());
			copy.copyStructure(objectStructure, true);
			copy.finishCopy();
			long duration = System.currentTimeMillis() - start;
			// Same rate calculation as in the import, for example 100 records in 50 ms gives 2000
			// records/s.
			logger.debug("Copied " + objectStructure.size() + " records in " + duration + " ms (" + (objectStructure.size() * 1000 / duration) + " records/s)");

			// debug ids of the copied root table records

			Table rootTable = copy.getTables().getTable(copy.getTables().getRoottable());

			Iterator iter = objectStructure.values().iterator();
			while (iter.hasNext()) {
				DBObject element = (DBObject) iter.next();

				if (element.getSourceTable().equals(rootTable)) {
					logger.debug(element.getId());
				}
			}

			return true;
		} catch (Exception e) {

			// The exception is logged with an empty message, and control falls through to return
			// false.
			logger.error("", e);
		}
		return false;
	}

}
