package com.elbedor.contentnode.tests.multichannelling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elbedor.api.lib.cache.PortalCache;
import com.elbedor.api.lib.cache.PortalCacheException;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.contentnode.etc.ContentNodeHelper;
import com.elbedor.contentnode.events.DependencyManager;
import com.elbedor.contentnode.factory.url.DynamicUrlFactory;
import com.elbedor.contentnode.factory.url.StaticUrlFactory;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.SystemUser;
import com.elbedor.contentnode.object.UserGroup;
import com.elbedor.contentnode.publish.PublishInfo;
import com.elbedor.contentnode.publish.Publisher;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.tests.rendering.ContentNodeTestContext;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.factory.SessionToken;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.lib.etc.NodePreferences;
import com.elbedor.lib.render.RenderType;
import com.elbedor.testutils.GenericTestUtils;
import com.elbedor.testutils.database.SQLUtilException;
import com.elbedor.testutils.database.SQLUtils;
import com.elbedor.testutils.database.SQLUtilsFactory;
import com.elbedor.testutils.sandbox.Sandbox;
import com.elbedor.sandboxmanager.api.model.SandboxException;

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
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;

public abstract class AbstractMultichannellingSandboxTest {
	public final static boolean[] FALSE_TRUE = {
		false, true
	};

	public final static Boolean[] NULL_FALSE_TRUE = {
		null, false, true
	};

	/**
	 * User WITH permissions
	 */
	public final static int USER_WITH_PERMS = 26;

	/**
	 * User WITHOUT (any) permissions
	 */
	public final static int USER_WITHOUT_PERMS = 27;

	/**
	 * ID of master node
	 */
	public final static int MASTER_ID = 10;

	/**
	 * These stay at -1 until setUp has created the channels.
	 */
	protected int channelId = -1;
	protected int subChannelId = -1;
	protected int sideChannelId = -1;

	// Members
	public static final String CRDB_PROPERTIES_FILENAME = "node4_objectedit_cr.properties";

	/**
	 * The wait limit is in milliseconds: 60 * 1000 = 60 s.
	 */
	public final static int DIRTQUEUEWORKER_WAITTIMEOUT = 60 * 1000;

	/**
	 * The content repository database configuration.
	 */
	public static Properties crDBProperties;

	/**
	 * The configuration overwrites to be used for multichannelling
	 */
	public static Properties contextProperties;

	/**
	 * properties retrieved from the sandbox
	 */
	public static Properties sandboxProperties;

	/**
	 * The current session ID (contains a counter)
	 */
	private static int SESSION_ID = 1234;
	
	// The db connections
	public SQLUtils dbUtils;

	public SQLUtils crDBUtils;

	public ContentNodeTestContext context;

	// Other members
	public File pubDir;

	/**
	 * The sandbox instance
	 */
	protected static Sandbox sandbox;

	/**
	 * Test context, that the subclasses use (database, publish directory, transactions)
	 */
	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	static {
		try {
			GenericTestUtils.initConfigPathForCache();
			GenericTestUtils.initLog4j();

			// load the configuration overwrites
			contextProperties = new Properties();
			// The resource is resolved relative to this class's package.
			try (InputStream in = AbstractMultichannellingSandboxTest.class.getResourceAsStream("config_overwrites.properties")) {
				contextProperties.load(in);
			}
		} catch (IOException e) {
			// fail inside a static initializer makes class initialization fail, so no test of the
			// class can run.
			fail("Error while loading db settings - properties:" + e.getCause());
		}
	}

