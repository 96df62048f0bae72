package com.elbedor.contentnode.tests.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.export.AbstractImportExport;
import com.elbedor.contentnode.export.BuildInformation;
import com.elbedor.contentnode.export.BundleInformation;
import com.elbedor.contentnode.export.Export;
import com.elbedor.contentnode.export.ExportSelection;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.ImportConflictBehavior;
import com.elbedor.contentnode.export.ImportInformation;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.NodeObject.GlobalId;
import com.elbedor.contentnode.publish.CNWorkPhase;
import com.elbedor.contentnode.testutils.DBTestContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helper for tests of the bundle export and import: creates bundles, builds and imports in the database,
 * runs exports and imports and checks the recorded conflicts and actions.
 */
public class ContentNodeImportExportHelper {

	/**
	 * Global prefix of the bundles created by exports
	 */
	public final static String GLOBAL_PREFIX = "8371";

	/**
	 * Path of the bundle files
	 */
	public File outputPath = AbstractImportExport.getBundlePath();

	/**
	 * Work directory, the bundle files are unzipped into
	 */
	public File workDir = new File(System.getProperty("java.io.tmpdir"), "exporttest");

	/**
	 * Test context (may be null)
	 */
	protected DBTestContext context;

	/**
	 * Create an instance
	 */
	public ContentNodeImportExportHelper() {
	}

	/**
	 * Create an instance for the test context
	 * @param context test context
	 */
	public ContentNodeImportExportHelper(DBTestContext context) {
		this.context = context;
	}

