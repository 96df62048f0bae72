/*
 * Builds and runs content-map publishes for tests. Folder, file and page ids are read from the
 * node database or passed in, loaded through the test context's transaction, and queued.
 * initPublishers then creates a CnMapPublisher, either full or given the queued folder and file
 * tasks, publishes objects, and sends each queued page through a PagePublisher. The queues must be
 * filled before initPublishers runs, and commitPublishTransactions depends on the publisher it
 * creates. The class also writes numbered copies of a bundled binary resource and lists the nodes
 * enabled for publishing.
 */
package com.elbedor.contentnode.tests.publish;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.events.DependencyManager;
import com.elbedor.contentnode.factory.ContentNodeFactory;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.publish.CnMapPublisher;
import com.elbedor.contentnode.publish.PagePublisher;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.lib.etc.ContentMap;
import com.elbedor.lib.etc.NodeConfigManager;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.lib.render.RenderResult;
import com.elbedor.testutils.database.SQLUtilException;
import com.elbedor.testutils.database.SQLUtils;
import com.elbedor.testutils.database.SQLUtilsFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

public class PublisherTestDataUtils {

	/**
	 * Folder tasks, each wrapping one folder with the first content map, a null node and -1; they
	 * reach the publisher only on a non-full publish.
	 */
	private List publishFolderObjectTaskQueue = new ArrayList();

	private List publishFileObjectTaskQueue = new ArrayList();

	/**
	 * Holds Page objects rather than tasks; initPublishers updates them one by one whether or not
	 * the publish is full.
	 */
	private List publishPageObjectTaskQueue = new ArrayList();

	private Logger logger;

	public ContentNodePublisherTestContext ctx;

	private SQLUtils nodeSQLUtils;

	/**
	 * Stays null until an initPublishers call finds at least one queued page.
	 */
	private PagePublisher pp;

	private Properties crDBSettings;

	private Properties nodeDBSettings;

	/**
	 * Null until initPublishers runs.
	 */
	private CnMapPublisher cnp;



	public PublisherTestDataUtils(Properties crDBSettings, Properties nodeDBSettings, boolean enableDBFileFromDB) {
		this.crDBSettings = crDBSettings;
		this.nodeDBSettings = nodeDBSettings;

		ctx = new ContentNodePublisherTestContext(crDBSettings, nodeDBSettings, enableDBFileFromDB);

		logger = NodeLogger.getLogger(PublisherTestDataUtils.class);
	}

	public void initPublishers(boolean fullPublish) throws Exception {

		logger.info("Init Publisher");
		// A full publish ignores the folder and file queues; otherwise the publisher is built with
		// them.
		if (fullPublish) {
			cnp = new CnMapPublisher(NodeConfigManager.getConfiguration("nodedb"));
		} else {
			cnp = new CnMapPublisher(NodeConfigManager.getConfiguration("nodedb"), publishFolderObjectTaskQueue,
					publishFileObjectTaskQueue);
		}
		cnp.init();
		// Work phases are initialized only for a full publish.
		if (fullPublish) {
			cnp.initializeWorkPhases();
		}
		// The dependency transaction is started after init and before objects are synced and
		// published, so the publish steps below run inside it.
		DependencyManager.startPublishTransaction(ctx.getContentNodeFactory());

		cnp.syncObjectTypes(null, null);
		cnp.publishObjects(null);
		// With no queued pages, pp is not created here and getPagePublisher returns whatever pp
		// held before.
		if (publishPageObjectTaskQueue.size() > 0) {
			pp = new PagePublisher(NodeConfigManager.getConfiguration("nodedb"), cnp, ContentNodeFactory
					.getInstance("nodedb"));
			for (Iterator it = publishPageObjectTaskQueue.iterator(); it.hasNext();) {

				// Each page gets a fresh RenderResult.
				pp.update(new RenderResult(), (Page) it.next(), false);

			}
		}
	}

	public void commitPublishTransactions() {
		// Requires initPublishers to have run first; before that cnp is null and this call throws
		// a NullPointerException.
		cnp.commit();
	}

