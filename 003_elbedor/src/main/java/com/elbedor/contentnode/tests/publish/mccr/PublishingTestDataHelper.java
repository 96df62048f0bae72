package com.elbedor.contentnode.tests.publish.mccr;

import com.elbedor.api.lib.cache.PortalCache;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.connector.PortalConnectorFactory;
import com.elbedor.contentnode.etc.ContentNodeHelper;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.tests.rendering.ContentNodeTestContext;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.lib.datasource.mccr.MCCRDatasource;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.sandboxmanager.api.model.SandboxException;
import com.elbedor.testutils.GenericTestUtils;
import com.elbedor.testutils.database.SQLUtils;
import com.elbedor.testutils.database.SQLUtilsFactory;
import com.elbedor.testutils.database.TestDatabase;
import com.elbedor.testutils.database.pool.TestDatabaseRepository;
import com.elbedor.testutils.infrastructure.TestEnvironment;
import com.elbedor.testutils.sandbox.GCNSandbox;

import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.junit.Assert;

/**
 * Helper class for testing publishing inheritted objects
 */
public class PublishingTestDataHelper {

	/**
	 * Properties for contentnode context
	 */
	public Properties contextProperties;

	/**
	 * Properties for SQLUtils to connect to database
	 */
	public Properties sandboxProperties;

	/**
	 * Sandbox that is used for the tests
	 */
	protected GCNSandbox sandbox;

	/**
	 * SQL Utils
	 */
	protected SQLUtils dbUtils;

	/**
	 * Contentnode context
	 */
	protected ContentNodeTestContext context;

	/**
	 * Multichannelling-datasource of the master node
	 */
	protected MCCRDatasource datasource;

	/**
	 * Map of ids of pages, identified by name-appendix
	 */
	protected Map<String, Integer> pageIds = new HashMap<String, Integer>();

	/**
	 * Map of ids of files, identified by name-appendix
	 */
	protected Map<String, Integer> fileIds = new HashMap<String, Integer>();

	/**
	 * Map of ids of images, identified by name-appendix
	 */
	protected Map<String, Integer> imageIds = new HashMap<String, Integer>();

	/**
	 * Map of ids of folders, identified by name-appendix
	 */
	protected Map<String, Integer> folderIds = new HashMap<String, Integer>();

	/**
	 * Master node
	 */
	protected Node master;

	/**
	 * Channel node
	 */
	protected Node channel;

	/**
	 * Set in setUpTestData and dropped in destroySandbox.
	 */
	protected TestDatabase testDatabase;

	/**
	 * Types of inheritance of objects
	 */
	public enum Inheritance {

		/**
		 * Inherited from master
		 */
		INHERITED("i"),

		/**
		 * Localized in channel
		 */
		LOCALIZED("l"),

		/**
		 * Only in channel
		 */
		LOCAL("c");

		/**
		 * A one-letter code that getKey puts in the middle of the key.
		 */
		protected String shortName;

		Inheritance(String shortName) {
			this.shortName = shortName;
		}

		/**
		 * Get the short name
		 * @return short name
		 */
		public String getShortName() {
			return shortName;
		}

		/**
		 * Check whether the combination of inheritance and object properties is usable
		 * @param feature object property
		 * @param force object property
		 * @param dependency object property
		 * @return true if the combination is usable, false if not
		 */
		public boolean allows(MCSetting feature, MCSetting force, MCSetting dependency) {
			// INHERITED accepts only a force setting of MASTER or NONE. LOCAL needs all three
			// settings to be CHANNEL or NONE. LOCALIZED accepts any combination.
			switch(this) {
			case INHERITED:
				if (force == MCSetting.MASTER || force == MCSetting.NONE) {
					return true;
				} else {
					return false;
				}
			case LOCALIZED:
				return true;

			case LOCAL:
				if (feature != MCSetting.CHANNEL && feature != MCSetting.NONE) {
					return false;
				}
				if (force != MCSetting.CHANNEL && force != MCSetting.NONE) {
					return false;
				}
				if (dependency != MCSetting.CHANNEL && dependency != MCSetting.NONE) {
					return false;
				}
				return true;
			}
			// Reached by no current constant, since each case returns. The compiler still needs a
			// return after the switch.
			return false;
		}
	}