	/**
	 * Starts a transaction, logged in, using the user with permissions
	 * @return the transaction
	 * @throws Exception
	 */
	protected Transaction startTransactionWithPermissions(boolean closeCurrent) throws Exception {
		String SESSION_SECRET = "sidwithperms012";
		// The static counter gives every inserted systemsession row its own id within the JVM, so
		// the fixed secret can be shared between calls.
		int sessionId = SESSION_ID++;
		String SESSION_TOKEN = new SessionToken(sessionId, SESSION_SECRET).toString();
		dbUtils
			.executeQueryManipulation(
				new StringBuilder().append("INSERT INTO systemsession (id, secret, user_id, ip, agent, cookie, since, language, val) VALUES (")
					.append(sessionId)
					.append(", '")
					.append(SESSION_SECRET)
					.append("', ")
					.append(USER_WITH_PERMS)
					.append(", 'localhost', 'JUnit Test', 0, unix_timestamp(), 0, '')")
					.toString());

		// With closeCurrent set, the open transaction is committed before the new one replaces it
		// as the current transaction.
		if (closeCurrent && context.getTransaction() != null && context.getTransaction().isOpen()) {
			context.getTransaction().commit();
		}
		context.getContentNodeFactory().startTransaction(SESSION_TOKEN, true);
		Transaction t = TransactionManager.getCurrentTransaction();

		// The render type needs the session id of the transaction just started, so it can only be
		// built after startTransaction.
		RenderType renderType = RenderType.getDefaultRenderType(context.getNodeConfig().getDefaultPreferences(), 5, t.getSessionId(), 0);
		renderType.setRenderUrlFactory(new StaticUrlFactory(4, 4, null));
		t.setRenderType(renderType);
		return TransactionManager.getCurrentTransaction();
	}

	/**
	 * Starts a transaction, logged in, using a user without any permissions
	 * @return the transaction
	 * @throws Exception
	 */
	protected Transaction startTransactionWithoutPermissions(boolean closeCurrent) throws Exception {
		int sessionId = SESSION_ID++;
		String SESSION_SECRET = "sidwithoutperms";
		String SESSION_TOKEN = new SessionToken(sessionId, SESSION_SECRET).toString();
		dbUtils
			.executeQueryManipulation(
				new StringBuilder().append("INSERT INTO systemsession (id, secret, user_id, ip, agent, cookie, since, language, val) VALUES (")
					.append(sessionId)
					.append(", '")
					.append(SESSION_SECRET)
					.append("', ")
					.append(USER_WITHOUT_PERMS)
					.append(", 'localhost', 'JUnit Test', 0, unix_timestamp(), 0, '')")
					.toString());

		if (closeCurrent && context.getTransaction() != null && context.getTransaction().isOpen()) {
			context.getTransaction().commit();
		}
		context.getContentNodeFactory().startTransaction(SESSION_TOKEN, true);
		return TransactionManager.getCurrentTransaction();
	}

	/**
	 * Starts a transaction, logged in, using the system user (ID = 1)
	 * @return the transaction
	 * @throws Exception
	 */
	protected Transaction startSystemUserTransaction() throws Exception {
		int sessionId = SESSION_ID++;
		String SESSION_SECRET = "sidforsystem012";
		String SESSION_TOKEN = new SessionToken(sessionId, SESSION_SECRET).toString();
		dbUtils
			.executeQueryManipulation(
				new StringBuilder().append("INSERT INTO systemsession (id, secret, user_id, ip, agent, cookie, since, language, val) VALUES (")
					.append(sessionId)
					.append(", '")
					.append(SESSION_SECRET)
					.append("', ")
					.append(1)
					.append(", 'localhost', 'JUnit Test', 0, unix_timestamp(), 0, '')")
					.toString());

		// Unlike the other two starters, this one never commits an open transaction first.
		context.getContentNodeFactory().startTransaction(SESSION_TOKEN, true);
		return TransactionManager.getCurrentTransaction();
	}

	@BeforeClass
	public static void setUpOnce() throws Exception {

		// reserve a sandbox
		sandbox = new Sandbox();
		// The static block has already loaded contextProperties, and setUp builds the context from
		// them. The overrides here must be in place before the first setUp.
		sandboxProperties = sandbox.setup("qa-ref-small", false, true);

		// set the database properties
		contextProperties.setProperty("contentnode.db.settings.url", sandboxProperties.getProperty("url") + "?characterEncoding=UTF8");
		contextProperties.setProperty("contentnode.db.settings.login", sandboxProperties.getProperty("username"));

		// set the GCN config URL
		contextProperties.setProperty("gcnConfigKey", "http://" + sandbox.getHostname() + "/.Node/?do=24");

		// set the CR driver classes for mysql and hsql
		contextProperties.setProperty("contentnode.global.config.contentrepository_driverclass", "__GTX__ARRAY__ mysql,hsql");
		contextProperties.setProperty("contentnode.global.config.contentrepository_driverclass.mysql", "com.mysql.jdbc.Driver");
		contextProperties.setProperty("contentnode.global.config.contentrepository_driverclass.hsql", "org.hsqldb.jdbcDriver");
	}

