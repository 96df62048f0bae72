package com.elbedor.contentnode.tests.publish;

import com.elbedor.contentnode.events.DependencyManager;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Page;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.testutils.GenericTestUtils;
import com.elbedor.testutils.database.SQLUtils;
import com.elbedor.testutils.database.SQLUtilsFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

/**
 * 
 * Test the Publisher for Contentnode
 */
@Ignore("This test is failing because it is using the outdated version of the dev6 node database")
public class CNPublisherTest {
	private Logger logger;

	/**
	 * RECORDREFERENCE is a Constant that is used to determine weather the testdataset should be
	 * save as new referencedataset.
	 */
	public final static boolean RECORDREFERENCE = false;

	/**
	 * This variable is just needed to be able to activate the recording of referencedatasets
	 * only for specific tests. If this variable is true the recording is done even if
	 * RECORDREFERENCE is false. To set to true just set the variable in the test that you want
	 * to generate a new reference dataset for.
	 */
	public static boolean overrideRecordReference = false;

	/**
	 * Properties with all information needed for getting the database connection and other
	 * setup of databases for ContentNode testdata.
	 */
	private Properties nodeDBSettings;

	/**
	 * Properties with all information needed for getting the database connection and other
	 * setup of databases for CRreference data.
	 * This is only used when generating new reference files or when checking against reference files
	 * in junit tests. If you cant access the original crreference database you can save the
	 * referencedata in to a flatfile database or any other database that can be used as replacement
	 * for the crreference database.
	 */
	private Properties crReferenceDBSettings;

	/**
	 * Properties with all information needed for getting the database connection and other
	 * setup of databases for CRtarget data. After each test the data is removed and the database
	 * falls back to the state before the test started.
	 * 
	 */
	private Properties crTargetDBSettings;

	/**
	 * References to the SQLUtils of the crtarget database.
	 */
	private SQLUtils crTargetSQLUtils;

	private PublisherTestDataUtils dataUtils;

	private CRComparator crComparator;

	/**
	 * general use constructor for the {@link CNPublisherTest}
	 */
	public CNPublisherTest() {

	}

	/**
	 * Do the initialization of the database connection and all other things needed for every
	 * single test.
	 * @throws Exception
	 */
	@Before
	public void setUp() throws Exception {
		logger = NodeLogger.getLogger(CNPublisherTest.class);
		// The flag is static, so it is reset here; otherwise a value of true set by an earlier
		// test would carry over into this one.
		overrideRecordReference = false;
		// Settings must be loaded first, because setupDBUtils and setupCRComparator both read the
		// target and reference properties.
		setupDBSettings();
		setupDBUtils(crTargetDBSettings);
		setupCRComparator();

		// This Flag is set to know that we are in the testmode.
		System.setProperty("com.elbedor.contentnode.testmode", "true");
		GenericTestUtils.initConfigPathForCache();
	}

	/**
	 * Loads the database configuration settings
	 * @throws IOException
	 */
	private void setupDBSettings() throws IOException {
		nodeDBSettings = new Properties();
		// The resources are resolved relative to this class's package. A missing file gives a null
		// stream, and Properties.load then throws NullPointerException.
		try (InputStream in = CNPublisherTest.class.getResourceAsStream("publishtest_node.properties")) {
			nodeDBSettings.load(in);
		}
		crReferenceDBSettings = new Properties();
		try (InputStream in = CNPublisherTest.class.getResourceAsStream("publishtest_crreference.properties")) {
			crReferenceDBSettings.load(in);
		}
		crTargetDBSettings = new Properties();
		try (InputStream in = CNPublisherTest.class.getResourceAsStream("publishtest_crtarget.properties")) {
			crTargetDBSettings.load(in);
		}
	}

