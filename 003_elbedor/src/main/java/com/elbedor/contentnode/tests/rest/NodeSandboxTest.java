/*
 * Tests node handling against a test database supplied by the DBTestContext rule, using the object
 * layer, the REST NodeResource, direct SQL and the publish run. Most tests create objects in the
 * current transaction, commit them, then check the result in a second way: a REST load after
 * clearing caches, a raw row read, or published files and their content on disk. The two binary
 * directory tests build the same chain of construct, template, file and page so that publishing
 * renders one file link. Before each test, setUp switches off publishing for every node row
 * present at that moment.
 */
package com.elbedor.contentnode.tests.rest;

import static com.elbedor.contentnode.tests.assertj.GCNAssertions.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elbedor.api.lib.cache.PortalCache;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.ContentTag;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Part;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.parttype.FileURLPartType;
import com.elbedor.contentnode.object.parttype.PartType;
import com.elbedor.contentnode.rest.model.response.NodeLoadResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.resource.NodeResource;
import com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.lib.db.SQLExecutor;
import com.elbedor.lib.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Tests for nodes.
 */
public class NodeSandboxTest {

	/**
	 * The rule provides the database, the transaction context and the publish directory that every
	 * test and setUp uses through testContext.
	 */
	@Rule
	public DBTestContext testContext = new DBTestContext();

	/**
	 * The UPDATE has no WHERE clause, so it changes each node row that exists when it runs; nodes
	 * created later inside a test are not affected by it.
	 */
	@Before
	public void setUp() throws Exception {
		// disable publishing
		testContext.getDBSQLUtils().executeQueryManipulation("UPDATE node SET disable_publish = 1, publish_fs = 0, publish_contentmap = 0");
	}
	
	/**
	 * Test setting default folders for a node
	 */
	@Test
	public void testDefaultFolders() throws Exception {
		// The same transaction t is used for creating, committing and reloading, because
		// commit(false) is followed by further use of t.
		Transaction t = TransactionManager.getCurrentTransaction();
		NodeResource nodeResource = ContentNodeRESTUtils.getNodeResource();

		Node node = ContentNodeTestDataUtils.createNode("New testing Node", "host", "/Content.Node", null, false, false, false);
		Integer nodeId = node.getId();

		// Both folders are saved and committed before they are set on the node, so that they have
		// ids to compare against later.
		Folder fileFolder = t.createObject(Folder.class);
		fileFolder.setNodeId(node.getId());
		fileFolder.setName("Default File Folder");
		fileFolder.setPublishDir("/");
		fileFolder.save();
		Folder imageFolder = t.createObject(Folder.class);
		imageFolder.setNodeId(node.getId());
		imageFolder.setName("Default Image Folder");
		imageFolder.setPublishDir("/");
		imageFolder.save();
		t.commit(false);

		// The ids are kept as Object so that they can be compared both with the REST model values
		// and with the raw rs.getObject results.
		Object fileFolderId = fileFolder.getId();
		Object imageFolderId = imageFolder.getId();

		// The node is loaded again with the flag true before its setters and save are called, and
		// the result replaces the instance returned by createNode.
		node = t.getObject(Node.class, node.getId(), true);
		node.setDefaultFileFolder(fileFolder);
		node.setDefaultImageFolder(imageFolder);

		node.save();
		t.commit(false);
		// Both the level 2 cache and the node object cache are cleared, so the following REST get
		// has to read the saved default folders rather than a cached node.
		t.clearLevel2Cache();
		PortalCache.getCache("elbedor-nodeobjects").clear();

		// The id is passed as a string, as the resource's get expects; false is its second
		// argument.
		NodeLoadResponse nodeLoad = nodeResource.get(ObjectTransformer.getString(nodeId, null), false);

		assertEquals("Check response code", ResponseCode.OK, nodeLoad.getResponseInfo().getResponseCode());
		assertEquals("Check default file folder", fileFolderId, nodeLoad.getNode().getDefaultFileFolderId());
		assertEquals("Check default image folder", imageFolderId, nodeLoad.getNode().getDefaultImageFolderId());

		// Reading the node row directly confirms that save wrote both folder ids into the
		// default_file_folder_id and default_image_folder_id columns, and not only into a cached
		// object.
		DBUtils.executeStatement("SELECT * FROM node WHERE id = ?", new SQLExecutor() {
			@Override
			public void prepareStatement(PreparedStatement stmt) throws SQLException {
				stmt.setObject(1, nodeId);
			}

			@Override
			public void handleResultSet(ResultSet rs) throws SQLException, NodeException {
				// A missing row fails the test rather than passing with no assertions run.
				if (rs.next()) {
					assertEquals("Check default file folder id in DB", fileFolderId, rs.getObject("default_file_folder_id"));
					assertEquals("Check default image folder id in DB", imageFolderId, rs.getObject("default_image_folder_id"));
				} else {
					fail("Did not find data for node " + nodeId);
				}
			}
		});

		// Setting both default folders to null and repeating the save, commit and cache clearing
		// checks that the REST model then returns null for both ids.
		node = t.getObject(Node.class, nodeId, true);
		node.setDefaultFileFolder(null);
		node.setDefaultImageFolder(null);

		node.save();
		t.commit(false);
		t.clearLevel2Cache();
		PortalCache.getCache("elbedor-nodeobjects").clear();

		nodeLoad = nodeResource.get(ObjectTransformer.getString(nodeId, null), false);

		assertEquals("Check response code", ResponseCode.OK, nodeLoad.getResponseInfo().getResponseCode());
		assertNull("Check default file folder", nodeLoad.getNode().getDefaultFileFolderId());
		assertNull("Check default image folder", nodeLoad.getNode().getDefaultImageFolderId());
	}