	private void startNodeSQLUtils() throws Exception {
		// Opened lazily by the add-all methods the first time one of them runs.
		nodeSQLUtils = SQLUtilsFactory.getSQLUtils(nodeDBSettings);

		nodeSQLUtils.connectDatabase();

	}

	public void stopNodeSQLUtils() throws SQLUtilException {

		// Does nothing when no add-all method has opened the connection.
		if (nodeSQLUtils != null) {
			nodeSQLUtils.disconnectDatabase();
		}

	}

	public void addAllFilesToPublishObjects() throws Exception {
		if (nodeSQLUtils == null) {
			startNodeSQLUtils();
		}
		// Switches to the test database first so the unqualified table name in the next query
		// resolves there.
		nodeSQLUtils.executeQuery("USE " + nodeSQLUtils.getTestDatabase().getDBName());
		ResultSet rs = nodeSQLUtils.executeQuery("select * from contentfile");

		while (rs.next()) {
			// The first column of each row is taken as the file id.
			addFileToPublishObjects(rs.getInt(1));
		}
	}

	public void addAllFoldersToPublishObjects() throws Exception {

		if (nodeSQLUtils == null) {
			startNodeSQLUtils();
		}
		nodeSQLUtils.executeQuery("USE " + nodeSQLUtils.getTestDatabase().getDBName());
		ResultSet rs = nodeSQLUtils.executeQuery("select * from folder");

		while (rs.next()) {
			addFolderToPublishObjects(rs.getInt(1));
		}

	}

	public void addAllPagesToPublishObjects() throws Exception {

		if (nodeSQLUtils == null) {
			startNodeSQLUtils();
		}
		nodeSQLUtils.executeQuery("use " + nodeSQLUtils.getTestDatabase().getDBName());
		// Only pages with status 1 or 2 are queued; other statuses are skipped.
		ResultSet rs = nodeSQLUtils.executeQuery("select * from page where status = 2 or status = 1 ");
		while (rs.next()) {
			addPageToPublishObjects(rs.getInt(1));
		}

	}

	public void addPageToPublishObjects(int id) throws Exception {
		logger.info("Adding Page: "+id);
		addPageToPublishObjects(getPage(id));
	}

	public void addPageToPublishObjects(Page page) throws Exception {

		publishPageObjectTaskQueue.add(page);
	}

	public void addFolderToPublishObjects(int id) throws Exception {
		logger.info("Adding Folder: "+id);
		addFolderToPublishObjects(getFolder(id));
	}

	public void addFolderToPublishObjects(Folder folder) throws NodeException {

		List objects = new ArrayList();

		objects.add(folder);
		Node node = null;
		// The node is passed as null and the last argument as -1; the folder goes in with the
		// first content map, which may be null.
		publishFolderObjectTaskQueue.add(new CnMapPublisher.PublishObjectTask(getContentMap(), node, objects, -1));
	}

	public void addFileToPublishObjects(int id) throws Exception {
		logger.info("Adding File: "+id);
		addFileToPublishObjects(getFile(id));
	}

	public void addFileToPublishObjects(File file) throws Exception {

		List objects = new ArrayList();
		Node node = null;
		objects.add(file);
		// Built the same way as the folder tasks, but queued for files.
		publishFileObjectTaskQueue.add(new CnMapPublisher.PublishObjectTask(getContentMap(), node, objects, -1));
	}



