package com.elbedor.contentnode.tests.export;

import static junit.framework.Assert.fail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.ContentNodeHelper;
import com.elbedor.contentnode.export.BuildInformation;
import com.elbedor.contentnode.export.BundleInformation;
import com.elbedor.contentnode.export.Export;
import com.elbedor.contentnode.export.ImportInformation;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.publish.CNWorkPhase;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.contentnode.tests.nodecopy.util.ImportExportTestUtils;
import com.elbedor.contentnode.tests.rendering.ContentNodeTestContext;
import com.elbedor.contentnode.tests.utils.ContentNodeImportExportHelper;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.NodeObject.GlobalId;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.lib.db.SQLExecutor;
import com.elbedor.lib.etc.NodePreferences;
import com.elbedor.lib.util.FileUtil;
import com.elbedor.testutils.GenericTestUtils;
import com.elbedor.testutils.database.SQLUtils;
import com.elbedor.testutils.database.SQLUtilsFactory;
import com.elbedor.testutils.fs.FileUtils;
import com.elbedor.testutils.sandbox.Sandbox;
import com.elbedor.sandboxmanager.api.model.SandboxException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import junit.framework.Assert;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Base class for import and export tests on a sandbox database. One sandbox is locked per test
 * class, and its snapshot is restored before each test.
 */
public abstract class AbstractImportExportSandboxTest {

	public static final String GLOBAL_PREFIX = "8371";

	public static final int ADMIN_GROUP_ID = 9;

	public static final int READ_GROUP_ID = 12;

	public static final int NOPERM_GROUP_ID = 10;

	public static final int TARGET_FOLDER_ID = 55;

	public static final int IMPORT_NODE_ID = 13;

	public static final GlobalId CONSTRUCT_CATEGORY = new GlobalId(GLOBAL_PREFIX + ".73245");

	public static final GlobalId CONSTRUCT = new GlobalId(GLOBAL_PREFIX + ".73254");

	public static final GlobalId EXISTING_CONSTRUCT = new GlobalId(GLOBAL_PREFIX + ".71123");

	public static final GlobalId ASSIGNED_CONSTRUCT = new GlobalId(GLOBAL_PREFIX + ".69625");

	public static final GlobalId CONTENT_LANGUAGE = new GlobalId(GLOBAL_PREFIX + ".73265");

	public static final GlobalId EXISTING_CONTENT_LANGUAGE = new GlobalId("A547" + ".14626");

	public static final GlobalId FILE = new GlobalId(GLOBAL_PREFIX + ".73467");

	public static final GlobalId IMAGE = new GlobalId(GLOBAL_PREFIX + ".73466");

	public static final GlobalId DATASOURCE = new GlobalId(GLOBAL_PREFIX + ".73256");

	public static final GlobalId FOLDER = new GlobalId(GLOBAL_PREFIX + ".73449");

	public static final GlobalId OBJTAG_DEF_1 = new GlobalId(GLOBAL_PREFIX + ".73349");

	public static final GlobalId OBJTAG_DEF_2 = new GlobalId(GLOBAL_PREFIX + ".73374");

	public static final GlobalId OBJTAG_DEF_3 = new GlobalId(GLOBAL_PREFIX + ".73424");

	public static final GlobalId OBJTAG_DEF_4 = new GlobalId(GLOBAL_PREFIX + ".73399");

	public static final GlobalId OBJTAG_DEF_5 = new GlobalId(GLOBAL_PREFIX + ".73324");

	public static final GlobalId EXISTING_OBJTAG_DEF_1 = new GlobalId(GLOBAL_PREFIX + ".71130");

	public static final GlobalId EXISTING_OBJTAG_DEF_2 = new GlobalId(GLOBAL_PREFIX + ".71151");

	public static final GlobalId PAGE_1 = new GlobalId(GLOBAL_PREFIX + ".73459");

	public static final GlobalId PAGE_2 = new GlobalId(GLOBAL_PREFIX + ".73462");

	public static final GlobalId TEMPLATE = new GlobalId(GLOBAL_PREFIX + ".73452");

	/**
	 * Sandbox object
	 */
	protected static Sandbox sandbox;

	/**
	 * Context properties
	 */
	public static Properties contextProperties;

	/**
	 * Sandbox database properties
	 */
	public static Properties sandboxProperties;

	/**
	 * Settings for import export tests
	 */
	public static Properties generalSettings;

