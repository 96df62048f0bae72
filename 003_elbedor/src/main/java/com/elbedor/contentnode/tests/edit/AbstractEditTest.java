package com.elbedor.contentnode.tests.edit;

import com.elbedor.api.lib.cache.PortalCache;
import com.elbedor.contentnode.etc.ContentNodeHelper;
import com.elbedor.contentnode.tests.rendering.ContentNodeTestContext;
import com.elbedor.contentnode.factory.SessionToken;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.lib.etc.NodePreferences;
import com.elbedor.testutils.GenericTestUtils;
import com.elbedor.testutils.database.SQLUtils;
import com.elbedor.testutils.database.SQLUtilsFactory;
import com.elbedor.testutils.database.utils.SQLDumpUtils;
import com.elbedor.testutils.sandbox.Sandbox;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Properties;

import junit.framework.TestCase;

/**
 * Abstract base class for the edit tests.
 */
public abstract class AbstractEditTest extends TestCase {
	/**
	 * User id of a user with permissions
	 */
	public final static int USER_WITH_PERMS = 20;
	
	/**
	 * User id of a user without permissions
	 */
	public final static int USER_WITHOUT_PERMS = 21;
	
	/**
	 * filename for the node db properties
	 */
	public static final String NODEDB_PROPERTIES_FILENAME = "node4_objectedit_nodedb.properties";
	
	/**
	 * filename for the cr db properties
	 */
	public static final String CRDB_PROPERTIES_FILENAME = "node4_objectedit_cr.properties";
	
	/**
	 * filename for the node test data dump
	 */
	public static final String NODEDB_TESTDATA_FILENAME = "node4_objectedit_nodedb.sql";
	
	/**
	 * TIMEOUT for the waitForQueueWorker
	 */
	public final static int DIRTQUEUEWORKER_WAITTIMEOUT = 60000;
	
	/**
	 * Properties for the test-config (config_overwrites.properties)
	 */
	public static Properties contextProperties;
	
	/**
	 * DBProperties for the node-database
	 */
	public static Properties dbProperties;
	
	/**
	 * DBProperties for the cr-database
	 */
	public static Properties crDBProperties;
	
	/**
	 * Load the test config and database properties
	 */
	static {
		// Runs once when the class loads, so every test shares these Properties. If a resource is
		// missing or unreadable, fail() throws here and the class cannot be initialized.
		try {
			GenericTestUtils.initConfigPathForCache();
			GenericTestUtils.initLog4j();
			
			contextProperties = new Properties();
			try (InputStream in = AbstractEditTest.class.getResourceAsStream("config_overwrites.properties")) {
				contextProperties.load(in);
			}
			dbProperties = new Properties();
			try (InputStream in = AbstractEditTest.class.getResourceAsStream(NODEDB_PROPERTIES_FILENAME )) {
				dbProperties.load(in);
			}
			crDBProperties = new Properties();
			try (InputStream in = AbstractEditTest.class.getResourceAsStream(CRDB_PROPERTIES_FILENAME )) {
				crDBProperties.load(in);
			}
		} catch (IOException e) {
			fail("Error while loading db settings - properties:" +e.getCause());
		}
	}
	
	/**
	 * Next sessionID to use
	 */
	private static int SESSION_ID = 1234;
	
	/**
	 * Start a (JDBC) transaction that has permissions
	 * @param closeCurrent flag to close the currently running transaction
	 * @return The new transaction
	 * @throws Exception
	 */
	protected Transaction startTransactionWithPermissions(boolean closeCurrent) throws Exception {
		final String sessionSecret = "sidwithperms123";
		final int userId = USER_WITH_PERMS;
		// The static counter starts at 1234 and is shared by both start methods, so every call in
		// one JVM gets a new systemsession id.
		int sessionId = SESSION_ID++;
		
		// add session id to systemsession table
		dbUtils.executeQueryManipulation("INSERT INTO systemsession (id, secret, user_id, ip, agent, cookie, since, language, val) VALUES ("
				+ sessionId + ", '" + sessionSecret + "', "
				+ userId + ", 'localhost', 'JUnit Test', 0, unix_timestamp(), 0, '')");

		// The session row is inserted before any commit or transaction switch, so it already
		// exists when the factory is handed the token.
		if (closeCurrent) {
			context.getTransaction().commit();
		}

		// The token is built from the same id and secret as the inserted row, which ties the
		// transaction to USER_WITH_PERMS.
		context.getContentNodeFactory().startTransaction(new SessionToken(sessionId, sessionSecret).toString(),
				true);
		return TransactionManager.getCurrentTransaction();
	}

	/**
	 * Start a (JDBC) transaction that has no permissions
	 * @param closeCurrent Whether the current running transaction shall be closed before starting a new one
	 * @return The new transaction
	 * @throws Exception
	 */
	protected Transaction startTransactionWithoutPermissions(boolean closeCurrent) throws Exception {
		final String sessionSecret = "sidwithoutperms";
		final int userId = USER_WITHOUT_PERMS;
		int sessionId = SESSION_ID++;
		
		// add session id to systemsession table
		dbUtils.executeQueryManipulation("INSERT INTO systemsession (id, secret, user_id, ip, agent, cookie, since, language, val) VALUES ("
				+ sessionId + ", '" + sessionSecret + "', "
				+ userId + ", 'localhost', 'JUnit Test', 0, unix_timestamp(), 0, '')");

		if (closeCurrent) {
			context.getTransaction().commit();
		}

		// The token pairs this call's id with the secret of the USER_WITHOUT_PERMS row inserted
		// above.
		context.getContentNodeFactory().startTransaction(new SessionToken(sessionId, sessionSecret).toString(),
				true);
		return TransactionManager.getCurrentTransaction();
	}
	
	
	/**
	 * TODO switch between sql utils
	 */
	public SQLUtils dbUtils;
	