	/**
	 * create the db files 180.bin to 206.bin as copies of content/dbfiles/data.bin
	 */
	public void cloneDBFiles() throws IOException {
		logger.info("creating files");
		// Runs for 180 through 206 inclusive, writing 27 files.
		for (int i = 180; i <= 206; i++) {

			// The resource is reopened on every pass because copy closes the stream it reads.
			InputStream sourceIns = CNPublisherTest.class.getResourceAsStream("content/dbfiles/data.bin");
			if (sourceIns == null) {
				throw new IOException("content/dbfiles/data.bin was not found");
			}

			// The path comes from the resource URL of the test class's package; spaces arrive as
			// %20, so they are decoded before it is used as a file path.
			String fd = CNPublisherTest.class.getResource(".").getFile() + "content/dbfiles/";
			fd = fd.replaceAll("%20", " ");
			java.io.File folder = new java.io.File(fd);
			folder.mkdirs();
			String fn = CNPublisherTest.class.getResource(".").getFile() + "content/dbfiles/" + "/" + i + ".bin";
			fn = fn.replaceAll("%20", " ");
			java.io.File target = new java.io.File(fn);
			logger.info("creating dbfile " + i + ".bin - " + target.getAbsolutePath());

			// Any existing file is deleted and recreated, so each copy starts empty.
			if (target.exists()) {
				target.delete();
			}
			target.createNewFile();
			FileOutputStream fos = new FileOutputStream(target);

			copy(sourceIns, fos);

		}
	}

	/**
	 * copy all data from in to out and close both streams
	 */
	private void copy(InputStream in, OutputStream out) throws IOException {
		// Reads in 256-byte chunks until read returns -1, writing only the bytes actually read.
		byte[] buffer = new byte[256];
		while (true) {
			int bytesRead = in.read(buffer);
			if (bytesRead == -1)
				break;
			out.write(buffer, 0, bytesRead);
		}
		// Both streams are closed here, so callers must not use them afterwards.
		out.close();
		in.close();
	}

	private void copyFile(java.io.File src, java.io.File dest) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(src);
			fos = new FileOutputStream(dest);
			copy(fis, fos);
		} catch (IOException e) {
			logger.info(e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {}
			}

			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {}
			}
		}
	}

	/**
	 * Returns the first content map in the configuration's iteration order, or null when there is
	 * none; that null is then stored in the publish tasks.
	 */
	private ContentMap getContentMap() throws NodeException {
		Collection contentMaps = ctx.getNodeConf().getContentMaps();
		Iterator iter = contentMaps.iterator();
		if (iter.hasNext()) {
			ContentMap contentMap = (ContentMap) iter.next();
			return contentMap;
		}
		return null;
	}

	public PagePublisher getPagePublisher() {
		return pp;
	}

	public Page getPage(int id) throws Exception {

		// Loaded through the test context's transaction, the same one used by the add methods.
		NodeObject objfromDB = ctx.getTransaction().getObject(Page.class, new Integer(id));
		Page mypagefromDB = (Page)objfromDB ;
		
		return mypagefromDB;

	}

	public Folder getFolder(int id) throws Exception {

		NodeObject objfromDB = ctx.getTransaction().getObject(Folder.class, new Integer(id));
		Folder myfolderfromDB = (Folder) objfromDB;

		return myfolderfromDB;

	}

	public File getFile(int id) throws Exception {

		NodeObject objfromDB = ctx.getTransaction().getObject(File.class, new Integer(id));

		File myfilefromdb = (File)objfromDB;	
		return myfilefromdb;

	}

	/**
	 * load the nodes that are enabled for publishing
	 * 
	 * @throws NodeException
	 */
	protected List getPublishedNodes() throws NodeException {

		// Uses the thread's current transaction from TransactionManager, not the test context's.
		Transaction t = TransactionManager.getCurrentTransaction();

		PreparedStatement st = null;
		ResultSet res = null;

		// first we get the ids of all nodes that are eligible for publishing
		Collection nodeIds = new Vector();

		try {
			st = t.prepareStatement("SELECT id FROM node WHERE disable_publish = ?");

			// Selects only nodes whose disable_publish flag is 0.
			st.setInt(1, 0);

			res = st.executeQuery();

			while (res.next()) {
				nodeIds.add(new Integer(res.getInt("id")));
			}
			// All ids are collected first, then loaded in a single getObjects call.
			return TransactionManager.getCurrentTransaction().getObjects(Node.class, nodeIds);
		} catch (SQLException e) {
			throw new NodeException("Error while getting nodes for publishing", e);
		} finally {
			// Result set and statement are closed whether the query returned or threw.
			t.closeResultSet(res);
			t.closeStatement(st);
		}
	}
}