	/**
	 * Utils for import export
	 */
	public static ImportExportTestUtils importExportTestUtils;

	static {
		try {

			// Init the config path
			GenericTestUtils.initConfigPathForCache();
			GenericTestUtils.initLog4j();

			contextProperties = new Properties();
			// The overrides are loaded once per JVM. setUpOnce then adds the database url, login
			// and config key to them.
			try (InputStream in = AbstractImportExportSandboxTest.class.getResourceAsStream("config_overwrites.properties")) {
				contextProperties.load(in);
			}
		} catch (IOException e) {
			Assert.fail("Error while loading db settings - properties:" + e.getCause());
		}
	}

	public File outputPath;

	public ContentNodeImportExportHelper importExportHelper = new ContentNodeImportExportHelper();

	public DBTestContext testContext = new DBTestContext(false) {
		@Override
		public ContentNodeTestContext getContext() {
			return context;
		}
	};

	public SQLUtils dbUtils;

	public ContentNodeTestContext context;

	@BeforeClass
	public static void setUpOnce() throws Exception {

		// lock sandbox
		try {
			sandbox = new Sandbox();
		} catch (SandboxException e) {
			Assert.fail(e.getMessage());
		}

		// initialize sandbox variables.
		sandboxProperties = sandbox.setup("qa-ref-small");

		// once we copied we snapshot our sandbox.
		sandbox.createGCNSnapshot();

		// "?characterEncoding=UTF8" is appended as the start of a query string. This assumes the
		// sandbox url has no query part yet.
		contextProperties.setProperty("contentnode.db.settings.url", sandboxProperties.getProperty("url") + "?characterEncoding=UTF8");
		contextProperties.setProperty("contentnode.db.settings.login", sandboxProperties.getProperty("username"));
		contextProperties.setProperty("gcnConfigKey", "http://" + sandbox.getHostname() + "/.Node/?do=24");

		// load test specific settings
		generalSettings = new Properties();
		try (InputStream in = AbstractImportExportSandboxTest.class.getResourceAsStream("generalSettings.properties")) {
			generalSettings.load(in);
		}

		importExportTestUtils = new ImportExportTestUtils(sandboxProperties, generalSettings);
		importExportTestUtils.db.sqlUtils.connectDatabase();
	}

	@AfterClass
	public static void tearDownOnce() throws SandboxException {

		// This is reached when setUpOnce could not lock a sandbox. It throws so that the lock
		// failure is visible at teardown too.
		if (sandbox == null) {
			throw new SandboxException("Could not free sandbox. This may be happening when the sandbox could not reserved during the setuponce.");
		}

		// release sandbox lock
		sandbox.free();
	}

	@Before
	public void setUp() throws Exception {
		workDir.mkdirs();
		// The work dir is emptied before every test, so no unzipped files remain from a previous
		// test.
		FileUtil.cleanDirectory(workDir);

		// checkout a fresh instance of our sandbox.
		sandbox.restoreGCNSnapshot();
		dbUtils = SQLUtilsFactory.getSQLUtils(sandboxProperties);
		dbUtils.connectDatabase();

		// create our test context based on our sandbox parameters.
		context = new ContentNodeTestContext(true, contextProperties);
		context.getTransaction().getRenderType().setHandleDependencies(false);
		ContentNodeHelper.setLanguageId(1);

		// Create the dbfiles directory and create the binary files of DBFiles
		NodePreferences prefs = context.getTransaction().getNodeConfig().getDefaultPreferences();
		// Each contentfile row gets a file named "<id>.bin" in content/dbfiles, filled with 0x01
		// bytes up to its recorded size. For example, id 5 with filesize 3 gives 5.bin with three
		// 0x01 bytes. A filesize of 0 gives an empty file. A negative filesize makes the array
		// allocation throw.
		File dbFilesDir = new File(prefs.getProperty("filepath") + File.separator + "content" + File.separator + "dbfiles" + File.separator);
		dbFilesDir.mkdirs();
		ResultSet contentFiles = dbUtils.executeQuery("SELECT id, filesize FROM contentfile");
		while (contentFiles.next()) {
			File file = new File(dbFilesDir, contentFiles.getInt("id") + ".bin");
			int filesize = contentFiles.getInt("filesize");
			byte[] data = new byte[filesize];
			for (int i = 0; i < data.length; i++) {
				data[i] = 0x01;
			}
			FileOutputStream fileStream = new FileOutputStream(file);
			fileStream.write(data);
			fileStream.close();
		}

		// get output path
		Properties props = NodeConfigRuntimeConfiguration.getDefault().getConfigurationProperties();
		String nodepath = props.getProperty("contentnode.nodepath");

		// Bundle files are expected under system/bundles of the configured node path.
		outputPath = new File(nodepath, "system/bundles");
	}

