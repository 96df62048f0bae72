/*
 * Tests how the node REST update stores default file and image upload folders. A one-time setup
 * builds a master node with two folders, a channel with a folder local to that channel, and a
 * second node with its own folder. Before each test both defaults are cleared on all three nodes.
 * Each test sends an update through the set lambda (or setFile/setImage), reads the node back
 * through load, and compares the two folder ids in assertFolderIds.
 */
package com.elbedor.contentnode.tests.rest;

import static com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils.assertResponse;
import static com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils.assertResponseOK;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createChannel;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createFolder;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createNode;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.update;
import static org.junit.Assert.assertEquals;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.BiConsumer;
import com.elbedor.contentnode.etc.Function;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.rest.model.request.NodeSaveRequest;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.Message;
import com.elbedor.contentnode.rest.model.response.Message.Type;
import com.elbedor.contentnode.rest.model.response.NodeLoadResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.resource.impl.NodeResourceImpl;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.lib.i18n.CNI18nString;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Test cases for set default upload folder for node as feature in node rest api
 */
public class NodeDefaultUploadFolderTest {
	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	/**
	 * Reassigned in setup before every test, so the lambdas that read this field get the object
	 * reloaded after clearing.
	 */
	private static Node node;
	private static Folder folder1;
	private static Folder folder2;

	private static Node channel;
	private static Folder localFolder;

	private static Node otherNode;
	private static Folder otherFolder;

	@BeforeClass
	public static void setupOnce() throws NodeException {
		// create master
		node = Trx.supply(() -> update(createNode(), upd -> upd.setHostname("hode")));

		// create two folders
		folder1 = Trx.supply(() -> createFolder(node.getFolder(), "Folder 1"));
		folder2 = Trx.supply(() -> createFolder(node.getFolder(), "Folder 2"));

		// create a channel
		channel = Trx.supply(() -> createChannel(node, "Channel", "channel", "/"));
		// Created under the master's root folder but bound to the channel, which makes it a
		// channel-local folder; testSetLocalFolder expects the master to reject it.
		localFolder = Trx.supply(() -> createFolder(node.getFolder(), "Local Folder", channel));

		// A separate node whose folder is used to check that folders from another node are
		// accepted.
		otherNode = Trx.supply(() -> update(createNode(), upd -> upd.setHostname("otherNode")));
		otherFolder = Trx.supply(() -> createFolder(otherNode.getFolder(), "Folder"));
	}

	@Before
	public void setup() throws NodeException {
		// Loads an editable copy, clears both defaults and saves, then returns a fresh read-only
		// object so the caller's field reflects the saved state.
		Function<Node, Node> unset = n -> {
			Transaction t = TransactionManager.getCurrentTransaction();
			Node editableNode = t.getObject(n, true);
			editableNode.setDefaultFileFolder(null);
			editableNode.setDefaultImageFolder(null);
			editableNode.save();
			return t.getObject(n);
		};

		// Each node is reset in its own transaction, so tests start with null defaults on all
		// three nodes no matter what the previous test set.
		node = Trx.execute(unset, node);
		channel = Trx.execute(unset, channel);
		otherNode = Trx.execute(unset, otherNode);
	}

	/**
	 * Set different folders in the receivces order
	 * 
	 * @throws NodeException
	 */
	@Test
	public void testSetDifferent() throws NodeException {
		// The first list element becomes the default file folder and the second the default image
		// folder.
		Trx.consume(set, node, Arrays.asList(folder1.getId(), folder2.getId()));
		com.elbedor.contentnode.rest.model.Node updated = Trx.execute(load, node).getNode();
		assertFolderIds(updated, folder1.getId(), folder2.getId());
	}

	/**
	 * Set the same folders in the receivces order
	 * 
	 * @throws NodeException
	 */
	@Test
	public void testSetSame() throws NodeException {
		Trx.consume(set, node, Arrays.asList(folder1.getId(), folder1.getId()));
		com.elbedor.contentnode.rest.model.Node updated = Trx.execute(load, node).getNode();
		assertFolderIds(updated, folder1.getId(), folder1.getId());
	}

	/**
	 * Set root folders in the receivces order
	 * 
	 * @throws NodeException
	 */
	@Test
	public void testSetRoot() throws NodeException {
		// A one-element list sets only the file folder; the image folder stays null because setup
		// cleared it.
		Trx.consume(set, node, Arrays.asList(node.getFolder().getId()));
		com.elbedor.contentnode.rest.model.Node updated = Trx.execute(load, node).getNode();
		assertFolderIds(updated, node.getFolder().getId(), null);
	}

	/**
	 * Set folder of other node in receives order
	 * @throws NodeException
	 */
	@Test
	public void testSetOtherNode() throws NodeException {
		// A folder belonging to a different node is accepted as both defaults of this node.
		Trx.consume(set, node, Arrays.asList(otherFolder.getId(), otherFolder.getId()));
		com.elbedor.contentnode.rest.model.Node updated = Trx.execute(load, node).getNode();
		assertFolderIds(updated, otherFolder.getId(), otherFolder.getId());
	}