	protected void publish(boolean dirtAll) throws Exception {
		if (dirtAll) {
			// dirt all online pages of nodes that are not publish-disabled
			dbUtils.executeQueryManipulation("UPDATE page, folder, node SET status = 1, delay_publish = 0 WHERE page.status = 2 AND page.folder_id = folder.id AND folder.node_id = node.id AND node.disable_publish = 0");

			// add some dirt :-)
			dbUtils.executeQueryManipulation("INSERT INTO logcmd (user_id, cmd_desc_id, o_type, o_id, timestamp) SELECT 1, 339, 10008, contentfile.id, unix_timestamp() from contentfile");
			// One logcmd row is written for every folder, just as the statement above writes one
			// for every contentfile.
			dbUtils.executeQueryManipulation("INSERT INTO logcmd (user_id, cmd_desc_id, o_type, o_id, timestamp) SELECT 1, 339, 10002, id, unix_timestamp() from folder");
		}

		Publisher pub = new Publisher(context.getConfigKey(), false);
		pub.setTimestamp(new Date().getTime());
		pub.run();

		// The publish run must end with return code "OK", otherwise the test fails.
		assertEquals("Check status of publish process: ", "OK", pub.getRenderResult().getReturnCode());
	}

	protected void waitForDirtqueueWorker() throws Exception {
		int numDirtQueueEntries = 0;
		long waitingStart=System.currentTimeMillis();

		// The timeout is tested before the count query runs. The assertion therefore sees the
		// count from the last query, taken before the final ten-second sleep.
		while (((System.currentTimeMillis() - waitingStart) < DIRTQUEUEWORKER_WAITTIMEOUT) && ((numDirtQueueEntries = dbUtils.getNumRows("SELECT * FROM dirtqueue")) > 0)) {
			Thread.sleep(10 * 1000);
		}
		assertEquals("Check number of dirtqueue entries after waiting " + (System.currentTimeMillis() - waitingStart) + " ms:", 0, numDirtQueueEntries);
	}