	@After
	public void tearDown() throws Exception {

		if (context != null) {
			context.clearNodeObjectCache();
		}

		if (dbUtils != null) {
			dbUtils.disconnectDatabase();
		}
	}

	/**
	 * This one directory is shared by setUp and all import helpers. Each helper deletes and
	 * recreates it.
	 */
	protected File workDir = new File(System.getProperty("java.io.tmpdir"), "exporttest");

	/**
	 * Create a new bundle and a new bundlebuild entry (in the database) based
	 * on the given test file.
	 *
	 * @param testFile The testfile which will be used as a base for the new
	 *        import
	 * @return ImportInformation of the newly created entries
	 */
	protected ImportInformation addNewImport(File testFile) throws Exception {

		// The work dir is deleted and recreated, so unzipFiles and getZipName only see the one
		// bundle file copied next.
		if (workDir.exists()) {
			FileUtils.deleteFile(workDir);
		}
		workDir.mkdirs();
		FileUtils.copy(testFile, new File(workDir, testFile.getName()));

		assertTrue(importExportTestUtils.file.unzipFiles(workDir.getAbsolutePath()));
		Map<?, ?> infos = importExportTestUtils.file.getInfos(workDir);
		String zipname = importExportTestUtils.file.getZipName(workDir.getAbsolutePath());

		// Missing info entries default to an empty string, or to -1 for globalid. The bundle is
		// flagged as imported.
		BundleInformation bundle = createBundle(
				ObjectTransformer.getString(infos.get("globalprefix"), ""),
				ObjectTransformer.getInt(infos.get("globalid"), -1),
				ObjectTransformer.getString(infos.get("name"), ""),
				ObjectTransformer.getString(infos.get("description"), ""), true);

		BuildInformation build = createBuild(bundle, zipname);

		return createImport(build);
	}

	/**
	 * Create a new bundle and a new bundlebuild entry (in the database) based
	 * on the given test file.
	 *
	 * @param testFile The testfile which will be used as a base for the new
	 *        import
	 * @return ImportInformation of the newly created entries
	 */
	protected ImportInformation addNewImport(String testFile) throws Exception {

		// The work dir is deleted and recreated, so unzipFiles and getZipName only see the one
		// bundle file copied next.
		if (workDir.exists()) {
			FileUtils.deleteFile(workDir);
		}
		workDir.mkdirs();
		importExportTestUtils.file.copyResourceToDirectory(getClass().getResource(testFile), workDir);

		assertTrue(importExportTestUtils.file.unzipFiles(workDir.getAbsolutePath()));
		Map<?, ?> infos = importExportTestUtils.file.getInfos(workDir);
		String zipname = importExportTestUtils.file.getZipName(workDir.getAbsolutePath());

		BundleInformation bundle = createBundle(
				ObjectTransformer.getString(infos.get("globalprefix"), ""),
				ObjectTransformer.getInt(infos.get("globalid"), -1),
				ObjectTransformer.getString(infos.get("name"), ""),
				ObjectTransformer.getString(infos.get("description"), ""), true);

		BuildInformation build = createBuild(bundle, zipname);

		return createImport(build);
	}

	/**
	 * Create a new import based on oldImport and the given testFile.
	 *
	 * @param oldImport
	 * @param testFile
	 * @return ImportInformation of the newly created entries
	 */
	protected ImportInformation addUpdateImport(ImportInformation oldImport, File testFile) throws Exception {

		// The work dir is deleted and recreated, so unzipFiles and getZipName only see the one
		// bundle file copied next.
		if (workDir.exists()) {
			FileUtils.deleteFile(workDir);
		}
		workDir.mkdirs();
		FileUtils.copy(testFile, new File(workDir, testFile.getName()));

		assertTrue(importExportTestUtils.file.unzipFiles(workDir.getAbsolutePath()));
		Map<?, ?> infos = importExportTestUtils.file.getInfos(workDir);
		String zipname = importExportTestUtils.file.getZipName(workDir.getAbsolutePath());

		BuildInformation oldBuild = new BuildInformation(oldImport.getBundleBuildId());
		// An update must carry the same global prefix and id as the old import's bundle. The new
		// build is then attached to that existing bundle rather than to a new one.
		assertEquals("Check the bundle globalprefix", oldBuild.getBundle().getGlobalPrefix(), ObjectTransformer.getString(infos.get("globalprefix"), ""));
		assertEquals("Check the bundle globalid", oldBuild.getBundle().getGlobalId(), ObjectTransformer.getInteger(infos.get("globalid"), -1));

		BuildInformation build = createBuild(oldBuild.getBundle(), zipname);

		return createImport(build);
	}