	/**
	 * Types of multichannelling-settings
	 */
	public enum MCSetting {
		/**
		 * Activate in master only
		 */
		MASTER("m"),

		/**
		 * Activate in channel only
		 */
		CHANNEL("c"),

		/**
		 * Activate in master and channel
		 */
		BOTH("b"),

		/**
		 * Do not activate in any node
		 */
		NONE("n");

		/**
		 * A one-letter code that getKey puts first in the key.
		 */
		protected String shortName;

		MCSetting(String shortName) {
			this.shortName = shortName;
		}

		/**
		 * True if activated in master, false if not
		 * @return true for BOTH and MASTER
		 */
		public boolean inMaster() {
			return this == MASTER || this == BOTH;
		}

		/**
		 * True if activated in channel, false if not
		 * @return true for BOTH and CHANNEL
		 */
		public boolean inChannel() {
			return this == CHANNEL || this == BOTH;
		}

		/**
		 * Get the short name
		 * @return short name
		 */
		public String getShortName() {
			return shortName;
		}
	}

	/**
	 * Types of objects
	 */
	public enum ObjectType {
		/**
		 * Page
		 */
		PAGE("page"),

		/**
		 * Image
		 */
		IMAGE("image"),

		/**
		 * File
		 */
		FILE("file"),

		/**
		 * Folder
		 */
		FOLDER("folder");

		/**
		 * The full type word that getKey appends last, such as "page" or "folder".
		 */
		private String shortName;

		ObjectType(String shortName) {
			this.shortName = shortName;
		}

		/**
		 * Get the short name
		 * @return short name
		 */
		public String getShortName() {
			return shortName;
		}
	}

	/**
	 * Get collection of test parameters (arrays of 3 objects [{@link MCSetting}, {@link Inheritance}, {@link ObjectType}])
	 * @return test parameters
	 */
	public static Collection<Object[]> getTestParameters() {

		// Yields 17 rows. Pages give 8: 2 for LOCAL, 2 for INHERITED and all 4 settings for
		// LOCALIZED. Files, images and folders give 3 each, one per inheritance. Each row's getKey
		// value is distinct, so the id maps never overwrite an entry.
		Collection<Object[]> testData = new Vector<Object[]>();
		for (Inheritance inheritance : Inheritance.values()) {
			for (ObjectType objectType : ObjectType.values()) {
				if (objectType == ObjectType.PAGE) {
					// pages get several online status variants, depending on the inheritance
					MCSetting[] onlineStatusVariants = null;
					if (inheritance == Inheritance.LOCAL) {
						// exists only in channel
						onlineStatusVariants = new MCSetting[] { MCSetting.CHANNEL, MCSetting.NONE };
					} else if (inheritance == Inheritance.INHERITED) {
						// exists only in master
						onlineStatusVariants = new MCSetting[] { MCSetting.MASTER, MCSetting.NONE };
					} else {
						onlineStatusVariants = MCSetting.values();
					}
					for (MCSetting onlineStatus : onlineStatusVariants) {
						testData.add(new Object[] { onlineStatus, inheritance, objectType });
					}
				} else {
					// other objects (files, images, folders) get exactly one setting per inheritance
					switch (inheritance) {
					case INHERITED:
						testData.add(new Object[] { MCSetting.MASTER, inheritance, objectType });
						break;
					case LOCALIZED:
						testData.add(new Object[] { MCSetting.BOTH, inheritance, objectType });
						break;
					case LOCAL:
						testData.add(new Object[] { MCSetting.CHANNEL, inheritance, objectType });
						break;
					default:
						break;
					}
				}
			}
		}
		return testData;
	}