	@Before
	public void setUp() throws Exception {
		// restore the GCN snapshot
		sandbox.restoreGCNSnapshot();
		// The node object cache is cleared after the snapshot restore so that objects cached by an
		// earlier test do not hide the restored database state.
		PortalCache.getCache("elbedor-nodeobjects").clear();

		// connect to the database through JDBC
		dbUtils = SQLUtilsFactory.getSQLUtils(sandboxProperties);
		dbUtils.connectDatabase();

		// configure the CR connection
		if (crDBProperties != null) {
			dbUtils.executeQueryManipulation("UPDATE contentrepository SET username = '" + crDBProperties.getProperty("username") + "', password = '" + crDBProperties.getProperty("passwd") + "', url = '" + crDBProperties.getProperty("url") + "' WHERE id = 1");
		}

		// init the context for CN objects
		context = new ContentNodeTestContext(false, contextProperties);

		// createChannel and ContentNodeHelper both work on the current transaction, so one must be
		// open before they run.
		startTransactionWithPermissions(false);
		ContentNodeHelper.setLanguageId(1);

		// download the binary contents of all files
		int sid = 9999;
		String sessionSecret = "DUMMYDUMMYDUMMY";
		String sessionToken = sid + sessionSecret;

		// This temporary session for user 1 exists only for the downloads below and is deleted
		// once they finish. Its token is built by plain concatenation, giving
		// "9999DUMMYDUMMYDUMMY".
		dbUtils.executeQueryManipulation("INSERT INTO systemsession (id, secret, user_id, ip, agent, cookie, since, language, val) VALUES (" + sid + ", '" + sessionSecret + "', 1, 'localhost', 'JUnit Test', 0, unix_timestamp(), 0, '')");
		NodePreferences prefs = context.getNodeConfig().getDefaultPreferences();
		File dbFilesDir = new File(prefs.getProperty("filepath") + File.separator + "content" + File.separator + "dbfiles" + File.separator);

		// mkdirs runs first so that listFiles gets an existing directory to list. The old files
		// are then removed, so only the contents of the restored snapshot remain.
		dbFilesDir.mkdirs();
		File[] dbFiles = dbFilesDir.listFiles();

		for (File dbFile : dbFiles) {
			dbFile.delete();
		}

		ResultSet contentFiles = dbUtils.executeQuery("SELECT id, filesize FROM contentfile");
		HttpClient client = new HttpClient();
		byte[] buffer = new byte[4096];
		int read = 0;

		while (contentFiles.next()) {
			// Each file is stored as "<id>.bin" in dbfiles.
			File file = new File(dbFilesDir, contentFiles.getInt("id") + ".bin");
			GetMethod getImage = new GetMethod("http://" + sandbox.getHostname() + "/.Node/?sid=" + sessionToken + "&do=16000&id=" + contentFiles.getInt("id"));

			client.executeMethod(getImage);

			InputStream fileInStream = getImage.getResponseBodyAsStream();
			FileOutputStream fileOutStream = new FileOutputStream(file);

			// A read of zero or less ends the copy. Only the bytes actually read are written.
			while ((read = fileInStream.read(buffer)) > 0) {
				fileOutStream.write(buffer, 0, read);
			}
			fileInStream.close();
			fileOutStream.close();
		}
		dbUtils.executeQueryManipulation("DELETE FROM systemsession WHERE id = " + sid + " AND secret = '" + sessionSecret + "'");

		// prepare dirs for pages and files
		pubDir = new File(prefs.getProperty("filepath") + File.separator + "content" + File.separator + "publish" + File.separator + "pub" + File.separator);

		// Create a channel of the master node and a subchannel of that channel
		channelId = createChannel(MASTER_ID, "Test Channel", "This is the test channel", "channel", "/Content.Node");
		// The subchannel is created below the channel, so it must come after channelId is set.
		subChannelId = createChannel(channelId, "Test Subchannel", "This is the test subchannel", "subchannel", "/Content.Node");
		sideChannelId = createChannel(MASTER_ID, "Test Side Channel", "This is the test side channel", "sidechannel", "/Content.Node");
	}

	protected void checkDirtedPages(int[] ids) throws SQLUtilException, SQLException {
		ResultSet rs = dbUtils.executeQuery("SELECT id,name FROM page WHERE status = 1");
		String dirted = "Pages dirted: ";
		int nPagesDirted = 0;

		while (rs.next()) {
			nPagesDirted++;
			dirted += ("[" + rs.getInt("id") + "]:" + rs.getString("name") + ",");
		}
		String set = "";

		for (int i = 0; i < ids.length; i++) {
			set += ids[i] + ",";  
		}
		// This requires a non-empty ids array. With no ids, set is empty and substring throws. For
		// ids {3, 7}, set becomes "3,7".
		set = set.substring(0, set.length() - 1);

		// The first check requires every expected page to be dirted. The second requires that no
		// other page is dirted.
		assertEquals("Check that the correct pages were dirted. I expected pages: " + set + ". " + dirted, ids.length, dbUtils.getNumRows("SELECT id FROM page WHERE id IN (" + set + ") AND status = 1"));
		assertEquals("Check the correct amount of pages were dirted. " + dirted, ids.length, nPagesDirted);
	}

	/**
	 * size counts 1024-byte blocks of zeros, so size 3 gives 3072 bytes. Both overloads write the
	 * same temp file, so each call replaces the content of the previous one. The returned stream
	 * is left open for the caller.
	 */
	protected InputStream generateDataFile(long size) throws IOException {
		// Generate a file with the given size (in KB)
		File file = new File(System.getProperty("java.io.tmpdir"), "TEMP");
		file.delete();
		file.createNewFile();

		FileOutputStream fos = new FileOutputStream(file);
		DataOutputStream dos = new DataOutputStream(fos);

		byte[] buffer = new byte[1024];

		for (int i = 0; i < size; i++) {
			dos.write(buffer);
		}
		dos.flush();
		dos.close();
		return new FileInputStream(file);
	}