	/**
	 * Create a new import based on oldImport and the given testFile.
	 *
	 * @param oldImport
	 * @param testFile
	 * @return ImportInformation of the newly created entries
	 */
	protected ImportInformation addUpdateImport(ImportInformation oldImport, String testFile) throws Exception {

		// The work dir is deleted and recreated, so unzipFiles and getZipName only see the one
		// bundle file copied next.
		if (workDir.exists()) {
			FileUtils.deleteFile(workDir);
		}
		workDir.mkdirs();
		importExportTestUtils.file.copyResourceToDirectory(getClass().getResource(testFile), workDir);

		assertTrue(importExportTestUtils.file.unzipFiles(workDir.getAbsolutePath()));
		Map<?, ?> infos = importExportTestUtils.file.getInfos(workDir);
		String zipname = importExportTestUtils.file.getZipName(workDir.getAbsolutePath());

		BuildInformation oldBuild = new BuildInformation(oldImport.getBundleBuildId());
		// An update must carry the same global prefix and id as the old import's bundle. The new
		// build is then attached to that existing bundle rather than to a new one.
		assertEquals("Check the bundle globalprefix", oldBuild.getBundle().getGlobalPrefix(), ObjectTransformer.getString(infos.get("globalprefix"), ""));
		assertEquals("Check the bundle globalid", oldBuild.getBundle().getGlobalId(), ObjectTransformer.getInteger(infos.get("globalid"), -1));

		BuildInformation build = createBuild(oldBuild.getBundle(), zipname);

		return createImport(build);
	}

	protected BuildInformation addNewExport(String name, String description, ExportSelection... selection) throws Exception {

		final List<Integer> id = new Vector<Integer>();
		// The id is collected in a final list because the anonymous SQLExecutor cannot assign to a
		// local variable. If the query returns no row, id.get(0) below throws.
		DBUtils.executeUpdateStatement("SELECT generateMappedGlobalId() as id", new SQLExecutor() {

			public void handleResultSet(ResultSet rs) throws SQLException, NodeException {
				if (rs.next()) {
					id.add(rs.getInt("id"));
				}
			}
		});

		// This literal equals GLOBAL_PREFIX, so exported bundles get the same global prefix as the
		// constants above.
		BundleInformation bundle = createBundle("8371", id.get(0), name, description, true);

		BuildInformation build = createBuild(bundle, "");

		for (ExportSelection sel : selection) {
			sel.saveForBuild(build);
		}

		// The bundle, build and selection rows are committed here, so the export started
		// afterwards works on persisted data.
		TransactionManager.getCurrentTransaction().commit(false);

		return build;
	}

	/**
	 * Add a new bundlebuild with the given selection based on the given bundle
	 *
	 * @param bundle
	 * @param selection
	 * @return BuildInformation of the newly created entries
	 */
	protected BuildInformation addUpdateExport(BundleInformation bundle, ExportSelection... selection) throws Exception {

		BuildInformation build = createBuild(bundle, "");

		for (ExportSelection sel : selection) {
			sel.saveForBuild(build);
		}

		TransactionManager.getCurrentTransaction().commit(false);

		return build;
	}

	/**
	 * @param globalPrefix
	 * @param globalId
	 * @param name
	 * @param description
	 * @param isImport
	 * @return {@link BundleInformation} for database fields
	 * @throws Exception
	 */
	protected BundleInformation createBundle(String globalPrefix, int globalId, String name, String description, boolean isImport) throws Exception {

		List<Integer> bundleIds = DBUtils.executeInsert(
				"INSERT INTO bundle (globalprefix, globalid, name, description, password, isimported) VALUES (?, ?, ?, ?, ?, ?)",
				new Object[] { globalPrefix, globalId, name, description, "", isImport ? 1 : 0 });

		// Exactly one generated key is required. Any other count throws instead of returning a
		// bundle.
		if (bundleIds.size() != 1) {
			throw new Exception("Error while creating bundle, " + bundleIds.size() + " keys were returned, while 1 was expected");
		}

		return new BundleInformation(bundleIds.get(0));
	}