	/**
	 * Prepare the sandbox
	 * @throws Exception
	 */
	public void prepareSandbox() throws Exception {
		GenericTestUtils.initConfigPathForCache();
		GenericTestUtils.initLog4j();

        contextProperties = new Properties();

        // The random hash gives each run its own tmp paths for dbfiles, filepath and nodepath.
        String prefix = "random_" + TestEnvironment.getRandomHash(5);

        contextProperties.setProperty("config.dbfiles", "/tmp/" + prefix + "PublishingTestDataHelper/content/dbfiles");
        contextProperties.setProperty("filepath", "/tmp/" + prefix + "PublishingTestDataHelper");
        contextProperties.setProperty("contentnode.nodepath", "/tmp/" + prefix + "PublishingTestDataHelper");

		// DEBUGGING properties
		contextProperties.put("contentnode.db.settings.url", "jdbc:mysql://qa-db.example:35059/multichannelling_tests_autocreate?characterEncoding=UTF8");
		contextProperties.put("contentnode.db.settings.login", "node");
		contextProperties.put("contentnode.maxfilesize", "1048576");
		contextProperties.put("contentnode.feature.symlink_files", "False");
		contextProperties.put("contentnode.feature.persistentscheduler", "True");
		contextProperties.put("contentnode.global.config.mailhost", "mail.example");
		contextProperties.put("contentnode.feature.inbox_to_email_optional", "false");
		contextProperties.put("contentnode.feature.inbox_to_email", "false");
		contextProperties.put("contentnode.feature.multichannelling", "true");
        // END DEBUGGING STUFF

        sandbox = new GCNSandbox();

        sandbox.reserve();

        sandboxProperties = sandbox.setupGCNBare();

		sandbox.transferLocalGCNChangelog();

		sandbox.executeGCNChangelog();

		sandbox.createGCNSnapshot(false, false, false);

		// These overwrite the debugging url and login set above with the reserved sandbox's
		// values. They must come after setupGCNBare, which is what returns the sandbox properties.
		contextProperties.setProperty("contentnode.db.settings.url", sandboxProperties.getProperty("url") + "?characterEncoding=UTF8");
		contextProperties.setProperty("contentnode.db.settings.login", sandboxProperties.getProperty("username"));
		contextProperties.setProperty("gcnConfigKey", "http://" + sandbox.getHostname() + "/.Node/?do=24");
		// This lists the driver names. The two properties that follow give one driver class for
		// each listed name.
		contextProperties.setProperty("contentnode.global.config.contentrepository_driverclass", "__GTX__ARRAY__ mysql,hsql");
		contextProperties.setProperty("contentnode.global.config.contentrepository_driverclass.mysql", "com.mysql.jdbc.Driver");
		contextProperties.setProperty("contentnode.global.config.contentrepository_driverclass.hsql", "org.hsqldb.jdbcDriver");

		// Restores the snapshot taken before the context properties were set, so every run starts
		// from the same database state.
		sandbox.restoreGCNSnapshot();

		// clear the nodeobject cache
		PortalCache.getCache("elbedor-nodeobjects").clear();

		dbUtils = SQLUtilsFactory.getSQLUtils(sandboxProperties);

		dbUtils.connectDatabase();
		// Clears logcmd, so the test starts with no log entries from the sandbox setup.
		dbUtils.executeQueryManipulation("DELETE FROM logcmd");

		// create contentnode context
		context = new ContentNodeTestContext(true, contextProperties);

		// The language id is set before createRealDBFiles and before any object is created through
		// the context.
		ContentNodeHelper.setLanguageId(1);

		// create the real files in the system
		context.createRealDBFiles(dbUtils, sandbox);
	}

	/**
	 * Destroy the sandbox
	 * @throws Exception
	 */
	public void destroySandbox() throws Exception {
		// Each cleanup step checks for null, so destroySandbox also works after a prepareSandbox
		// that failed part way.
		if (context != null) {
			context.clearNodeObjectCache();
		}

		if (dbUtils != null) {
			dbUtils.disconnectDatabase();
		}

		// This is checked only after the cache and database connection have been released. Those
		// steps still run when the sandbox is missing.
		if (sandbox == null) {
			throw new SandboxException("Could not free sandbox. This may be happening when the sandbox could not "
					+ "reserved during the setuponce.");
		}

		// The snapshot is restored before the sandbox is freed, so the next user gets it in its
		// snapshot state.
		sandbox.restoreGCNSnapshot();
		sandbox.free();

		// remove the database from test database instances
		SQLUtils sqlUtils = SQLUtilsFactory.getSQLUtils(testDatabase);
		sqlUtils.connectDatabase();
		sqlUtils.removeDatabase();
		sqlUtils.disconnectDatabase();
	}