	/**
	 * Initialize the Database for the test
	 * @throws Exception
	 */
	private void setupDBUtils(Properties DBSettings) throws Exception {
		crTargetSQLUtils = SQLUtilsFactory.getSQLUtils(DBSettings);
		crTargetSQLUtils.connectDatabase();
		// The target CR database is dropped before it is created, so each test starts from an
		// empty schema even if an earlier run never reached tearDown.
		crTargetSQLUtils.removeDatabase();
		crTargetSQLUtils.createCRDatabase(getClass());
	}

	private void setupCRComparator() throws Exception {

		// File.toString drops the trailing separator, so "/dataset_" must carry its own slash. The
		// path resolves against the working directory: run from /work it gives
		// "/work/junit/src/com/elbedor/tests/contentnode/publish/references/dataset_CNPublisherTest.xml".
		String currentReferenceFile = new StringBuilder(new File("junit/src/com/elbedor/tests/contentnode/publish/references/").getAbsoluteFile().toString())
				.append("/dataset_").append("CNPublisherTest").append(".xml").toString();
		Properties compareSettings = new Properties();
		// This is loaded relative to CRComparator's package, which is the same package as this
		// test.
		try (InputStream in = CRComparator.class.getResourceAsStream("crcomparator.properties")) {
			compareSettings.load(in);
		}
		crComparator = new CRComparator(crTargetDBSettings, crReferenceDBSettings, compareSettings, currentReferenceFile);
	}

	/**
	 * Do the Cleanup that is nessesarry for every test
	 * @throws Exception
	 */
	@After
	public void tearDown() throws Exception {
		if (!overrideRecordReference) {
		}
		// Exceptions from the commit are ignored so that the database cleanup below always runs.
		try {
			DependencyManager.commitPublishTransaction();
			DependencyManager.getPublishOrCurrentTransaction().commit(true);
		} catch (Exception e) {
		}
		// The comparator is disconnected before the target database is cleaned. The database is
		// then removed and disconnected last, because removal still needs the open connection.
		crComparator.disconnect();
		crTargetSQLUtils.cleanDatabase();
		crTargetSQLUtils.removeDatabase();
		crTargetSQLUtils.disconnectDatabase();
		if (!overrideRecordReference) {
			Assert.assertFalse("Record reference is enabled. This is not a valid testrun. But everything should be ok.", RECORDREFERENCE);
		}
	}

	/**
	 * This tests if the getPagefunction works as expected.
	 * @throws Exception
	 */
	@Test
	public void testGetPage() throws Exception {
		dataUtils = new PublisherTestDataUtils(crTargetDBSettings, nodeDBSettings, true);
		Page page = dataUtils.getPage(2034);
		Assert.assertTrue("seite.bearbeiter".equalsIgnoreCase(page.getName()));
		// This is set only after the assertion passes, and setUp resets it before the next test.
		overrideRecordReference = true;
	}

	/**
	 * This tests if the getFolderfunction works as expected.
	 * @throws Exception
	 */
	@Test
	public void testGetFolder() throws Exception {
		dataUtils = new PublisherTestDataUtils(crTargetDBSettings, nodeDBSettings, true);
		Folder folder = dataUtils.getFolder(674);
		Assert.assertTrue("File".equalsIgnoreCase(folder.getName()));
		overrideRecordReference = true;
	}

	/**
	 * This tests if the getFilefunction works as expected.
	 * @throws Exception
	 */
	@Test
	public void testGetFile() throws Exception {
		dataUtils = new PublisherTestDataUtils(crTargetDBSettings, nodeDBSettings, true);
		com.elbedor.contentnode.object.File file = dataUtils.getFile(193);
		Assert.assertTrue("setup.exe".equalsIgnoreCase(file.getName()));
		overrideRecordReference = true;
	}

	/**
	 * Do a Page Publish and check if it works as expected
	 * @throws Exception
	 */
	@Test
	public void testPagePublish() throws Exception {
		dataUtils = new PublisherTestDataUtils(crTargetDBSettings, nodeDBSettings, true);
		// The objects must be added before the publishers are initialized. The comparison must
		// follow the commit so that the CR holds the published data.
		dataUtils.addPageToPublishObjects(2279);
		dataUtils.initPublishers(false);
		dataUtils.commitPublishTransactions();
		crComparator.compareWithReferenceFile(false);
	}