	/**
	 * Add a new bundleBuild for given {@link BundleInformation}
	 *
	 * @param bundle {@link BundleInformation}
	 * @return {@link BuildInformation} for the fields in database
	 * @throws Exception
	 */
	protected BuildInformation createBuild(BundleInformation bundle, String filename) throws Exception {

		List<Integer> bundleBuildIds = DBUtils.executeInsert(
				"INSERT INTO bundlebuild (bundle_id, changelog, date, filename, statuscode) VALUES (?, ?, ?, ?, ?)",
				new Object[] { bundle.getId(), "", 0, filename, 0 });
		// Exactly one generated key is required. Any other count throws.
		if (bundleBuildIds.size() != 1) {
			throw new Exception("Error while creating bundlebuild, " + bundleBuildIds.size() + " keys were returned, while 1 was expected");
		}

		return new BuildInformation(bundleBuildIds.get(0));
	}

	/**
	 * @param build
	 * @throws Exception
	 */
	protected ImportInformation createImport(BuildInformation build) throws Exception {
		// User, date and group are all written as 0.
		List<Integer> importIds = DBUtils.executeInsert("INSERT INTO bundleimport (user_id, date, bundlebuild_id, group_id) VALUES (?, ?, ?, ?)", new Object[] { 0, 0, build.getId(), 0 });

		// Exactly one generated key is required. Any other count throws.
		if (importIds.size() != 1) {
			throw new Exception("Error while creating import, " + importIds.size() + " keys were returned, while 1 was expected");
		}

		return new ImportInformation(importIds.get(0));
	}

	/**
	 * Assert that all expected conflicts are found and only expected conflicts.
	 *
	 * @param conflict a field array of expected conflict
	 */
	protected void assertExpectedConflicts(final int importId, Conflict... conflict) throws Exception {

		final List<Conflict> expectedConflicts = new Vector<Conflict>(Arrays.asList(conflict));
		final List<Conflict> unexpectedConflicts = new Vector<Conflict>();

		// Compare stored conflict of the import objects to the given conflicts
		DBUtils.executeStatement(
				"SELECT * FROM bundleimportconflict bic LEFT JOIN bundleimportobject bio ON bic.bundleimportobject_id = bio.id WHERE bio.bundleimport_id = ?",
				new SQLExecutor() {

					public void prepareStatement(PreparedStatement st) throws SQLException {
						st.setInt(1, importId);
					}

					public void handleResultSet(ResultSet rs) throws SQLException, NodeException {
						while (rs.next()) {
							Conflict conflict = new Conflict(rs.getString("reason"), new GlobalId(rs.getString("globalprefix"), rs.getInt("globalid")));

							// Vector.remove(Object) drops only the first equal element. A conflict
							// passed twice must therefore be stored twice, or the second copy is
							// reported as not found.
							if (expectedConflicts.contains(conflict)) {
								expectedConflicts.remove(conflict);
							} else {
								unexpectedConflicts.add(conflict);
							}
						}
					}
				});

		// Missing expectations are reported first. If both lists are non-empty, the message names
		// only the missing ones.
		if (!expectedConflicts.isEmpty()) {
			fail("Failed to find expected conflicts for " + expectedConflicts.toString());
		}
		if (!unexpectedConflicts.isEmpty()) {
			fail("Found unexpected conflicts for " + unexpectedConflicts.toString());
		}
	}