	/**
	 * Get the key for the given inheritance and multichannelleing options
	 * @param onlineStatus online status
	 * @param inheritance inheritance
	 * @param objectType object type
	 * @return key
	 */
	public static String getKey(MCSetting onlineStatus, Inheritance inheritance, ObjectType objectType) {
		// The key is the online status, inheritance and type short names joined with nothing
		// between them. For example, MASTER, LOCALIZED and PAGE give "mlpage", and CHANNEL, LOCAL
		// and FILE give "ccfile". Inheritance and MCSetting both use "c", but their fixed
		// positions keep the keys apart.
		StringBuffer key = new StringBuffer();
		key.append(onlineStatus.getShortName());
		key.append(inheritance.getShortName());
		key.append(objectType.getShortName());
		return key.toString();
	}

	/**
	 * Set up the test data
	 * @param runPublishProcess true when the initial publish process shall be run, false if not
	 * @param instantPublishing true for instantpublishing, false if not
	 * @throws Exception
	 */
	public void setUpTestData(boolean runPublishProcess, boolean instantPublishing) throws Exception {
		// create database and structure
		testDatabase = TestDatabaseRepository.getMySQLNewStableDatabase();
		SQLUtils sqlUtils = SQLUtilsFactory.getSQLUtils(testDatabase);
		sqlUtils.connectDatabase();
		try {
			// The random name is set before createDatabase, so each run creates its own database.
			testDatabase.setRandomDatabasename(getClass().getSimpleName());
			sqlUtils.createDatabase();
		} finally {
			sqlUtils.disconnectDatabase();
		}

		// create master and channel node
		master = createNode("masterNode", "masterNode", instantPublishing);
		// The master is created first, because the channel's root folder takes the master's root
		// folder as its channel master.
		channel = createChannel(master, "channelNode", "channelNode", instantPublishing);

		context.startTransaction();

		// do the first publish process
		Assert.assertEquals("Check publish status", 0, context.publish(true).getReturnCode());

		// create a template which will be used for all pages
		Template template = createTemplate(master.getFolder());

		Collection<Object[]> testParameters = getTestParameters();
		for (Object[] params: testParameters) {
			MCSetting onlineStatus = (MCSetting) params[0];
			Inheritance inheritance = (Inheritance) params[1];
			ObjectType objectType = (ObjectType) params[2];

			String key = getKey(onlineStatus, inheritance, objectType);

			switch (objectType) {
			case PAGE:
				// A page id that does not convert to an Integer is stored as null. A later
				// getTestPage would then look up a null id.
				pageIds.put(key, ObjectTransformer.getInteger(createPage(template, onlineStatus, inheritance, objectType).getId(), null));
				break;
			case FILE:
				fileIds.put(key, ObjectTransformer.getInteger(createFile(template, onlineStatus, inheritance, objectType).getId(), null));
				break;
			case IMAGE:
				imageIds.put(key, ObjectTransformer.getInteger(createImage(template, onlineStatus, inheritance, objectType).getId(), null));
				break;
			case FOLDER:
				folderIds.put(key, ObjectTransformer.getInteger(createFolder(template, onlineStatus, inheritance, objectType).getId(), null));
				break;
			}
		}

		if (runPublishProcess) {
			// create a new transaction (which simulates the next request) and run publish process
			context.startTransaction();
			Assert.assertEquals("Check publish status", 0, context.publish(true).getReturnCode());
		}
	}