	/**
	 * Test UTF-8 and default editor
	 */
	@Test
	public void testDefaultEditor() throws NodeException {
		// The node and its root folder are created and saved inside Trx.supply, which returns the
		// node for the assertions after the lambda.
		Node newNode = Trx.supply(t -> {
			Node node = t.createObject(Node.class);
			Folder root = t.createObject(Folder.class);
			root.setName("Test node");
			root.setPublishDir("/");
			node.setFolder(root);
			node.setPublishDir("/");
			node.setHostname("testhost");
			node.save();

			return node;
		});

		// No encoding or editor version is set on the node, so these checks are on the values the
		// node gets on creation: UTF-8 and editor version 1.
		assertThat(newNode).as("Created node").isUtf8();
		assertThat(newNode).as("Created node").hasEditorversion(1);
	}

	/**
	 * Tests Node.isChannelOf.
	 */
	@Test
	public void testIsChannelOf() throws Exception {
		NodeResource nodeResource = ContentNodeRESTUtils.getNodeResource();
		// A chain of three nodes is built: firstChannel has master as its parent, and
		// secondChannel has firstChannel as its parent.
		Node master = ContentNodeTestDataUtils.createNode("Master", "masterhost", "/", null, false, false, false);
		Node firstChannel = ContentNodeTestDataUtils.createChannel(master, "1. Channel", "firstchannel", "/");
		Node secondChannel = ContentNodeTestDataUtils.createChannel(firstChannel, "2. Channel", "secondchannel", "/");

		NodeLoadResponse nodeLoad = nodeResource.get(ObjectTransformer.getString(master.getId(), null), false);
		assertEquals("Check response code", ResponseCode.OK, nodeLoad.getResponseInfo().getResponseCode());
		// For the master, both inheritedFromId and masterNodeId are expected to be its own id.
		assertEquals("The master should have a inherted from id which points to itself.", master.getId(), nodeLoad.getNode().getInheritedFromId());
		assertEquals("The master should have a master id which points to itself.", master.getId(), nodeLoad.getNode().getMasterNodeId());

		nodeLoad = nodeResource.get(ObjectTransformer.getString(firstChannel.getId(), null), false);
		assertEquals("Check response code", ResponseCode.OK, nodeLoad.getResponseInfo().getResponseCode());
		// For firstChannel, both ids are expected to be the master's id, since its direct parent
		// is the master.
		assertEquals("The first channel should have a inherted from id which points to itself.", master.getId(), nodeLoad.getNode().getInheritedFromId());
		assertEquals("The first channel should have a master id which points to the master.", master.getId(), nodeLoad.getNode().getMasterNodeId());

		nodeLoad = nodeResource.get(ObjectTransformer.getString(secondChannel.getId(), null), false);
		assertEquals("Check response code", ResponseCode.OK, nodeLoad.getResponseInfo().getResponseCode());
		// For secondChannel, inheritedFromId is its direct parent firstChannel, while masterNodeId
		// skips to the top of the chain, the master.
		assertEquals("The second channel should have a inherted from id which points to the first channel.", firstChannel.getId(), nodeLoad.getNode().getInheritedFromId());
		assertEquals("The second channel should have a master id which points to the master.", master.getId(), nodeLoad.getNode().getMasterNodeId());

		assertFalse("Check whether" + master + " is no channel", master.isChannel());
		assertTrue("Check whether" + firstChannel + " is a channel", firstChannel.isChannel());
		assertTrue("Check whether" + secondChannel + " is a channel", secondChannel.isChannel());

		// isChannelOf is expected to hold for any node above in the chain, not only the direct
		// parent, and never in the reverse direction.
		assertTrue("Check whether " + firstChannel + " is channel of " + master, firstChannel.isChannelOf(master));
		assertTrue("Check whether " + secondChannel + " is channel of " + master, secondChannel.isChannelOf(master));
		assertTrue("Check whether " + secondChannel + " is channel of " + firstChannel, secondChannel.isChannelOf(firstChannel));

		assertFalse("Check whether " + master + " is not a channel of " + firstChannel, master.isChannelOf(firstChannel));
		assertFalse("Check whether " + master + " is not a channel of " + secondChannel, master.isChannelOf(secondChannel));
		assertFalse("Check whether " + firstChannel + " is not a channel of " + secondChannel, firstChannel.isChannelOf(secondChannel));
	}
	