	/**
	 * Publish a Folder in mode simple
	 * 
	 * The data for the folder is pulled from the ContentFiledata database
	 * 
	 * @throws Exception
	 */
	@Test
	public void testSimpleFolderPublish() throws Exception {
		dataUtils = new PublisherTestDataUtils(crTargetDBSettings, nodeDBSettings, true);
		dataUtils.addFolderToPublishObjects(674);
		dataUtils.initPublishers(false);
		dataUtils.commitPublishTransactions();
		crComparator.compareWithReferenceFile(false);
	}

	/**
	 * Publish a File in mode simple form the nodefiledata database
	 * 
	 * The data for the File is pulled from the nodefiledata database
	 * @throws Exception
	 */
	@Test
	public void testSimpleFileFromDBFilePublish() throws Exception {
		// Every test that passes false here also calls cloneDBFiles before adding objects.
		dataUtils = new PublisherTestDataUtils(crTargetDBSettings, nodeDBSettings, false);
		dataUtils.cloneDBFiles();
		dataUtils.addFileToPublishObjects(200);
		dataUtils.initPublishers(false);
		dataUtils.commitPublishTransactions();
		crComparator.compareWithReferenceFile(false);
	}

	/**
	 * Publish a File in mode simple form the contentfiledata database
	 * 
	 * The data for the File is pulled from the contentfiledata database
	 * @throws Exception
	 */
	@Test
	public void testSimpleFileFromContentfiledataPublish() throws Exception {
		dataUtils = new PublisherTestDataUtils(crTargetDBSettings, nodeDBSettings, true);
		dataUtils.addFileToPublishObjects(193);
		dataUtils.initPublishers(false);
		dataUtils.commitPublishTransactions();
		crComparator.compareWithReferenceFile(false);
	}

	/**
	 * Do a Publish that publishes a File, a Page and a Folder at the same time in the simple mode
	 * 
	 * The data for the File is pulled from the contentfiledata database
	 * @throws Exception
	 */
	@Test
	public void testMultiObjectPublish() throws Exception {
		dataUtils = new PublisherTestDataUtils(crTargetDBSettings, nodeDBSettings, true);
		dataUtils.addFileToPublishObjects(193);
		dataUtils.addPageToPublishObjects(2034);
		dataUtils.addFolderToPublishObjects(674);
		dataUtils.initPublishers(false);
		dataUtils.commitPublishTransactions();
		crComparator.compareWithReferenceFile(false);
	}

	/**
	 * This test publishes the objects in simple mode. After that it modifies the objects
	 * and do the publish in the modifiedOnly mode
	 * @throws Exception
	 */
	@Ignore
	@Test
	public void testModifiedObjectsPublish() throws Exception {
		dataUtils = new PublisherTestDataUtils(crTargetDBSettings, nodeDBSettings, false);
		dataUtils.cloneDBFiles();
		dataUtils.initPublishers(true);
		dataUtils.commitPublishTransactions();
		crComparator.compareWithReferenceFile(false);
	}

	/**
	 * publish all objects in the dataset.
	 * 
	 * The data for the files is pulled from the nodefiledata database
	 * @throws Exception
	 */
	@Test
	public void testFullPublish() throws Exception {
		dataUtils = new PublisherTestDataUtils(crTargetDBSettings, nodeDBSettings, false);
		dataUtils.cloneDBFiles();
		dataUtils.addAllFilesToPublishObjects();
		dataUtils.addAllPagesToPublishObjects();
		dataUtils.addAllFoldersToPublishObjects();
		// The node SQL utilities are stopped only after all files, pages and folders have been
		// collected.
		dataUtils.stopNodeSQLUtils();
		dataUtils.initPublishers(false);
		dataUtils.commitPublishTransactions();
		// This compares the whole CR instead of checking against the reference file.
		crComparator.doFullCompare();
		overrideRecordReference = true;
	}
}