	/**
	 * Assert that all expected conflicts are found and only expected conflicts.
	 *
	 * @param conflict a field array of expected conflict
	 */
	protected void assertExpectedConflicts(final int importId, final String reasonToCheck, Conflict... conflict) throws Exception {

		final List<Conflict> expectedConflicts = new Vector<Conflict>(Arrays.asList(conflict));
		final List<Conflict> unexpectedConflicts = new Vector<Conflict>();

		// Compare stored conflict of the import objects to the given conflicts
		DBUtils.executeStatement(
				"SELECT * FROM bundleimportconflict bic LEFT JOIN bundleimportobject bio ON bic.bundleimportobject_id = bio.id WHERE bio.bundleimport_id = ? AND bic.reason = ?",
				new SQLExecutor() {

					public void prepareStatement(PreparedStatement st) throws SQLException {
						st.setInt(1, importId);
						st.setString(2, reasonToCheck);
					}

					public void handleResultSet(ResultSet rs) throws SQLException, NodeException {
						while (rs.next()) {
							Conflict conflict = new Conflict(rs.getString("reason"), new GlobalId(rs.getString("globalprefix"), rs.getInt("globalid")));

							if (expectedConflicts.contains(conflict)) {
								expectedConflicts.remove(conflict);
							} else {
								unexpectedConflicts.add(conflict);
							}
						}
					}
				});

		if (!expectedConflicts.isEmpty()) {
			fail("Failed to find expected conflicts for " + expectedConflicts.toString());
		}
		if (!unexpectedConflicts.isEmpty()) {
			fail("Found unexpected conflicts for " + unexpectedConflicts.toString());
		}
	}

	/**
	 * Assert that all expected actions are found and only expected actions.
	 *
	 * @param actions
	 */
	protected void assertExpectedActions(final int importId, ImportAction... actions) throws Exception {
		final List<ImportAction> expectedActions = new Vector<ImportAction>(Arrays.asList(actions));
		final List<ImportAction> unexpectedActions = new Vector<ImportAction>();

		// Compare stored actions of the import objects to the given actions
		DBUtils.executeStatement("SELECT * FROM bundleimportobject bio WHERE bio.bundleimport_id = ?", new SQLExecutor() {

			public void prepareStatement(PreparedStatement st) throws SQLException {
				st.setInt(1, importId);
			}

			public void handleResultSet(ResultSet rs) throws SQLException, NodeException {
				while (rs.next()) {
					ImportAction action = new ImportAction(rs.getString("action"), rs.getInt("obj_type"), new GlobalId(rs.getString("globalprefix"), rs.getInt("globalid")));

					// As with conflicts, each expected action is used up by one stored row.
					// Duplicate rows need duplicate expectations, or the extra rows are reported
					// as unexpected.
					if (expectedActions.contains(action)) {
						expectedActions.remove(action);
					} else {
						unexpectedActions.add(action);
					}
				}
			}
		});

		if (!expectedActions.isEmpty()) {
			fail("Failed to find expected actions for " + expectedActions.toString());
		}
		if (!unexpectedActions.isEmpty()) {
			fail("Found unexpected actions for " + unexpectedActions.toString());
		}
	}

	/**
	 * Export the given data, return the {@link BuildInformation} for the exported data
	 * @param name name of the bundle
	 * @param selection data to export
	 * @return {@link BuildInformation} of the exported data
	 * @throws Exception
	 */
	protected BuildInformation exportData(String name, ExportSelection... selection) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		// make the export to import
		BuildInformation exportBuild = addNewExport(name, "", selection);
		final Export export = new Export(exportBuild.getId(), false, "host", new CNWorkPhase(null, "export", "Exporting"));

		export.invoke();

		// The export's database writes are committed before the build is read back.
		t.commit(false);

		// get the "real" ids
		exportBuild = new BuildInformation(exportBuild.getId());
		// clean database afterwards
		DBUtils.executeUpdate("DELETE FROM bundlecontainedobject WHERE bundle_id = ?", new Object[] { exportBuild.getBundle().getId() });
		// Rows that reference the bundle id are deleted before the bundle row itself.
		DBUtils.executeUpdate("DELETE FROM bundlebuild WHERE bundle_id = ?", new Object[] { exportBuild.getBundle().getId() });
		DBUtils.executeUpdate("DELETE FROM bundle WHERE id = ?", new Object[] { exportBuild.getBundle().getId() });

		// This second commit persists the deletions.
		t.commit(false);