	/**
	 * Get the testpage with given multichannelling and inheritance
	 * @param onlineStatus online status
	 * @param inheritance inheritance
	 * @param objectType object type
	 * @return testpage
	 * @throws Exception
	 */
	public Page getTestPage(MCSetting onlineStatus, Inheritance inheritance, ObjectType objectType) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		// A key that was never created gives a null id, because only combinations from
		// getTestParameters are stored.
		Integer pageId = pageIds.get(getKey(onlineStatus, inheritance, objectType));
		return t.getObject(Page.class, pageId);
	}

	/**
	 * Get the testfile with given multichannelling and inheritance
	 * @param onlineStatus online status
	 * @param inheritance inheritance
	 * @param objectType object type
	 * @return testfile
	 * @throws Exception
	 */
	public File getTestFile(MCSetting onlineStatus, Inheritance inheritance, ObjectType objectType) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Integer fileId = fileIds.get(getKey(onlineStatus, inheritance, objectType));
		return t.getObject(File.class, fileId);
	}

	/**
	 * Get the testimage with given multichannelling and inheritance
	 * @param onlineStatus online status
	 * @param inheritance inheritance
	 * @param objectType object type
	 * @return testimage
	 * @throws Exception
	 */
	public ImageFile getTestImage(MCSetting onlineStatus, Inheritance inheritance, ObjectType objectType) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Integer imageId = imageIds.get(getKey(onlineStatus, inheritance, objectType));
		return t.getObject(ImageFile.class, imageId);
	}

	/**
	 * Get the testfolder with given multichannelling and inheritance
	 * @param onlineStatus online status
	 * @param inheritance inheritance
	 * @param objectType object type
	 * @return testfolder
	 * @throws Exception
	 */
	public Folder getTestFolder(MCSetting onlineStatus, Inheritance inheritance, ObjectType objectType) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Integer folderId = folderIds.get(getKey(onlineStatus, inheritance, objectType));
		return t.getObject(Folder.class, folderId);
	}

	/**
	 * Create a template in the given folder
	 * @param folder
	 * @return template
	 * @throws Exception
	 */
	public Template createTemplate(Folder folder) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Template template = t.createObject(Template.class);

		template.setName("Template using file");
		template.setMlId(1);
		template.setSource("<node file>");
		template.setFolderId(folder.getId());
		template.save();
		// Committed here, so the template has an id before pages reference it with setTemplateId.
		t.commit(false);

		return template;
	}

	/**
	 * Create a page 
	 * @param template template for the page
	 * @param onlineStatus online status
	 * @param inheritance page inheritance
	 * @param objectType object type to create
	 * @return created page
	 * @throws Exception
	 */
	public Page createPage(Template template, MCSetting onlineStatus, Inheritance inheritance, ObjectType objectType) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		String nameAppendix = getKey(onlineStatus, inheritance, objectType);

		// create page
		Page page = t.createObject(Page.class);

		// Every page uses the one template that setUpTestData creates in the master root folder.
		page.setTemplateId(template.getId(), true);
		page.setName("Page " + nameAppendix);

		if (inheritance == Inheritance.LOCAL) {
			// create in channel
			page.setFolderId(channel.getFolder().getId());
			// A null channel set id makes the page a new object that exists only in the channel.
			page.setChannelInfo(channel.getId(), null);
		} else {
			// create in master
			page.setFolderId(master.getFolder().getId());
		}

		// The page is saved and committed before any copy is made, so getChannelSetId on it is
		// already set when the localized copy is created.
		page.save();
		t.commit(false);

		// reset cache
		t.getAttributes().put("publishedobjects", null);
		t.getAttributes().put("publishedobjectspernode", null);

		// create localized (optionally)
		Page localizedPage = null;
		if (inheritance == Inheritance.LOCALIZED) {
			localizedPage = page.copy();
			// The copy takes the master page's channel set id, which ties it to that page as its
			// localized version in the channel.
			localizedPage.setChannelInfo(channel.getId(), page.getChannelSetId());
			localizedPage.save();
			t.commit(false);

			// reset cache
			t.getAttributes().put("publishedobjects", null);
			t.getAttributes().put("publishedobjectspernode", null);
		}

		// put page/localized page online/offline
		switch (onlineStatus) {
		case MASTER:
			page.publish();
			if (localizedPage != null) {
				localizedPage.takeOffline();
			}
			break;
		case CHANNEL:
			if (inheritance == Inheritance.LOCAL) {
				page.publish();
			} else {
				page.takeOffline();
			}
			if (localizedPage != null) {
				localizedPage.publish();
			}
			break;
		case BOTH:
			page.publish();
			if (localizedPage != null) {
				localizedPage.publish();
			}
			break;
		case NONE:
			page.takeOffline();
			if (localizedPage != null) {
				localizedPage.takeOffline();
			}
			break;
		}

		// The publish and takeOffline changes are committed together here, after the switch.
		t.commit(false);

		// reset cache
		t.getAttributes().put("publishedobjects", null);
		t.getAttributes().put("publishedobjectspernode", null);

		return page;
	}

	/**
	 * Create a file 
	 * @param template template for the page
	 * @param onlineStatus online status
	 * @param inheritance page inheritance
	 * @param objectType object type to create
	 * @return created file
	 * @throws Exception
	 */
	public File createFile(Template template, MCSetting onlineStatus, Inheritance inheritance, ObjectType objectType) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// For files, images and folders the online status only becomes part of the name. Nothing
		// is published or taken offline here.
		String nameAppendix = getKey(onlineStatus, inheritance, objectType);

		// create file
		File file = t.createObject(File.class);
		file.setFileStream(new ByteArrayInputStream("This is the file contents".getBytes("UTF-8")));
		file.setName("textfile_" + nameAppendix.toString() + ".txt");

		// put file in folders and channels according to inheritance
		if (inheritance == Inheritance.LOCAL) {
			// create in channel
			file.setFolderId(channel.getFolder().getId());
			file.setChannelInfo(channel.getId(), null);
		} else {
			// create in master
			file.setFolderId(master.getFolder().getId());
		}

		file.save();
		t.commit(false);

		// reset cache
		t.getAttributes().put("publishedobjects", null);
		t.getAttributes().put("publishedobjectspernode", null);

		// create localized (optionally)
		File localizedFile = null;
		if (inheritance == Inheritance.LOCALIZED) {
			localizedFile = file.copy();
			// The copy shares the master file's channel set id and is placed in the channel, which
			// makes it the localized file.
			localizedFile.setChannelInfo(channel.getId(), file.getChannelSetId());
			localizedFile.save();
			t.commit(false);

			// reset cache
			t.getAttributes().put("publishedobjects", null);
			t.getAttributes().put("publishedobjectspernode", null);
		}

		return file;
	}

	/**
	 * Create an image 
	 * @param template template for the page
	 * @param onlineStatus online status
	 * @param inheritance page inheritance
	 * @param objectType object type to create
	 * @return created image
	 * @throws Exception
	 */
	public ImageFile createImage(Template template, MCSetting onlineStatus, Inheritance inheritance, ObjectType objectType) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		String nameAppendix = getKey(onlineStatus, inheritance, objectType);

		// create file
		ImageFile file = t.createObject(ImageFile.class);
		file.setFileStream(GenericTestUtils.getPictureResource("blume.jpg"));
		file.setName("blume_" + nameAppendix.toString() + ".jpg");

		// put file in folders and channels according to inheritance
		if (inheritance == Inheritance.LOCAL) {
			// create in channel
			file.setFolderId(channel.getFolder().getId());
			file.setChannelInfo(channel.getId(), null);
		} else {
			// create in master
			file.setFolderId(master.getFolder().getId());
		}

		file.save();
		t.commit(false);

		// reset cache
		t.getAttributes().put("publishedobjects", null);
		t.getAttributes().put("publishedobjectspernode", null);

		// create localized (optionally)
		ImageFile localizedFile = null;
		if (inheritance == Inheritance.LOCALIZED) {
			localizedFile = file.copy();
			localizedFile.setChannelInfo(channel.getId(), file.getChannelSetId());
			localizedFile.save();
			t.commit(false);

			// reset cache
			t.getAttributes().put("publishedobjects", null);
			t.getAttributes().put("publishedobjectspernode", null);
		}

		return file;
	}


	/**
	 * Create a folder 
	 * @param template template for the page
	 * @param onlineStatus online status
	 * @param inheritance folder inheritance
	 * @param objectType object type to create
	 * @return created folder
	 * @throws Exception
	 */
	public Folder createFolder(Template template, MCSetting onlineStatus, Inheritance inheritance, ObjectType objectType) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		String nameAppendix = getKey(onlineStatus, inheritance, objectType);

		// create folder
		Folder folder = t.createObject(Folder.class);
		folder.setName("folder_" + nameAppendix.toString() + ".jpg");

		// put folder in folders and channels according to inheritance
		if (inheritance == Inheritance.LOCAL) {
			// create in channel
			folder.setMotherId(channel.getFolder().getId());
			folder.setChannelInfo(channel.getId(), null);
		} else {
			// create in master
			folder.setMotherId(master.getFolder().getId());
		}

		folder.save();
		t.commit(false);

		// reset cache
		t.getAttributes().put("publishedobjects", null);
		t.getAttributes().put("publishedobjectspernode", null);

		// create localized (optionally)
		Folder localizedFolder = null;
		if (inheritance == Inheritance.LOCALIZED) {
			localizedFolder = folder.copy();
			localizedFolder.setChannelInfo(channel.getId(), folder.getChannelSetId());
			localizedFolder.save();
			t.commit(false);

			// reset cache
			t.getAttributes().put("publishedobjects", null);
			t.getAttributes().put("publishedobjectspernode", null);
		}

		return folder;
	}

	/**
	 * Create the datasource for the master node
	 * @return master node datasource properties
	 * @throws Exception
	 */
	private Map<String, String> createDatasource() throws Exception {
		// Both maps start from the test database settings. handleProperties gets only the type,
		// while dsProperties also gets the repair, sanity-check and multichannelling flags.
		Map<String, String> handleProperties = testDatabase.getSettingsMap();

		handleProperties.put("type", "jdbc");

		// datasource properties
		Map<String, String> dsProperties = new HashMap<String, String>(handleProperties);

		// make sure that repair and sanitycheck are turned on
		dsProperties.put("autorepair2", "true");
		dsProperties.put("sanitycheck2", "true");
		dsProperties.put("multichannelling", "true");
		// This datasource is shared by all assert methods, which switch its channel before each
		// lookup.
		datasource = (MCCRDatasource) PortalConnectorFactory
				.createMultichannellingDatasource(handleProperties, dsProperties);
		Assert.assertNotNull("Check whether datasource was created", datasource);

		return dsProperties;
	}

	/**
	 * Create a node
	 * @param hostName hostname of the node
	 * @param name name of the node root folder
	 * @param instantPublishing true for instant publishing in the contentrepository, false if not
	 * @return node
	 * @throws Exception
	 */
	public Node createNode(String hostName, String name, boolean instantPublishing) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// create node
		Node node = t.createObject(Node.class);

		// Configure and save it
		node.setHostname(hostName);
		node.setPublishDir("/");
		node.setPublishFilesystem(true);

		// create root folder
		Folder rootFolder = t.createObject(Folder.class);

		// Associate it to the node
		node.setFolder(rootFolder);

		// Set up the root folders
		rootFolder.setName(name);
		rootFolder.setPublishDir("/");

		// Save both objects
		node.save();
		t.commit(false);

		// create datasource
		Map<String, String> handleProperties = createDatasource();

		ContentRepository cr = t.createObject(ContentRepository.class);
		cr.setName(name);
		cr.setInstantPublishing(instantPublishing);
		cr.setMultichannelling(true);
		// The contentrepository is saved before the node references it, so cr.getId() below is
		// already assigned.
		cr.save();

		node.setPublishContentmap(true);
		node.setContentrepositoryId(cr.getId());
		node.save();

		t.commit(false);

		// point the contentrepository to the test database
		DBUtils.executeUpdate("UPDATE contentrepository SET dbtype = ?, url = ?, username = ?, password = ? WHERE id = ?",
				new Object[] { "mysql", handleProperties.get("url"), handleProperties.get("username"), handleProperties.get("passwd"), cr.getId() });

		// Returns the node loaded by id from the transaction rather than the instance edited
		// above.
		return t.getObject(Node.class, node.getId());
	}

	/**
	 * Create a channel
	 * @param master master of the channel
	 * @param hostName hostname of the channel
	 * @param name name of the channel root folder
	 * @param instantPublishing not used
	 * @return channel
	 * @throws Exception
	 */
	public Node createChannel(Node master, String hostName, String name, boolean instantPublishing) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// create channel
		Node node = t.createObject(Node.class);

		// Configure and save it
		node.setHostname(hostName);
		node.setPublishDir("/");
		node.setPublishFilesystem(true);
		node.setPublishContentmap(true);

		// create root folder
		Folder rootFolder = t.createObject(Folder.class);

		// Associate it to the node
		node.setFolder(rootFolder);

		// Set up the root folders
		rootFolder.setName(name);
		rootFolder.setPublishDir("/");

		// Channel for the master's root folder
		Folder masterRootFolder = master.getFolder();

		// Linking the root folder to the master's root folder makes this node a channel of the
		// master.
		rootFolder.setChannelMaster(masterRootFolder);


		// Save both objects
		node.save();
		t.commit(false);

		return t.getObject(Node.class, node.getId());
	}

	/**
	 * Assert the the given file exists/not exists in the contentrepository of the given node
	 * @param node node
	 * @param file file
	 * @param expected expected value (true if file shall exist in contentrepository, false if not)
	 * @throws Exception
	 */
	public void assertFileInContentrepository(Node node, File file, boolean expected) throws Exception {
		Assert.assertNotNull(node + " has no datasource", datasource);
		// The channel is set before the lookup, so the object is resolved as that node sees it. A
		// node id that does not convert gives channel 0.
		datasource.setChannel(ObjectTransformer.getInt(node.getId(), 0));
		// The content id is the prefix and the object id joined by a dot. For example, file 42 is
		// looked up as "10008.42".
		Resolvable crFile = PortalConnectorFactory.getContentObject("10008." +  file.getId(), datasource);
		if (expected) {
			Assert.assertNotNull("File " + file + " must exist in cr of " + node, crFile);
		} else {
			Assert.assertNull("File " + file + " must not exist in cr of " + node, crFile);
		}
	}

	/**
	 * Assert the the given page exists/not exists in the contentrepository of the given node
	 * @param node node
	 * @param page page
	 * @param expected expected value (true if page shall exist in contentrepository, false if not)
	 * @throws Exception
	 */
	public void assertPageInContentrepository(Node node, Page page, boolean expected) throws Exception {
		datasource.setChannel(ObjectTransformer.getInt(node.getId(), 0));
		Assert.assertNotNull(node + " has no datasource", datasource);
		// Pages are looked up with the 10007 prefix, for example "10007.42".
		Resolvable crPage = PortalConnectorFactory.getContentObject("10007." +  page.getId(), datasource);
		if (expected) {
			Assert.assertNotNull("Page " + page + " must exist in cr of " + node, crPage);
		} else {
			Assert.assertNull("Page " + page + " must not exist in cr of " + node, crPage);
		}
	}

	/**
	 * Assert the the given folder exists/not exists in the contentrepository of the given node
	 * @param node node
	 * @param folder folder
	 * @param expected expected value (true if folder shall exist in contentrepository, false if not)
	 * @throws Exception
	 */
	public void assertFolderInContentrepository(Node node, Folder folder, boolean expected) throws Exception {
		Assert.assertNotNull(node + " has no datasource", datasource);
		datasource.setChannel(ObjectTransformer.getInt(node.getId(), 0));
		// Folders are looked up with the 10002 prefix, for example "10002.42".
		Resolvable crFolder = PortalConnectorFactory.getContentObject("10002." +  folder.getId(), datasource);
		if (expected) {
			Assert.assertNotNull("Folder " + folder + " must exist in cr of " + node, crFolder);
		} else {
			Assert.assertNull("Folder " + folder + " must not exist in cr of " + node, crFolder);
		}
	}

	public Node getChannel() {
		return channel;
	}

	public Node getMaster() {
		return master;
	}
}