	protected InputStream generateDataFile(String data) throws IOException {
		// Generate a file with the given content
		File file = new File(System.getProperty("java.io.tmpdir"), "TEMP");
		file.delete();
		file.createNewFile();

		// The PrintWriter encodes with the platform default charset.
		PrintWriter out = new PrintWriter(file);

		out.print(data);
		out.close();

		return new FileInputStream(file);
	}

	/**
	 * readLine drops line terminators, so "a\nb" becomes "ab". A null stream yields "", and a
	 * non-null stream is always closed.
	 */
	protected String convertStreamToString(InputStream is) throws IOException {
		if (is != null) {
			StringBuilder sb = new StringBuilder();

			try {
				String line;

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

	@After
	public void tearDown() throws Exception {
		// These checks are needed because setUp may have failed before these fields were assigned.
		if (context != null) {
			context.clearNodeObjectCache();
		}
		if (dbUtils != null) {
			dbUtils.disconnectDatabase();
		}

		if (crDBUtils != null) {
			crDBUtils.disconnectDatabase();
		}
	}

	@AfterClass
	public static void tearDownOnce() throws SandboxException {
		// Throwing here reports a failed reservation in setUpOnce instead of a
		// NullPointerException.
		if (sandbox == null) {
			throw new SandboxException("Could not free sandbox. This may be happening when the sandbox could not reserved during the setuponce.");
		}
		sandbox.free();
	}

	/**
	 * Clears NodeObjects from cache.
	 * @throws PortalCacheException if the cache could not be found
	 */
	public static void clearNodeObjectCache() throws PortalCacheException {
		PortalCache.getCache("elbedor-nodeobjects").clear();
	}

	/**
	 * Publishes the given pages and ensures they are online after it
	 * @param context
	 * @param dbUtils
	 * @param pages
	 * @throws Exception
	 */
	public static void publishPage(ContentNodeTestContext context, SQLUtils dbUtils, Page... pages) throws Exception {
		// Null or empty input returns without any publish run.
		if (ObjectTransformer.isEmpty(pages)) {
			return;
		}
		int pubPageNum = 0;
		int tryCount = 0;
		Transaction t = TransactionManager.getCurrentTransaction();
		// Each id is appended with a leading comma, so the list opens with -1 to stay valid SQL.
		// Only rows with status 2 among the given pages are counted. A page passed twice is still
		// counted once by IN, so the loop below can never reach pages.length and fails after ten
		// runs.
		StringBuffer sql = new StringBuffer("SELECT count(*) c FROM page WHERE id IN (-1");
		SystemUser user = t.getObject(SystemUser.class, t.getUserId());

		// The status changes are made between init and reset of dependency triggering. The commit
		// comes only after the reset.
		DependencyManager.initDependencyTriggering();
		for (Page page : pages) {
			page.setStatus(1, user);
			sql.append(",").append(page.getId());
		}
		sql.append(") AND status = 2");
		DependencyManager.resetDependencyTriggering();
		t.commit(false);
		// The cache is cleared after the commit so that later reads load the committed state from
		// the database.
		clearNodeObjectCache();

		context.waitForDirtqueueWorker(dbUtils);

		// This makes at most ten publish runs. There is no pause before the first run and a
		// one-second pause before each retry. The fail is raised at the start of the eleventh
		// pass, after the tenth run still left pages offline.
		do {
			if (tryCount >= 10) {
				fail("Not all pages were published after " + tryCount + " publish runs (successfully publishd " + pubPageNum + "/" + pages.length + " pages)");
			}
			if (tryCount > 0) {
				Thread.sleep(1000);
			}
			PublishInfo publishInfo = context.publish(false);

			assertTrue("Check whether publish process succeeded", publishInfo.getReturnCode() == 0);

			ResultSet publishedPages = dbUtils.executeQuery(sql.toString());

			publishedPages.next();
			pubPageNum = publishedPages.getInt("c");
			tryCount++;
		} while (pubPageNum != pages.length);
	}

	/**
	 * Sets the given rendertype in the current transaction
	 * @param editMode edit mode
	 * @throws Exception
	 */
	public static void setRenderType(int editMode) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		NodePreferences preferences = t.getNodeConfig().getDefaultPreferences();
		RenderType renderType = RenderType.getDefaultRenderType(preferences, editMode, t.getSessionId(), 0);

		renderType.setRenderUrlFactory(new DynamicUrlFactory(t.getSessionId()));
		// Only edit modes 8 and 9 get the script include parameter.
		if (editMode == 8 || editMode == 9) {
			renderType.setParameter("add_script_includes", true);
		}
		t.setRenderType(renderType);
	}

	/**
	 * Restrict the memberships of the user in its groups to the channel
	 * @param userId user id
	 * @param channelId channel id
	 * @throws Exception
	 */
	protected void restrictUserToChannel(int userId, int channelId) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		SystemUser user = t.getObject(SystemUser.class, userId, true);

		for (UserGroup group : user.getUserGroups()) {
			user.getGroupNodeRestrictions().put(group.getId(), new java.util.HashSet<Integer>(Arrays.asList(channelId)));
		}
		user.save();
		t.commit(false);
	}

	/**
	 * Create a new channel for the given master node id (or below a channel for the master node id)
	 * @param masterId master node id
	 * @param name name of the channel
	 * @param description description of the channel
	 * @param host hostname of channel
	 * @param pubDir publish dire of channel
	 * @return channel id
	 * @throws Exception
	 */
	protected int createChannel(int masterId, String name, String description, String host, String pubDir) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Node masterNode = t.getObject(Node.class, masterId);
		Folder rootFolder = masterNode.getFolder();
		Object channelSetId = rootFolder.getChannelSetId(true);
		// The node row is inserted first because the folder row needs its id. The node's folder_id
		// is set only after the folder exists.
		List<Integer> keys = DBUtils.executeInsert(
				"INSERT INTO node (host, pub_dir, pub_dir_bin, utf8, publish_fs) VALUES (?, ?, ?, ?, ?)",
				new Object[] {host, pubDir, pubDir, true, true});

		assertEquals("Check number of generated rows", 1, keys.size());

		int channelId = keys.get(0);

		// The new root folder has mother 0 and is_master 0. It points to the master root folder
		// through master_id and shares its channel set id.
		List<Integer> folderKeys = DBUtils.executeInsert(
				"INSERT INTO folder (name, description, creator, cdate, editor, edate, node_id, type_id, mother, pub_dir, master_id, channel_id, channelset_id, is_master) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[] {name, description, t.getUserId(), t.getUnixTimestamp(), t.getUserId(), t.getUnixTimestamp(), channelId, 10033, 0, pubDir, rootFolder.getId(), channelId, channelSetId, 0});

		assertEquals("Check number of generated rows", 1, folderKeys.size());

		int folderId = folderKeys.get(0);

		// now update node with the root folder ID
		DBUtils.executeUpdate("UPDATE node SET folder_id = ? WHERE id = ?", new Object[] {folderId, channelId});

		// now add some permissions
		SystemUser user = t.getObject(SystemUser.class, t.getUserId());
		// This holds the user's groups plus whatever getParents returns for each of them, with
		// duplicates skipped.
		List<UserGroup> allParents = new Vector<UserGroup>();
		List<UserGroup> userGroups = user.getUserGroups();

		allParents.addAll(userGroups);
		for (UserGroup userGroup : userGroups) {
			List<UserGroup> parents = userGroup.getParents();

			for (UserGroup parent : parents) {
				if (!allParents.contains(parent)) {
					allParents.add(parent);
				}
			}
		}
		// all permissions and inheritance
		String perm = "11000000111111111111111111111111";

		for (UserGroup userGroup : allParents) {
			// Each group gets two rows keyed by the new folder id: one for the folder type and one
			// for the channel type.
			DBUtils.executeInsert("INSERT INTO perm (usergroup_id, o_type, o_id, perm) VALUES (?, ?, ?, ?)", new Object[] {userGroup.getId(), Folder.TYPE_FOLDER_INTEGER, folderId, perm});
			DBUtils.executeInsert("INSERT INTO perm (usergroup_id, o_type, o_id, perm) VALUES (?, ?, ?, ?)", new Object[] {userGroup.getId(), Node.TYPE_CHANNEL_INTEGER, folderId, perm});
		}
		// The permission handler is refreshed so that the rows just inserted take effect in this
		// transaction.
		t.refreshPermHandler();
		t.commit(false);
		return channelId;
	}

	/**
	 * Assert that the response code is OK
	 * @param response generic response
	 */
	protected void assertResponseCode(GenericResponse response) throws Exception {
		assertTrue("Response returned with code " + response.getResponseInfo().getResponseCode() + " (" + response.getResponseInfo().getResponseMessage() + ")", ResponseCode.OK == response.getResponseInfo().getResponseCode());
	}

	protected static List<ReferenceDescriptor> referenceDescriptors = Arrays.asList(
			new ReferenceDescriptor("folder", "mother", "folder"),
			new ReferenceDescriptor("page", "folder_id", "folder"),
			new ReferenceDescriptor("contentfile", "folder_id", "folder"));

	/**
	 * Check the reference integrity:
	 * - folder.mother must reference only master folders
	 * - page.folder_id must reference only master folders
	 * - contentfile.folder_id must reference only master folders
	 * @throws Exception
	 */
	protected void assertReferenceIntegrity() throws Exception {
		for (ReferenceDescriptor referenceDescriptor : referenceDescriptors) {
			ResultSet checkResult = dbUtils.executeQuery(referenceDescriptor.getCheckSQL());

			// Only the first violating row of each descriptor is reported, and the check stops at
			// the first descriptor that has one.
			if (checkResult.next()) {
				fail("Record " + checkResult.getObject("sourceid") + " of " + referenceDescriptor.getSourceTable() + " references non-master record " + checkResult.getObject("targetid") + " of table " + referenceDescriptor.getTargetTable() + " via field " + referenceDescriptor.getSourceField());
			}
		}
	}

	/**
	 * Descriptor about references.
	 * A reference is described by giving the tables, that are referencing (source) and are referenced (target) and the field in the source table that is used.
	 * It is assumed, that the id in the target table is named "id" and that the primary key in the source table is named "id" too.
	 */
	public static class ReferenceDescriptor {
		protected String sourceTable;

		protected String sourceField;

		protected String targetTable;

		protected String checkSQL;

		/**
		 * Create an instance
		 * @param sourceTable name of the source table
		 * @param sourceField name of the field in the source table
		 * @param targetTable name of the target table
		 */
		public ReferenceDescriptor(String sourceTable, String sourceField, String targetTable) {
			this.sourceTable = sourceTable;
			this.sourceField = sourceField;
			this.targetTable = targetTable;
			// Because of the LEFT JOIN, a source row without a matching target gets a NULL
			// is_master, and "NULL != 1" is not true. Only references to existing non-master
			// records are returned. For example, a root folder with mother = 0 has no target row
			// and is never reported.
			this.checkSQL = new StringBuilder()
					.append("SELECT source.id sourceid, target.id targetid FROM ").append(sourceTable).append(" source")
					.append(" LEFT JOIN ").append(targetTable).append(" target")
					.append(" ON source.").append(sourceField).append(" = target.id")
					.append(" WHERE ").append("target.is_master != 1").toString();
		}

		/**
		 * Get the SQL, that will return all records that do not satisfy the reference integrity
		 * @return check SQL
		 */
		public String getCheckSQL() {
			return checkSQL;
		}

		/**
		 * Name of the source table
		 * @return name of the source table
		 */
		public String getSourceTable() {
			return sourceTable;
		}

		/**
		 * Name of the field in the source table
		 * @return name of the field in the source table
		 */
		public String getSourceField() {
			return sourceField;
		}

		/**
		 * Name of the target table
		 * @return name of the target table
		 */
		public String getTargetTable() {
			return targetTable;
		}
	}
}