	/**
	 * Test, whether binaries are published properly into a separate binary directory
	 * @throws Exception
	 */
	@Test
	public void testBinaryPublishDir() throws Exception {
		// The later assertions expect pages under "/pages" and binaries under "/binaries" for this
		// node.
		Node node = ContentNodeTestDataUtils.createNode("Separate Dirs", "host", "/pages", "/binaries", true, false, false);
		Folder rootFolder = node.getFolder();
		
		Transaction t = TransactionManager.getCurrentTransaction();

		Construct construct = t.createObject(Construct.class);
		construct.setKeyword("link");
		construct.setName("Link (de)", 1);
		construct.setName("Link (en)", 2);
		construct.setIconName("icon.png");
		// The construct is linked to the node so that it can be used in the node's pages.
		construct.getNodes().add(node);

		Part urlPart = t.createObject(Part.class);
		urlPart.setKeyname("url");
		urlPart.setHidden(false);
		urlPart.setEditable(1);
		urlPart.setName("Url", 1);
		urlPart.setName("Url", 2);
		urlPart.setPartOrder(1);
		// The part type id 8 is expected to give a FileURLPartType value; the instanceof check
		// further down fails the test if it does not.
		urlPart.setPartTypeId(8);

		List<Part> parts = construct.getParts();
		parts.add(urlPart);

		construct.save();

		Template t1 = t.createObject(Template.class);

		t1.setFolderId(rootFolder.getId());
		t1.setMlId(1);
		t1.setName("Test Template");
		// The template source consists only of the tag link1, so the rendered page is expected to
		// contain nothing but the tag's output, as the content assertion at the end checks.
		t1.setSource("<node link1>");
		t1.save();

		// The construct and template are committed before the file and page that depend on them
		// are created.
		t.commit(false);

		com.elbedor.contentnode.object.File file = t.createObject(com.elbedor.contentnode.object.File.class);
		file.setFolderId(rootFolder.getId());
		file.setName("testfile.txt");
		// Three bytes are enough file content for a file that must exist on disk after publishing.
		file.setFileStream(new ByteArrayInputStream(new byte[] { 1, 2, 3}));
		file.save();

		Page p1 = t.createObject(Page.class);
		p1.setFolderId(rootFolder.getId());
		p1.setTemplateId(t1.getId());

		// The construct id is converted to int, with 0 as the default, because addContentTag takes
		// an int.
		ContentTag tag = p1.getContent().addContentTag(ObjectTransformer.getInt(construct.getId(), 0));
		tag.setEnabled(true);
		// The tag's url value is looked up by the keyname set on the part above.
		PartType partType = tag.getValues().getByKeyname("url").getPartType();
		if (partType instanceof FileURLPartType) {
			((FileURLPartType)partType).setTargetFile(file);
		} else {
			fail("Wrong parttype " + partType.getClass());
		}

		p1.save();

		// The page is published and committed so that the publish run below picks it up.
		p1.publish();
		t.commit(false);

		// A new transaction is started before the publish run; a return code of 0 is treated as
		// success.
		testContext.getContext().startTransaction();
		assertEquals("Check publish status", 0, testContext.getContext().publish(false).getReturnCode());

		// File(File, String) resolves "/pages" against its parent, giving pubDir/host/pages/<root
		// folder publish dir>/testfile.txt. The binary must not exist there, because binaries go
		// to the separate directory checked on the next line.
		assertFile(new File(new File(new File(new File(testContext.getContext().getPubDir(), node.getHostname()), "/pages"), rootFolder.getPublishDir()), file.getName()), false);
		assertFile(new File(new File(new File(new File(testContext.getContext().getPubDir(), node.getHostname()), "/binaries"), rootFolder.getPublishDir()), file.getName()), true);

		File renderedPage = new File(new File(new File(new File(testContext.getContext().getPubDir(), node.getHostname()), "/pages"), rootFolder.getPublishDir()), p1.getFilename());
		assertFile(renderedPage, true);

		String pageContent = FileUtil.file2String(renderedPage);
		// The whole page file equals the file link, which shows that the link is built with the
		// binary directory "/binaries" as its prefix.
		assertEquals("Check the rendered page", "/binaries/testfile.txt", pageContent);
	}