		return exportBuild;
	}

	/**
	 * class defining an expected {@link Conflict} based on reason and global id of
	 * the conflicting object.
	 */
	public static class Conflict extends ContentNodeImportExportHelper.Conflict {
		public String reason;

		public GlobalId globalId;

		public Conflict(String reason, GlobalId globalId) {
			this.reason = reason;
			this.globalId = globalId;
		}

		/**
		 * Override hashCode to return the hashCode of toString(). This will compare the
		 * values of the conflicts.
		 *
		 * @return hashCode of toString()
		 */
		public int hashCode() {
			return toString().hashCode();
		}

		/**
		 * Override equals to return the equality of the toString(). This will compare the
		 * values of the conflicts.
		 *
		 * @param obj
		 * @return true, if the compared conflicts are equal
		 */
		public boolean equals(Object obj) {
			// Equality compares only the text "reason/globalId", so a Conflict also equals any
			// object whose toString() gives the same text. This keeps hashCode and equals
			// consistent, because both are derived from toString().
			return toString().equals(obj.toString());
		}

		public String toString() {
			return reason + "/" + globalId.toString();
		}
	}

	/**
	 * class defining an expected import action based on type of action (set
	 * noImport, delete etc.), type of objects and global id of the importing object.
	 */
	public static class ImportAction extends ContentNodeImportExportHelper.ImportAction {
		public String action;

		public int ttype;

		public GlobalId globalId;

		public ImportAction(String action, int ttype, GlobalId globalId) {
			this.action = action;
			this.ttype = ttype;
			this.globalId = globalId;
		}

		/**
		 * Override hashCode to return the hashCode of toString(). This will compare the
		 * values of the actions.
		 *
		 * @return hashCode of toString()
		 */
		public int hashCode() {
			return toString().hashCode();
		}

		/**
		 * Override equals to return the equality of the toString(). This will compare the
		 * values of the actions.
		 *
		 * @param obj
		 * @return true, if the compared actions are equal
		 */
		public boolean equals(Object obj) {
			// Two actions are equal when action, type and global id render to the same
			// "action/ttype/globalId" text. hashCode relies on the same text, so the two stay
			// consistent.
			return toString().equals(obj.toString());
		}

		public String toString() {
			return action + "/" + ttype + "/" + globalId.toString();
		}
	}

	/**
	 * Abstract class for constructing the selection of exported data.
	 * Subclasses must define how to add the data to the given {@link BuildInformation}
	 */
	public static abstract class ExportSelection extends com.elbedor.contentnode.export.ExportSelection {
		/**
		 * Implementations write their rows for the given build. They are called by addNewExport
		 * and addUpdateExport before the commit.
		 */
		public abstract void saveForBuild(BuildInformation build) throws NodeException;
	}

	/**
	 * Subclass of {@link ExportSelection}, defining "included" objects.
	 * {@link #object} will be written to the table bundlecontainedobject, together with its type and channelId.
	 */
	public static class Included extends ExportSelection {
		/** The object itself */
		protected NodeObject object;

		/**
		 * ID of the channel, if nonzero. A value of 0 (default) means, that the object will be exported w/o channel information...
		 */
		protected int channelId;

		public Included(NodeObject object) {
			// A channelId of 0 exports the object without channel information.
			this(object, 0);
		}

		public Included(NodeObject object, int channelId) {
			this.object = object;
			this.channelId = channelId;
		}

		/** Objects included at once (instead of {@link #object}) */
		protected List<? extends NodeObject> objects;

		public Included(List<? extends NodeObject> objects) {
			this.objects = objects;
		}

		/**
		 * Write the object to the table bundlecontainedobject.
		 *
		 * <ul>
		 * <li>Root {@link Folder} instances are written with type 10001</li>
		 * <li>Root {@link Folder} instances of channels are written with type 10033</li>
		 * </ul>
		 *
		 * <p>For root folders of channels, the id of the channel is used as channelId (field channel_id) of the record.</p>
		 */
		public void saveForBuild(BuildInformation build) throws NodeException {
			if (objects != null) {
				for (NodeObject included : objects) {
					new Included(included, channelId).saveForBuild(build);
				}
				return;
			}
			// If the object has no type, -1 is written.
			int ttype = ObjectTransformer.getInt(object.getTType(), -1);

			if (object instanceof Folder) {
				Folder folder = (Folder) object;

				if (folder.getMother() == null) {
					// Root folders, those with no mother, are stored with the node or channel type
					// instead of their own type. A non-root folder keeps the type from getTType(),
					// or -1 if that is missing.
					ttype = folder.isChannelRoot() ? 10033 : 10001;

					if (folder.isChannelRoot()) {
						// This overwrites the channelId field for channel root folders, so any
						// value given to the constructor is ignored for them. The change stays on
						// the instance after the call.
						channelId = ObjectTransformer.getInt(folder.getNode().getId(), 0);
					}
				}
			}

			DBUtils.executeInsert("INSERT INTO bundlecontainedobject (bundle_id, bundlebuild_id, obj_type, obj_id, channel_id, referrer_obj_type, referrer_obj_id, autoadded) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
					new Object[] { build.getBundle().getId(), build.getId(), ttype, object.getId(), channelId, 0, 0, 0 });
		}
	}

	/**
	 * Subclass of {@link ExportSelection}, defining "excluded" objects.
	 *
	 * <p>{@link #object} will be written to the correct tables, depending on the
	 * type.</p>
	 *
	 * <p>It is also possible to provide only a class ref or type (without object ref):
	 * in this case, excluded wild card is set.</p>
	 *
	 * @see Excluded#Excluded(Class)
	 * @see Excluded#Excluded(int)
	 */
	public static class Excluded extends ExportSelection {
		/** Class to exclude */
		protected Class<? extends NodeObject> clazz;

		/** Type to exclude */
		protected int ttype;

		/** The object itself */
		protected NodeObject object;

		/**
		 * Create instance with a class ref
		 *
		 * @param clazz class ref
		 */
		public Excluded(Class<? extends NodeObject> clazz) {
			this.clazz = clazz;
		}

		/**
		 * Create instance with a type id
		 *
		 * @param ttype type id
		 */
		public Excluded(int ttype) {
			// A type of 0 counts as "not set". Excluded(0) therefore makes getId and getTType
			// throw.
			this.ttype = ttype;
		}

		/**
		 * Create instance with an object reference
		 *
		 * @param object
		 */
		public Excluded(NodeObject object) {
			this.object = object;
		}

		/**
		 * Write the object to the table bundlecontainedobject.
		 *
		 * The 'excluded' field is set to 1. Type and id are determined by
		 * {@link #getTType()} and {@link #getId()}.
		 */
		public void saveForBuild(BuildInformation build) throws NodeException {
			// Excluded rows always use channel_id 0 and set excluded to 1. Type and id come from
			// the precedence rules in getTType and getId.
			DBUtils.executeInsert("INSERT INTO bundlecontainedobject (bundle_id, bundlebuild_id, obj_type, obj_id, channel_id, referrer_obj_type, referrer_obj_id, autoadded, excluded) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
					new Object[] { build.getBundle().getId(), build.getId(), getTType(), getId(), 0, 0, 0, 0, 1 });
		}

		/**
		 * Get the id to write to the database
		 *
		 * <ul>
		 * <li>If the object is != null, object.getId() will be given back -> original object "excluded" recorded</li>
		 * <li>If the object is null, AND the clazz is != null or ttype is != 0, a wild card (0) will be given back -> "all" passed type "excluded"</li>
		 * </ul>
		 *
		 * @return id
		 *
		 * @throws NodeException if object and clazz are null and ttype is 0.
		 */
		protected int getId() throws NodeException {
			// The object takes precedence over class and type. With only a class or a nonzero
			// type, id 0 is written as the "all objects of this type" wildcard.
			if (object != null) {
				return ObjectTransformer.getInt(object.getId(), -1);
			} else if (clazz != null || ttype != 0) {
				// use the "all" wildcard
				return 0;
			}

			throw new NodeException("Either object or class must be != null");
		}

		/**
		 * Setup the type to write to the database
		 *
		 * <ul>
		 * <li>If the object is != null, the corresponding type will be given back. <b>Root {@link Folder} objects will be handled correctly.</b></li>
		 * <li>If the class is != null, the type of the class will be given back.</li>
		 * <li>Otherwise, the given type will be given back, if it is != 0.</li>
		 * </ul>
		 *
		 * @return type id
		 *
		 * @throws NodeException if object and clazz are null and ttype is 0.
		 */
		protected int getTType() throws NodeException {
			// The order of precedence is object, then class, then type. If the constructor was
			// given a null object or class and no type, this method throws at save time, not at
			// construction.
			if (object != null) {
				// root folders are stored with the type of nodes or channels
				int ttype = ObjectTransformer.getInt(object.getTType(), -1);

				if (object instanceof Folder) {
					Folder folder = (Folder) object;

					if (folder.getMother() == null) {
						// Root folders are mapped the same way as in Included.saveForBuild.
						// channel_id is still always written as 0 here.
						ttype = folder.isChannelRoot() ? 10033 : 10001;
					}
				}

				return ttype;
			} else if (clazz != null) {
				// The class is resolved through the current transaction, so one must be open when
				// saveForBuild runs.
				return TransactionManager.getCurrentTransaction().getTType(clazz);
			} else if (this.ttype != 0) {
				return this.ttype;
			}

			throw new NodeException("Either object or class must be != null");
		}
	}
}