	/** TODO switch between sql utils
	 * 
	 */
	public SQLUtils crDBUtils;
	
	/**
	 * ContentNodeTestContext to manage current test
	 */
	public ContentNodeTestContext context;
	
	/**
	 * File object that points to the publish directory of the current test
	 */
	public File pubDir;

	protected Sandbox sandbox;

	/**
	 * Set up the test context (creating the database, configuring content repository)
	 * @throws Exception
	 */
	protected void setUp() throws Exception {
		// Order matters. The node database is built, the changelog applied and the test data
		// imported before the content repository row is rewritten and the context is created on
		// top of it.
		super.setUp();
		// create & connect the database
		dbUtils = SQLUtilsFactory.getSQLUtils(dbProperties);
		dbUtils.connectDatabase();
		Date buildDate = dbUtils.createNodeDatabase();

		dbUtils.applyChangeLog(buildDate,new String[] {
			"contentmap",
			"portal",
		});

		// import testdata
		SQLDumpUtils dumpUtils = new SQLDumpUtils(dbUtils);
		// import node testdata
		dumpUtils.evaluateSQLReader(new InputStreamReader(this.getClass().getResourceAsStream(NODEDB_TESTDATA_FILENAME), "UTF-8"));

		// connect to the contentrepository database
		crDBUtils = SQLUtilsFactory.getSQLUtils(crDBProperties);

		crDBUtils.connectDatabase();

		crDBUtils.createCRDatabase(this.getClass());
		
		// update repository table to match our test setting
		dbUtils.executeQueryManipulation("UPDATE contentrepository SET username = '" + crDBProperties.getProperty("username") + "', password = '" + crDBProperties.getProperty("passwd") + "', url = '" + crDBProperties.getProperty("url") + "' WHERE id = 1");

		// create Context
		context = new ContentNodeTestContext(true, contextProperties);

		ContentNodeHelper.setLanguageId(1);

		// create the dbfiles directory
		NodePreferences prefs = context.getTransaction().getNodeConfig().getDefaultPreferences();
		// The path is built from the "filepath" preference, which is read after the context
		// exists.
		File dbFilesDir = new File(prefs.getProperty("filepath") + File.separator + "content" + File.separator + "dbfiles" + File.separator);

		dbFilesDir.mkdirs();

		// create the contentfiles (count and size as defined by testdata)
		ResultSet contentFiles = dbUtils.executeQuery("SELECT id, filesize FROM contentfile");

		// One placeholder file per contentfile row, named after its id, with filesize bytes all
		// set to 1. For example, id 5 with filesize 3 gives dbfiles/5.bin holding three bytes of
		// value 1. A filesize of 0 gives an empty file.
		while (contentFiles.next()) {
			File f = new File(dbFilesDir, contentFiles.getInt("id") + ".bin");
			int filesize = contentFiles.getInt("filesize");
			byte[] data = new byte[filesize];

			for (int i = 0; i < data.length; i++) {
				data[i] = 1;
			}

			FileOutputStream fs = new FileOutputStream(f);

			fs.write(data);
			fs.close();
		}

		pubDir = new File(prefs.getProperty("filepath") + File.separator + "content" + File.separator + "publish" + File.separator + "pub" + File.separator);
		
		//make sure that we have empty caches...
		PortalCache.getCache("elbedor-nodeobjects").clear();
	}

	/**
	 * size counts 1024-byte blocks of zeros, not bytes. For example, size 3 gives 3072 bytes.
	 * Every call reuses the single file "TEMP" in java.io.tmpdir and overwrites it.
	 */
	protected InputStream generateDataFile(long size) throws IOException {
		File file = new File(System.getProperty("java.io.tmpdir"), "TEMP");
		file.delete();
		file.createNewFile();
		FileOutputStream fos = new FileOutputStream(file);
		DataOutputStream dos = new DataOutputStream(fos);
		 
		byte[] buffer = new byte[1024];
		for(int i = 0; i < size; i++) {
			dos.write(buffer);
		}
		dos.flush();
		dos.close();
		return new FileInputStream(file);
	}

	/**
	 * Uses the same "TEMP" file as the block variant. PrintWriter(File) encodes with the platform
	 * default charset.
	 */
	protected InputStream generateDataFile(String data) throws IOException {
		File file = new File(System.getProperty("java.io.tmpdir"), "TEMP");
		file.delete();
		file.createNewFile();
		PrintWriter out = new PrintWriter(file);
		out.print(data);
		out.close();
		return new FileInputStream(file);
	}

	/**
	 * readLine drops the line breaks, so "a\nb" comes back as "ab". A null stream gives "", and
	 * the stream is closed even when reading fails.
	 */
	protected String convertStreamToString(InputStream is) throws IOException {
		if (is != null) {
			StringBuilder sb = new StringBuilder();
			String line;
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
			} finally {
				is.close();
			}
			return sb.toString();
		} else {
			return "";
		}
	}
	
	/**
	 * Tear down the test context (cleanup)
	 * @throws Exception
	 */
	protected void tearDown() throws Exception {
		super.tearDown();

		// Both databases are dropped after every test, so each setUp builds them from scratch.
		dbUtils.removeDatabase();
		dbUtils.disconnectDatabase();

		// cleanup the complete cr database
		crDBUtils.removeDatabase();
		crDBUtils.disconnectDatabase();
	}
}