	/**
	 * Test, whether binaries are published to the new binary directory when changed
	 * @throws Exception
	 */
	@Test
	public void testChangeBinaryPublishDir() throws Exception {
		// The setup up to the first publish run is the same as in testBinaryPublishDir, which
		// gives a known starting state before the binary directory is changed.
		Node node = ContentNodeTestDataUtils.createNode("Separate Dirs", "host", "/pages", "/binaries", true, false, false);
		Folder rootFolder = node.getFolder();

		Transaction t = TransactionManager.getCurrentTransaction();

		Construct construct = t.createObject(Construct.class);
		construct.setKeyword("link");
		construct.setName("Link (de)", 1);
		construct.setName("Link (en)", 2);
		construct.setIconName("icon.png");
		construct.getNodes().add(node);

		Part urlPart = t.createObject(Part.class);
		urlPart.setKeyname("url");
		urlPart.setHidden(false);
		urlPart.setEditable(1);
		urlPart.setName("Url", 1);
		urlPart.setName("Url", 2);
		urlPart.setPartOrder(1);
		urlPart.setPartTypeId(8);

		List<Part> parts = construct.getParts();
		parts.add(urlPart);

		construct.save();

		Template t1 = t.createObject(Template.class);

		t1.setFolderId(rootFolder.getId());
		t1.setMlId(1);
		t1.setName("Test Template");
		t1.setSource("<node link1>");
		t1.save();

		t.commit(false);

		com.elbedor.contentnode.object.File file = t.createObject(com.elbedor.contentnode.object.File.class);
		file.setFolderId(rootFolder.getId());
		file.setName("testfile.txt");
		file.setFileStream(new ByteArrayInputStream(new byte[] { 1, 2, 3}));
		file.save();

		Page p1 = t.createObject(Page.class);
		p1.setFolderId(rootFolder.getId());
		p1.setTemplateId(t1.getId());

		ContentTag tag = p1.getContent().addContentTag(ObjectTransformer.getInt(construct.getId(), 0));
		tag.setEnabled(true);
		PartType partType = tag.getValues().getByKeyname("url").getPartType();
		if (partType instanceof FileURLPartType) {
			((FileURLPartType)partType).setTargetFile(file);
		} else {
			fail("Wrong parttype " + partType.getClass());
		}

		p1.save();

		p1.publish();
		t.commit(false);

		testContext.getContext().startTransaction();
		assertEquals("Check publish status", 0, testContext.getContext().publish(false).getReturnCode());

		// The transaction is fetched again because startTransaction before the publish run
		// replaced the earlier one.
		t = TransactionManager.getCurrentTransaction();
		node = t.getObject(Node.class, node.getId(), true);
		node.setBinaryPublishDir("/files");
		node.save();
		t.commit(false);

		// The node is reloaded after the commit, and its hostname is then used to build the
		// expected paths.
		node = t.getObject(Node.class, node.getId());

		// Waiting for the dirt queue worker ensures that the change to the binary directory has
		// been processed before the second publish run.
		testContext.getContext().waitForDirtqueueWorker(testContext.getDBSQLUtils());

		testContext.getContext().startTransaction();
		assertEquals("Check publish status", 0, testContext.getContext().publish(false).getReturnCode());

		// After the change, the binary is expected only under "/files": it must be absent from the
		// old "/binaries" directory and from "/pages".
		assertFile(new File(new File(new File(new File(testContext.getContext().getPubDir(), node.getHostname()), "/binaries"), rootFolder.getPublishDir()), file.getName()), false);
		assertFile(new File(new File(new File(new File(testContext.getContext().getPubDir(), node.getHostname()), "/pages"), rootFolder.getPublishDir()), file.getName()), false);
		assertFile(new File(new File(new File(new File(testContext.getContext().getPubDir(), node.getHostname()), "/files"), rootFolder.getPublishDir()), file.getName()), true);

		File renderedPage = new File(new File(new File(new File(testContext.getContext().getPubDir(), node.getHostname()), "/pages"), rootFolder.getPublishDir()), p1.getFilename());
		assertFile(renderedPage, true);

		String pageContent = FileUtil.file2String(renderedPage);
		// The page was not edited, yet its link is expected to change to "/files/testfile.txt", so
		// it must be rendered again after the directory change.
		assertEquals("Check the rendered page", "/files/testfile.txt", pageContent);
	}

	/**
	 * Asserts that the file exists when expected is true and that it is absent otherwise, with the
	 * absolute path in the failure message.
	 */
	protected void assertFile(File file, boolean expected) throws Exception {
		if (expected) {
			assertTrue(file.getAbsolutePath() + " must exist", file.exists());
		} else {
			assertFalse(file.getAbsolutePath() + " must not exist", file.exists());
		}
	}
}
