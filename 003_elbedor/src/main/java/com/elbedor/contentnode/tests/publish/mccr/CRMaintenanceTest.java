/*
 * Integration test checking that a maintenance clean of a shared Content Repository removes only
 * objects that no longer exist in the database. setup builds a master node with a channel, plus a
 * second node pointed at the master's repository, so all three publish into one repository.
 * testClean creates a folder, page and file in each node, publishes, then calls cleanCR twice:
 * once with nothing to remove and once after deleting the folders. cleanCR commits a queue entry
 * first and only then waits for the dirt queue worker, so the worker can see the entry.
 */
package com.elbedor.contentnode.tests.publish.mccr;

import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createChannel;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createFile;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createFolder;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createNode;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createTemplateAndPage;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestUtils.assertPublishCR;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.servlet.ContentNodeProcessor.QueueEntry;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.PublishTarget;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;
import com.elbedor.contentnode.testutils.LicenseHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

/**
 * The test needs both features, because the channel and the master node publish into a
 * multichannelling-aware repository.
 */
@GCNFeature(set = { Feature.MULTICHANNELLING, Feature.MCCR })
public class CRMaintenanceTest {
	@Rule
	public DBTestContext testContext = new DBTestContext();

	// Reassigned by setup before every test, so each test starts with fresh nodes.
	protected Node node;
	protected Node channel;
	protected Node otherNode;

	/**
	 * Setup once for all tests
	 * @throws Exception
	 */
	@BeforeClass
	public static void setupOnce() throws Exception {
		LicenseHelper.init();
	}

	/**
	 * Create the master node, its channel and another node publishing into the same Content Repository
	 * @throws Exception
	 */
	@Before
	public void setup() throws Exception {
		// Any exception from createNode is wrapped in a NodeException so it can leave the lambda
		// passed to Trx.supply.
		node = Trx.supply(() -> {
			try {
				return createNode("master", "Master", PublishTarget.CONTENTREPOSITORY, true, false);
			} catch (Exception e) {
				throw new NodeException(e);
			}
		});
		channel = Trx.supply(() -> createChannel(node, "Channel", "channel", "/", PublishTarget.CONTENTREPOSITORY));
		otherNode = Trx.supply(() -> createNode());
		Trx.operate(() -> {
			Transaction t = TransactionManager.getCurrentTransaction();
			Node editableNode = t.getObject(otherNode, true);
			editableNode.setPublishContentmap(true);
			// Sharing the master's repository id makes otherNode publish into the same repository,
			// so the clean must handle objects of both nodes.
			editableNode.setContentrepositoryId(node.getContentrepositoryId());
			editableNode.save();
			otherNode = t.getObject(editableNode);
		});
	}

	/**
	 * Test clean of Content Repository
	 */
	@Test
	public void testClean() throws Exception {
		Folder folderInNode = Trx.supply(() -> createFolder(node.getFolder(), "Folder"));
		Page pageInNode = Trx.supply(() -> {
			Page page = createTemplateAndPage(folderInNode, "Page");
			// The page is published right after creation so the later publish run writes it to the
			// repository along with the folder and file.
			TransactionManager.getCurrentTransaction().getObject(page, true).publish();
			return page;
		});
		File fileInNode = Trx.supply(() -> createFile(folderInNode, "testfile.txt", "Testfile data".getBytes()));

		Folder folderInOtherNode = Trx.supply(() -> createFolder(otherNode.getFolder(), "Folder"));
		Page pageInOtherNode = Trx.supply(() -> {
			Page page = createTemplateAndPage(folderInOtherNode, "Page");
			TransactionManager.getCurrentTransaction().getObject(page, true).publish();
			return page;
		});
		File fileInOtherNode = Trx.supply(() -> createFile(folderInOtherNode, "testfile.txt", "Testfile data".getBytes()));

		Map<Node, Set<NodeObject>> objects = new HashMap<>();
		objects.put(node, new HashSet<>(Arrays.asList(folderInNode, pageInNode, fileInNode)));
		// The channel sees the master's objects, so the same three objects are expected in the
		// repository for the channel as well.
		objects.put(channel, new HashSet<>(Arrays.asList(folderInNode, pageInNode, fileInNode)));
		objects.put(otherNode, new HashSet<>(Arrays.asList(folderInOtherNode, pageInOtherNode, fileInOtherNode)));

		// publish
		try (Trx trx = new Trx()) {
			// Publishing runs in its own committed transaction before any assertions read the
			// repository.
			testContext.publish(false);
			trx.success();
		}

		// objects must be published
		assertPublished(objects, true);

		// clean the Content Repository, which does not change anything
		cleanCR();
		assertPublished(objects, true);

		// delete the folders
		Trx.operate(() -> {
			Transaction t = TransactionManager.getCurrentTransaction();
			// Only the folders are deleted, yet the final check expects their pages and files to
			// be gone too.
			t.getObject(folderInNode, true).delete(true);
			t.getObject(folderInOtherNode, true).delete(true);
		});

		// objects must still be published
		assertPublished(objects, true);

		// clean the Content Repository, which must remove the objects that were deleted in the database meanwhile
		cleanCR();
		// All objects of all three nodes must now be absent, including those published under the
		// channel.
		assertPublished(objects, false);
	}

	/**
	 * Check whether the given objects have been published 
	 * @param objects map 
	 * @param expected
	 * @throws Exception
	 */
	protected void assertPublished(Map<Node, Set<NodeObject>> objects, boolean expected) throws Exception {
		for (Map.Entry<Node, Set<NodeObject>> entry : objects.entrySet()) {
			for (NodeObject object : entry.getValue()) {
				// Checks each object against the repository for the node it is mapped to, so an
				// object is checked once per node that lists it.
				assertPublishCR(object, entry.getKey(), expected);
			}
		}
	}

	/**
	 * Clean the Content Repository
	 * @throws Exception
	 */
	protected void cleanCR() throws Exception {
		// The queue entry carries the master's repository id as a string parameter; since
		// otherNode shares that id, its objects are cleaned too.
		try (Trx trx = new Trx()) {
			Transaction t = TransactionManager.getCurrentTransaction();
			// 16384 is the event for cleaning the Content Repository
			QueueEntry entry = new QueueEntry(t.getUnixTimestamp(), -1, -1, 16384, new String[] {Integer.toString(node.getContentrepositoryId()),
					Boolean.toString(true) }, 0, null);
			entry.store(testContext.getContext().getContentNodeFactory());
			trx.success();
		}
		try (Trx trx = new Trx()) {
			// Waiting for the worker makes the clean finish before the caller asserts on the
			// repository.
			testContext.waitForDirtqueueWorker();
			trx.success();
		}
	}
}