	/**
	 * Try to set the folder of a channel (must fail)
	 * @throws NodeException
	 */
	@Test
	public void testSetLocalFolder() throws NodeException {
		// setFile and setImage always update the master node, so the channel-local folder must be
		// refused with INVALIDDATA and the critical "invalid folder id" message.
		assertResponse(Trx.execute(setFile, localFolder.getId()), ResponseCode.INVALIDDATA, "node saving failed", new Message(Type.CRITICAL, new CNI18nString("rest.node.invalid.folderid").toString()));
		assertResponse(Trx.execute(setImage, localFolder.getId()), ResponseCode.INVALIDDATA, "node saving failed", new Message(Type.CRITICAL, new CNI18nString("rest.node.invalid.folderid").toString()));
	}

	/**
	 * Set folders on a channel
	 * @throws NodeException
	 */
	@Test
	public void testSetInChannel() throws NodeException {
		// The channel is given folders of its master, and both are stored unchanged.
		Trx.consume(set, channel, Arrays.asList(folder1.getId(), folder2.getId()));
		com.elbedor.contentnode.rest.model.Node updated = Trx.execute(load, channel).getNode();
		assertFolderIds(updated, folder1.getId(), folder2.getId());
	}

	/**
	 * Unset the default folders by giving 0 in the fields
	 * @throws NodeException
	 */
	@Test
	public void testUnset() throws NodeException {
		// Set
		Trx.consume(set, node, Arrays.asList(folder1.getId(), folder2.getId()));

		// Unset
		Trx.consume(set, node, Arrays.asList(0, 0));

		// Verify
		com.elbedor.contentnode.rest.model.Node updated = Trx.execute(load, node).getNode();
		// Sending 0 for both fields clears them, so the loaded node reports null rather than 0.
		assertFolderIds(updated, null, null);
	}

	/**
	 * Test whether unchanged (but set) folders stay unchanged
	 * @throws NodeException
	 */
	@Test
	public void testUnchanged() throws NodeException {
		Trx.consume(set, node, Arrays.asList(folder1.getId(), folder2.getId()));
		// Both fields are sent as null, which the update treats as "leave unchanged", so the
		// folders set just before must survive.
		Trx.consume(set, node, Arrays.asList(null, null));

		// Verify
		com.elbedor.contentnode.rest.model.Node updated = Trx.execute(load, node).getNode();
		assertFolderIds(updated, folder1.getId(), folder2.getId());
	}

	/**
	 * Consumer for setting fileFolder and imageFolder
	 */
	private static BiConsumer<Node, List<Integer>> set = (n, ids) -> {
		NodeResourceImpl resource = new NodeResourceImpl();
		NodeSaveRequest request = new NodeSaveRequest();
		com.elbedor.contentnode.rest.model.Node restNode = new com.elbedor.contentnode.rest.model.Node();
		request.setNode(restNode);
		restNode.setEditorVersion(0);

		// The size checks let callers send fewer ids: with one element only the file folder field
		// is filled, and with an empty list neither is.
		if (ids.size() >= 1) {
			restNode.setDefaultFileFolderId(ids.get(0));
		}

		if (ids.size() >= 2) {
			restNode.setDefaultImageFolderId(ids.get(1));
		}

		// The response is asserted inside the consumer, so set cannot be used for updates that are
		// expected to fail; setFile and setImage return the response for that.
		assertResponseOK(resource.update(n.getId().toString(), request));
	};

	/**
	 * Function to set the file folder
	 */
	private static Function<Integer, GenericResponse> setFile = id -> {
		NodeResourceImpl resource = new NodeResourceImpl();
		NodeSaveRequest request = new NodeSaveRequest();
		com.elbedor.contentnode.rest.model.Node restNode = new com.elbedor.contentnode.rest.model.Node();
		request.setNode(restNode);
		restNode.setEditorVersion(0);

		restNode.setDefaultFileFolderId(id);

		// Always targets the static master node, whatever folder id is passed.
		return resource.update(node.getId().toString(), request);
	};

	/**
	 * Function to set the image folder
	 */
	private static Function<Integer, GenericResponse> setImage = id -> {
		NodeResourceImpl resource = new NodeResourceImpl();
		NodeSaveRequest request = new NodeSaveRequest();
		com.elbedor.contentnode.rest.model.Node restNode = new com.elbedor.contentnode.rest.model.Node();
		request.setNode(restNode);
		restNode.setEditorVersion(0);

		restNode.setDefaultImageFolderId(id);

		return resource.update(node.getId().toString(), request);
	};

	/**
	 * Function to load the specified node
	 */
	private static Function<Node, NodeLoadResponse> load = n -> {
		// Reads the node back through the REST resource, so the check sees the stored ids as the
		// REST model reports them.
		NodeResourceImpl resource = new NodeResourceImpl();
		NodeLoadResponse response = resource.get(n.getId().toString(), false);
		assertResponseOK(response);
		return response;
	};

	/**
	 * Assert that given Ids are set to the node
	 * 
	 * @param restNode
	 *            node
	 * @param fileFolderId
	 *            expected fileFolderId
	 * @param imageFolderId
	 *            expected imageFolderId
	 */
	protected void assertFolderIds(com.elbedor.contentnode.rest.model.Node restNode, Integer fileFolderId,
			Integer imageFolderId) {
		// Integers are compared as objects, so a null expectation matches only a field that is
		// actually unset, not 0.
		assertEquals("Check defaultFileFolderId", fileFolderId, restNode.getDefaultFileFolderId());
		assertEquals("Check defaultImageFolderId", imageFolderId, restNode.getDefaultImageFolderId());
	}
}