	/**
	 * Delete and recreate the work directory
	 * @throws NodeException
	 */
	public void cleanWorkDir() throws NodeException {
		if (workDir.exists()) {
			try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(workDir.toPath())) {
				for (java.nio.file.Path path : (Iterable<java.nio.file.Path>) paths.sorted(java.util.Comparator.reverseOrder())::iterator) {
					Files.delete(path);
				}
			} catch (IOException e) {
				throw new NodeException("Error while cleaning " + workDir, e);
			}
		}
		workDir.mkdirs();
	}

	/**
	 * Export the selection into a new bundle, which is removed from the database afterwards
	 * @param name bundle name
	 * @param selection selection
	 * @return build of the export
	 * @throws NodeException
	 */
	public BuildInformation exportData(String name, ExportSelection... selection) throws NodeException {
		return exportData(name, true, selection);
	}

	/**
	 * Export the selection into a new bundle
	 * @param name bundle name
	 * @param cleanup true to remove the bundle from the database after the export
	 * @param selection selection
	 * @return build of the export
	 * @throws NodeException
	 */
	public BuildInformation exportData(String name, boolean cleanup, ExportSelection... selection) throws NodeException {
		BuildInformation build = invokeExport(addNewExport(name, "", selection));

		if (cleanup) {
			Integer bundleId = build.getBundle().getId();

			DBUtils.executeUpdate("DELETE FROM bundlecontainedobject WHERE bundle_id = ?", bundleId);
			DBUtils.executeUpdate("DELETE FROM bundlebuild WHERE bundle_id = ?", bundleId);
			DBUtils.executeUpdate("DELETE FROM bundle WHERE id = ?", bundleId);
			TransactionManager.getCurrentTransaction().commit(false);
		}
		return build;
	}

	/**
	 * Export a new build of the bundle with the selection
	 * @param bundle bundle
	 * @param selection selection
	 * @return build of the export
	 * @throws NodeException
	 */
	public BuildInformation exportUpdate(BundleInformation bundle, ExportSelection... selection) throws NodeException {
		return invokeExport(addUpdateExport(bundle, selection));
	}

	/**
	 * Export the build
	 * @param build build
	 * @return build as stored after the export
	 * @throws NodeException
	 */
	protected BuildInformation invokeExport(BuildInformation build) throws NodeException {
		Export export = new Export(build.getId(), false, "host", new CNWorkPhase(null, "export", "Exporting"));

		export.invoke();
		TransactionManager.getCurrentTransaction().commit(false);
		return new BuildInformation(build.getId());
	}

	/**
	 * Create a new bundle and build with the selection
	 * @param name bundle name
	 * @param description bundle description
	 * @param selection selection
	 * @return build
	 * @throws NodeException
	 */
	public BuildInformation addNewExport(String name, String description, ExportSelection... selection) throws NodeException {
		int globalId = DBUtils.select("SELECT generateMappedGlobalId() id", rs -> rs.next() ? rs.getInt("id") : -1);

		return addUpdateExport(createBundle(GLOBAL_PREFIX, globalId, name, description, false), selection);
	}

	/**
	 * Create a new build of the bundle with the selection
	 * @param bundle bundle
	 * @param selection selection
	 * @return build
	 * @throws NodeException
	 */
	public BuildInformation addUpdateExport(BundleInformation bundle, ExportSelection... selection) throws NodeException {
		BuildInformation build = createBuild(bundle, "");

		for (ExportSelection sel : selection) {
			sel.saveForBuild(build);
		}
		TransactionManager.getCurrentTransaction().commit(false);
		return build;
	}

	/**
	 * Import the build into a new bundle, conflicting objects are overwritten
	 * @param build exported build
	 * @return import
	 * @throws NodeException
	 */
	public ImportInformation importData(BuildInformation build) throws NodeException {
		return importData(build, false, ImportConflictBehavior.overwrite, null);
	}

	/**
	 * Import the build into a new bundle
	 * @param build exported build
	 * @param dryrun true for a test run
	 * @param conflictBehavior behaviour for conflicting objects
	 * @param folder target folder (may be null)
	 * @return import
	 * @throws NodeException
	 */
	public ImportInformation importData(BuildInformation build, boolean dryrun, ImportConflictBehavior conflictBehavior, Folder folder) throws NodeException {
		return invokeImport(addNewImport(new File(outputPath, build.getFilename())), dryrun, conflictBehavior, folder);
	}

	/**
	 * Import the build as update of the import
	 * @param oldImport earlier import of the bundle
	 * @param build exported build
	 * @return import
	 * @throws NodeException
	 */
	public ImportInformation updateImport(ImportInformation oldImport, BuildInformation build) throws NodeException {
		return updateImport(oldImport, build, false);
	}

	/**
	 * Import the build as update of the import
	 * @param oldImport earlier import of the bundle
	 * @param build exported build
	 * @param dryrun true for a test run
	 * @return import
	 * @throws NodeException
	 */
	public ImportInformation updateImport(ImportInformation oldImport, BuildInformation build, boolean dryrun) throws NodeException {
		return invokeImport(addUpdateImport(oldImport, new File(outputPath, build.getFilename())), dryrun, ImportConflictBehavior.overwrite, null);
	}

	/**
	 * Run the import
	 * @param info import
	 * @param dryrun true for a test run
	 * @param conflictBehavior behaviour for conflicting objects
	 * @param folder target folder (may be null)
	 * @return import
	 * @throws NodeException
	 */
	protected ImportInformation invokeImport(ImportInformation info, boolean dryrun, ImportConflictBehavior conflictBehavior, Folder folder) throws NodeException {
		TransactionManager.getCurrentTransaction().commit(false);
		Import theImport = new Import(info.getId(), -1, dryrun, conflictBehavior, new CNWorkPhase(null, "rootimport", "Importing"));

		if (folder != null) {
			theImport.setFolder(folder.getId());
		}
		theImport.invoke();
		TransactionManager.getCurrentTransaction().commit(false);
		return info;
	}

	/**
	 * Create a new bundle, build and import for the bundle file
	 * @param bundleFile bundle file
	 * @return import
	 * @throws NodeException
	 */
	public ImportInformation addNewImport(File bundleFile) throws NodeException {
		Map<String, String> infos = readBundleInfo(bundleFile);
		BundleInformation bundle = createBundle(infos.getOrDefault("globalprefix", ""), parseInt(infos.get("globalid")), infos.getOrDefault("name", ""),
				infos.getOrDefault("description", ""), true);

		return createImport(createBuild(bundle, bundleFile.getName()));
	}

	/**
	 * Create a new bundle, build and import for the bundle file
	 * @param bundleFile bundle file
	 * @return import
	 * @throws NodeException
	 */
	public ImportInformation addNewImport(URL bundleFile) throws NodeException {
		return addNewImport(toFile(bundleFile));
	}

	/**
	 * Create a new build of the bundle of the import and an import of it for the bundle file
	 * @param oldImport earlier import of the bundle
	 * @param bundleFile bundle file
	 * @return import
	 * @throws NodeException
	 */
	public ImportInformation addUpdateImport(ImportInformation oldImport, File bundleFile) throws NodeException {
		Map<String, String> infos = readBundleInfo(bundleFile);
		BundleInformation bundle = new BuildInformation(oldImport.getBundleBuildId()).getBundle();

		assertEquals("Check the bundle globalprefix", bundle.getGlobalPrefix(), infos.getOrDefault("globalprefix", ""));
		assertEquals("Check the bundle globalid", bundle.getGlobalId(), (Integer) parseInt(infos.get("globalid")));
		return createImport(createBuild(bundle, bundleFile.getName()));
	}

	/**
	 * Create a new build of the bundle of the import and an import of it for the bundle file
	 * @param oldImport earlier import of the bundle
	 * @param bundleFile bundle file
	 * @return import
	 * @throws NodeException
	 */
	public ImportInformation addUpdateImport(ImportInformation oldImport, URL bundleFile) throws NodeException {
		return addUpdateImport(oldImport, toFile(bundleFile));
	}

	/**
	 * Create a bundle, created by the user of the current transaction
	 * @param globalPrefix global prefix
	 * @param globalId global id
	 * @param name name
	 * @param description description
	 * @param isImport true for imported bundles
	 * @return bundle
	 * @throws NodeException
	 */
	public BundleInformation createBundle(String globalPrefix, int globalId, String name, String description, boolean isImport) throws NodeException {
		List<Integer> ids = DBUtils.executeInsert("INSERT INTO bundle (globalprefix, globalid, name, description, password, isimported, creator) VALUES (?, ?, ?, ?, ?, ?, ?)",
				new Object[] { globalPrefix, globalId, name, description, "", isImport ? 1 : 0, TransactionManager.getCurrentTransaction().getUserId() });

		if (ids.size() != 1) {
			throw new NodeException("Error while creating bundle, " + ids.size() + " keys were returned, while 1 was expected");
		}
		return new BundleInformation(ids.get(0));
	}

	/**
	 * Create a build of the bundle
	 * @param bundle bundle
	 * @param filename file name of the build
	 * @return build
	 * @throws NodeException
	 */
	public BuildInformation createBuild(BundleInformation bundle, String filename) throws NodeException {
		List<Integer> ids = DBUtils.executeInsert("INSERT INTO bundlebuild (bundle_id, changelog, date, filename, statuscode) VALUES (?, ?, ?, ?, ?)",
				new Object[] { bundle.getId(), "", TransactionManager.getCurrentTransaction().getUnixTimestamp(), filename, 0 });

		if (ids.size() != 1) {
			throw new NodeException("Error while creating bundlebuild, " + ids.size() + " keys were returned, while 1 was expected");
		}
		return new BuildInformation(ids.get(0));
	}

	/**
	 * Create an import of the build
	 * @param build build
	 * @return import
	 * @throws NodeException
	 */
	public ImportInformation createImport(BuildInformation build) throws NodeException {
		List<Integer> ids = DBUtils.executeInsert("INSERT INTO bundleimport (user_id, date, bundlebuild_id, group_id) VALUES (?, ?, ?, ?)",
				new Object[] { TransactionManager.getCurrentTransaction().getUserId(), TransactionManager.getCurrentTransaction().getUnixTimestamp(), build.getId(), 0 });

		if (ids.size() != 1) {
			throw new NodeException("Error while creating import, " + ids.size() + " keys were returned, while 1 was expected");
		}
		return new ImportInformation(ids.get(0));
	}

	/**
	 * Assert that exactly the expected conflicts were recorded for the import
	 * @param importId import id
	 * @param conflicts expected conflicts
	 * @throws NodeException
	 */
	public void assertExpectedConflicts(Integer importId, Conflict... conflicts) throws NodeException {
		assertExpectedConflicts(importId, null, conflicts);
	}

	/**
	 * Assert that exactly the expected conflicts with the reason were recorded for the import
	 * @param importId import id
	 * @param reason reason of the checked conflicts (null for all)
	 * @param conflicts expected conflicts
	 * @throws NodeException
	 */
	public void assertExpectedConflicts(Integer importId, String reason, Conflict... conflicts) throws NodeException {
		assertExpected("conflicts", Arrays.asList(conflicts),
				DBUtils.select("SELECT bic.reason, bio.globalprefix, bio.globalid FROM bundleimportconflict bic LEFT JOIN bundleimportobject bio ON bic.bundleimportobject_id = bio.id WHERE bio.bundleimport_id = ? AND (? IS NULL OR bic.reason = ?)",
						st -> {
							st.setInt(1, importId);
							st.setString(2, reason);
							st.setString(3, reason);
						}, rs -> {
							List<Object> found = new ArrayList<>();

							while (rs.next()) {
								found.add(new Conflict(rs.getString("reason"), new GlobalId(rs.getString("globalprefix") + "." + rs.getInt("globalid"))));
							}
							return found;
						}));
	}

	/**
	 * Assert that exactly the expected actions were recorded for the import
	 * @param importId import id
	 * @param actions expected actions
	 * @throws NodeException
	 */
	public void assertExpectedActions(Integer importId, ImportAction... actions) throws NodeException {
		assertExpected("actions", Arrays.asList(actions),
				DBUtils.select("SELECT action, obj_type, globalprefix, globalid FROM bundleimportobject WHERE bundleimport_id = ?", st -> st.setInt(1, importId), rs -> {
					List<Object> found = new ArrayList<>();

					while (rs.next()) {
						found.add(new ImportAction(rs.getString("action"), rs.getInt("obj_type"), new GlobalId(rs.getString("globalprefix") + "." + rs.getInt("globalid"))));
					}
					return found;
				}));
	}

	/**
	 * Assert that the found entries are exactly the expected ones (compared by their string form, each expected entry matches one found entry)
	 * @param what name of the entries
	 * @param expected expected entries
	 * @param found found entries
	 */
	protected void assertExpected(String what, List<?> expected, List<Object> found) {
		List<String> missing = new ArrayList<>();
		List<String> unexpected = new ArrayList<>();

		for (Object o : found) {
			unexpected.add(o.toString());
		}
		for (Object o : expected) {
			if (!unexpected.remove(o.toString())) {
				missing.add(o.toString());
			}
		}
		if (!missing.isEmpty()) {
			fail("Failed to find expected " + what + " for " + missing);
		}
		if (!unexpected.isEmpty()) {
			fail("Found unexpected " + what + " for " + unexpected);
		}
	}

	/**
	 * Read the bundle information (globalprefix, globalid, name, description) from the file bundlebuild.xml of the bundle file,
	 * which is unzipped into the work directory. A bundle file outside of the output path is copied there, so that the import finds it.
	 * @param bundleFile bundle file
	 * @return bundle information
	 * @throws NodeException
	 */
	protected Map<String, String> readBundleInfo(File bundleFile) throws NodeException {
		cleanWorkDir();
		Import.unzipFiles(bundleFile.getParentFile(), bundleFile.getName(), workDir.getAbsolutePath(), null);
		outputPath.mkdirs();
		File inOutputPath = new File(outputPath, bundleFile.getName());
		Document document;

		try {
			if (!inOutputPath.getCanonicalFile().equals(bundleFile.getCanonicalFile())) {
				Files.copy(bundleFile.toPath(), inOutputPath.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			try (InputStream in = Files.newInputStream(new File(workDir, "bundlebuild.xml").toPath())) {
				document = factory.newDocumentBuilder().parse(in);
			}
		} catch (Exception e) {
			throw new NodeException("Error while reading the bundle information of " + bundleFile, e);
		}
		Map<String, String> infos = new HashMap<>();
		NodeList bundleInfos = document.getElementsByTagName("bundleinfo");

		if (bundleInfos.getLength() > 0) {
			NodeList children = bundleInfos.item(0).getChildNodes();

			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);

				if (child.getNodeType() == Node.ELEMENT_NODE) {
					infos.put(child.getNodeName(), child.getTextContent().trim());
				}
			}
		}
		return infos;
	}

	/**
	 * Parse an int
	 * @param value value
	 * @return int value or -1
	 */
	protected static int parseInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Get the file of the URL
	 * @param url URL
	 * @return file
	 * @throws NodeException if the URL is null or no file URL
	 */
	protected static File toFile(URL url) throws NodeException {
		if (url == null) {
			throw new NodeException("Bundle file not found");
		}
		try {
			return Paths.get(url.toURI()).toFile();
		} catch (URISyntaxException | IllegalArgumentException e) {
			throw new NodeException("Bundle file " + url + " is no file", e);
		}
	}

	/**
	 * Expected conflict: reason and global id of the conflicting object (compared by their string form)
	 */
	public static class Conflict {

		/**
		 * Reason
		 */
		public String reason;

		/**
		 * Global id
		 */
		public GlobalId globalId;

		/**
		 * Create an empty instance (for subclasses, that set the fields)
		 */
		protected Conflict() {
		}

		/**
		 * Create an instance
		 * @param reason reason
		 * @param globalId global id
		 */
		public Conflict(String reason, GlobalId globalId) {
			this.reason = reason;
			this.globalId = globalId;
		}

		@Override
		public int hashCode() {
			return toString().hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			return obj != null && toString().equals(obj.toString());
		}

		@Override
		public String toString() {
			return reason + "/" + globalId;
		}
	}

	/**
	 * Expected import action: action, type and global id of the imported object (compared by their string form)
	 */
	public static class ImportAction {

		/**
		 * Action
		 */
		public String action;

		/**
		 * Type
		 */
		public int ttype;

		/**
		 * Global id
		 */
		public GlobalId globalId;

		/**
		 * Create an empty instance (for subclasses, that set the fields)
		 */
		protected ImportAction() {
		}

		/**
		 * Create an instance
		 * @param action action
		 * @param ttype type
		 * @param globalId global id
		 */
		public ImportAction(String action, int ttype, GlobalId globalId) {
			this.action = action;
			this.ttype = ttype;
			this.globalId = globalId;
		}

		@Override
		public int hashCode() {
			return toString().hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			return obj != null && toString().equals(obj.toString());
		}

		@Override
		public String toString() {
			return action + "/" + ttype + "/" + globalId;
		}
	}
}
