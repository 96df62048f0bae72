package com.elbedor.contentnode.tests.deleteobject;

import com.elbedor.api.lib.cache.PortalCache;
import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.SessionToken;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.msg.NodeMessage;
import com.elbedor.contentnode.object.Content;
import com.elbedor.contentnode.object.ContentFile;
import com.elbedor.contentnode.object.ContentTag;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.ObjectTag;
import com.elbedor.contentnode.object.Overview;
import com.elbedor.contentnode.object.OverviewEntry;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Tag;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.TemplateTag;
import com.elbedor.contentnode.object.Value;
import com.elbedor.contentnode.object.ValueList;
import com.elbedor.contentnode.object.parttype.OverviewPartType;
import com.elbedor.contentnode.object.parttype.PartType;
import com.elbedor.contentnode.publish.Publisher;
import com.elbedor.contentnode.servlet.ContentNodeProcessor;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.testutils.database.SQLUtilException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.Ignore;

/**
 * This Testcase tests the deletion of SingleNodeObjects.
 */
@Ignore("This test fails with a npe within a test class")
public class DeleteNodeTest extends DeleteAbstractTest {

	/**
	 * start id for session generation
	 */
	private static int SESSION_ID = 1234;

	/**
	 * Delete the Node A and commit the transaction
	 * @param stopTransaction whether the transaction shall be stopped when committing
	 * @throws Exception
	 */
	protected void deleteNodeA(boolean stopTransaction) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		// The name check guards against id 3 being another node in the test data, which would make
		// every count in the callers meaningless.
		Node nodeA = t.getObject(Node.class, new Integer(3)); // 3 = Id von Node
		assertNotNull("Check whether we found the Node A", nodeA);
		assertEquals("Check the Name 'Node A'", "Node A", nodeA.getFolder().getName());

		nodeA.delete();
		// stopTransaction decides whether the transaction stays usable afterwards;
		// testConsistency1 passes false to keep working in it.
		t.commit(stopTransaction);
	}

	/**
	 * Recursively collects all subfolders to the given folder and returns them as list.
	 * @param folder base folder.
	 * @param allFolders List to collect the subfolders
	 * @throws NodeException
	 */
	protected void getSubfoldersRecursive(Folder folder, List allFolders) throws NodeException {

		// Pre-order: the given folder comes first, then each child's subtree in getChildFolders()
		// order.
		allFolders.add(folder);

		for (Iterator it = folder.getChildFolders().iterator(); it.hasNext();) {
			Folder subfolder = (Folder) it.next();

			getSubfoldersRecursive(subfolder, allFolders);
		}
	}

	/**
	 * Traverses the structure to find all existing NodeObjects in this structure.
	 * @return Set of NodeObjects of this structure
	 * @throws NodeException
	 */
	protected Set getNodeObjects(Folder folder) throws NodeException {

		// It is unknown how many objects there might be.. so just take a value of 100
		HashSet nodeObjects = new HashSet(100);

		// The HashSet collapses objects reached more than once, such as a template linked to
		// several folders; this relies on equals and hashCode.
		LinkedList allFolders = new LinkedList();
		getSubfoldersRecursive(folder, allFolders);

		nodeObjects.addAll(allFolders);

		for (Iterator it = allFolders.iterator(); it.hasNext();) {
			Folder f = (Folder) it.next();

			nodeObjects.addAll(f.getTemplates());
			nodeObjects.addAll(f.getPages());
			nodeObjects.addAll(f.getFilesAndImages());
		}

		return nodeObjects;
	}

	/**
	 * Delete the nodeObject and check that exactly the nodeObjects in shouldBeDeleted are missing in the two structures. The general test functionality and might be used by other test cases
	 * @param toDelete NodeObject to delete
	 * @param shouldBeDeleted List of NodeObject instances that should be missing in the second structure (in other words the ones found by getNodeObjects(folder))
	 * @param pageAllLanguages If the object toDelete is a Page: Whether all Languages should be deleted. Otherwise the parameter has no effect
	 * @throws NodeException
	 */
	protected void deleteAndCheckMissing(NodeObject toDelete, Collection shouldBeDeleted, boolean pageAllLanguages) throws NodeException {

		Transaction t = TransactionManager.getCurrentTransaction();

		// Node A has the ID 3
		Node nodeA = t.getObject(Node.class, new Integer(3));
		// Node B has the ID 4
		Node nodeB = t.getObject(Node.class, new Integer(4));

		assertEquals("Check name of Node A", nodeA.getFolder().getName(), "Node A");
		assertEquals("Check name of Node B", nodeB.getFolder().getName(), "Node B");

		// Both nodes are collected, so a deletion that reaches into the other node also shows up
		// as a missing object. A template linked in both nodes counts only once in the set.
		Set objectsBefore = getNodeObjects(nodeA.getFolder());
		objectsBefore.addAll(getNodeObjects(nodeB.getFolder()));

		// delete nodeObject
		if (toDelete instanceof Page) {
			// Only pages honour pageAllLanguages. For any other type delete() is called either
			// way, as testFunctionality5 does with a file.
			if (pageAllLanguages) {
				((Page) toDelete).deleteAllLanguages();
			} else {
				toDelete.delete();
			}
		} else {
			toDelete.delete();
		}

		t.commit();

		// A fresh transaction reloads both nodes, so the after-set is read after the committed
		// deletion.
		t = context.getContentNodeFactory().startTransaction(true);

		nodeA = t.getObject(Node.class, new Integer(3));
		nodeB = t.getObject(Node.class, new Integer(4));

		assertEquals("Check name of Node A", nodeA.getFolder().getName(), "Node A");
		assertEquals("Check name of Node B", nodeB.getFolder().getName(), "Node B");

		Set objectsAfter = getNodeObjects(nodeA.getFolder());
		objectsAfter.addAll(getNodeObjects(nodeB.getFolder()));

		// Check that exactly the expected number of objects is missing
		assertEquals("Check the size of the two Sets", objectsBefore.size(), objectsAfter.size() + shouldBeDeleted.size());

		// find the missing objects (relying that the hashCode and the equals is implemented well for all classes)
		for (Iterator it = objectsBefore.iterator(); it.hasNext();) {
			NodeObject nodeObject = (NodeObject) it.next();

			if (!objectsAfter.contains(nodeObject)) {
				assertTrue("Check if the id of the object not found " + nodeObject.toString() + "  is one of the deleted", shouldBeDeleted.contains(nodeObject));
			}
		}
	}

	/**
	 * It deletes the Node A and checks whether any objects are still found in the database, whilst they should be deleted. It checks the number of objects left
	 * @throws Exception
	 */
	public void testFunctionality1() throws Exception {
		deleteNodeA(true);

		// The id lists are Node A's rows in the test data, and each count must drop to zero.
		assertEquals("Check the number of pages found in Node A", 0, dbUtils.getNumRows("SELECT id FROM page WHERE id IN (3, 4, 5, 6, 24, 28)"));
		assertEquals("Check the number of folders found in Node A", 0, dbUtils.getNumRows("SELECT id FROM folder WHERE id IN (5, 6, 7, 8, 9, 10, 11, 12)"));
		assertEquals("Check the number of files/images found in Node A", 0, dbUtils.getNumRows("SELECT id FROM contentfile WHERE id in (3, 4, 5, 6)"));
		assertEquals("Check the number of nodes found in Node A", 0, dbUtils.getNumRows("SELECT id FROM node WHERE id in (3)"));
	}

	/**
	 * It deletes the Node A and checks whether the not deleted objects of Node B are still found in the database (Reason: these should NOT be deleted)
	 * @throws Exception
	 */
	public void testFunctionality2() throws Exception {
		deleteNodeA(true);

		// Node B's rows must all survive: each expected count equals the length of its id list.
		assertEquals("Check the number of pages found in Node B", 17, dbUtils.getNumRows("SELECT id FROM page WHERE id IN (7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23)"));
		assertEquals("Check the number of folders found in Node B", 10,
				dbUtils.getNumRows("SELECT id FROM folder WHERE id IN (13, 14, 15, 16, 17, 18, 19, 20, 21, 22)"));
		assertEquals("Check the number of files/images found in Node B", 3, dbUtils.getNumRows("SELECT id FROM contentfile WHERE id in (7, 8, 9)"));
		assertEquals("Check the number of nodes found in Node B", 1, dbUtils.getNumRows("SELECT id FROM node WHERE id in (4)"));
	}

	/**
	 * It deletes the Node A and checks that no templates of this structure are found after deleting. But it also checks that templates of Node B were not deleted
	 * @throws Exception
	 */
	public void testFunctionality3() throws Exception {
		deleteNodeA(true);

		// exclusive node A template 69
		assertEquals("Check number of exclusive Templates found in Node A", 0, dbUtils.getNumRows("SELECT id FROM template WHERE id in (69)"));
		// shared or exclusive Node B templates
		assertEquals("Check number of shared or exclusive Node B templates", 2, dbUtils.getNumRows("SELECT id FROM template WHERE id in (68, 70)"));
	}

	/**
	 * It deletes a page of Node B in all languages and checks that exactly the language variants and no other NodeObjects are not existing afterwards.
	 * @throws Exception
	 */
	public void testFunctionality4() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		// Pages 22 and 23 are language variants (testRolePermissionForPage calls them the German
		// and English page). Deleting page 22 in all languages must remove both and nothing else.
		Page page1 = t.getObject(Page.class, new Integer(22));
		Page page2 = t.getObject(Page.class, new Integer(23));

		Vector shouldBeDeleted = new Vector();
		shouldBeDeleted.add(page1);
		shouldBeDeleted.add(page2);

		// the page in all languages is to delete
		deleteAndCheckMissing(page1, shouldBeDeleted, true);
	}

	/**
	 * It deletes a file of Node B and checks that exactly this file and no other NodeObjects are not existing afterwards.
	 * @throws Exception
	 */
	public void testFunctionality5() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		File file = t.getObject(File.class, new Integer(9));

		Vector shouldBeDeleted = new Vector();
		shouldBeDeleted.add(file);

		// The last argument applies only to pages and has no effect for a file.
		deleteAndCheckMissing(file, shouldBeDeleted, true);
	}

	/**
	 * It tests the parts of the consistency check result and whether they are as expected. First it checks the current consistency, then it deletes the Node A and later again checks
	 * the consistency.
	 */
	public void testConsistency1() throws Exception {
		List consistency = ContentNodeProcessor.checkDBConsistency();

		// all the consistency check results should be true
		Iterator iterator = consistency.iterator();
		// This pass runs before anything is deleted, so a failure here points at the test data
		// rather than at the deletion.
		while (iterator.hasNext()) {
			ContentNodeProcessor.ConsistencyCheckResult result = (ContentNodeProcessor.ConsistencyCheckResult) iterator.next();
			if (!result.isSuccess()) {
				fail(result.getTestDescription());
			}
		}

		// false keeps the transaction current, so the consistency check runs right after the
		// deletion and the commit at the end closes it.
		deleteNodeA(false);// commit without stopping the transaction
		consistency = ContentNodeProcessor.checkDBConsistency();

		Iterator consistencyIterator = consistency.iterator();
		while (consistencyIterator.hasNext()) {
			ContentNodeProcessor.ConsistencyCheckResult result = (ContentNodeProcessor.ConsistencyCheckResult) consistencyIterator.next();
			assertTrue(result.getTestDescription(), result.isSuccess());
		}

		Transaction t = TransactionManager.getCurrentTransaction();
		t.commit();
	}

	/**
	 * inserts a new session for a dedicated user into the database
	 * 
	 * @param userId
	 *            The user for which a session should be created
	 * @return the session token to access the session
	 * @throws SQLException
	 */
	private String insertSession(int userId) throws SQLException, SQLUtilException {
		// Post-increment gives each call a fresh session id: 1234, then 1235, and so on. The
		// counter is static, so ids keep growing across all tests run in the same class loading.
		int sessionId = SESSION_ID++;
		String SESSION_SECRET = "mydummysid12345";
		Integer userID = new Integer(userId);

		// Add a new dummy session
		dbUtils.executeQueryManipulation("INSERT INTO systemsession (id, secret, user_id, ip, agent, cookie, since, language, val) VALUES (" + sessionId + ", '" + SESSION_SECRET + "', "
				+ userID + ", 'localhost', 'JUnit Test', 0, unix_timestamp(), 0, '')");

		// The token pairs the inserted id with the same secret written into the row; both must
		// match for the token to address this session.
		return new SessionToken(sessionId, SESSION_SECRET).toString();

	}

	/**
	 * User hat keine Permission zum Löschen
	 */
	public void testPermission1() throws Exception {
		// Users 20, 21 and 22 are each expected to be refused; 23 and 24 in the following tests
		// are expected to succeed.
		String sessionToken = insertSession(20);
		context.getTransaction().commit();
		context.getContentNodeFactory().startTransaction(sessionToken, true);

		// delete should fail
		try {
			// Delete the Node A
			deleteNodeA(true);
			// Reached only if deleteNodeA returned normally, that is, the deletion was allowed.
			fail("Expected exception (InsufficientPrivilegesException) was not thrown");
		} catch (InsufficientPrivilegesException e) {
			// catch exception that is expected
		}

		// nothing should have been deleted
		assertEquals("Check the number of pages found in Node A", 6, dbUtils.getNumRows("SELECT id FROM page WHERE id IN (3, 4, 5, 6, 24, 28)"));
		// The expected counts equal the lengths of the id lists (6 pages, 8 folders, 4 files, 1
		// node), so every row of Node A must still exist.
		assertEquals("Check the number of folders found in Node A", 8, dbUtils.getNumRows("SELECT id FROM folder WHERE id IN (5, 6, 7, 8, 9, 10, 11, 12)"));
		assertEquals("Check the number of files/images found in Node A", 4, dbUtils.getNumRows("SELECT id FROM contentfile WHERE id in (3, 4, 5, 6)"));
		assertEquals("Check the number of nodes found in Node A", 1, dbUtils.getNumRows("SELECT id FROM node WHERE id in (3)"));
	}

	/**
	 * User hat keine Permission zum Löschen
	 */
	public void testPermission2() throws Exception {

		String sessionToken = insertSession(21);
		context.getTransaction().commit();

		context.getContentNodeFactory().startTransaction(sessionToken,true);
		// delete should fail
		try {
			// Delete the Node A
			deleteNodeA(true);
			fail("Expected exception (InsufficientPrivilegesException) was not thrown");
		} catch (InsufficientPrivilegesException e) {
			// catch exception that is expected
		}

		// nothing should have been deleted
		assertEquals("Check the number of pages found in Node A", 6, dbUtils.getNumRows("SELECT id FROM page WHERE id IN (3, 4, 5, 6, 24, 28)"));
		assertEquals("Check the number of folders found in Node A", 8, dbUtils.getNumRows("SELECT id FROM folder WHERE id IN (5, 6, 7, 8, 9, 10, 11, 12)"));
		assertEquals("Check the number of files/images found in Node A", 4, dbUtils.getNumRows("SELECT id FROM contentfile WHERE id in (3, 4, 5, 6)"));
		assertEquals("Check the number of nodes found in Node A", 1, dbUtils.getNumRows("SELECT id FROM node WHERE id in (3)"));
	}

	/**
	 * User hat keine Permission zum Löschen
	 */
	public void testPermission3() throws Exception {

		String sessionToken = insertSession(22);
		context.getTransaction().commit();

		context.getContentNodeFactory().startTransaction(sessionToken,true);

		// delete should fail
		try {
			// Delete the Node A
			deleteNodeA(true);
			fail("Expected exception (InsufficientPrivilegesException) was not thrown");
		} catch (InsufficientPrivilegesException e) {
			// catch exception that is expected
		}

		// nothing should have been deleted
		assertEquals("Check the number of pages found in Node A", 6, dbUtils.getNumRows("SELECT id FROM page WHERE id IN (3, 4, 5, 6, 24, 28)"));
		assertEquals("Check the number of folders found in Node A", 8, dbUtils.getNumRows("SELECT id FROM folder WHERE id IN (5, 6, 7, 8, 9, 10, 11, 12)"));
		assertEquals("Check the number of files/images found in Node A", 4, dbUtils.getNumRows("SELECT id FROM contentfile WHERE id in (3, 4, 5, 6)"));
		assertEquals("Check the number of nodes found in Node A", 1, dbUtils.getNumRows("SELECT id FROM node WHERE id in (3)"));
	}

	/**
	 * User hat Permission zum Löschen
	 */
	public void testPermission4() throws Exception {

		// Success is the whole check: an InsufficientPrivilegesException would fail the test.
		String sessionToken = insertSession(23);
		context.getTransaction().commit();

		context.getContentNodeFactory().startTransaction(sessionToken,true);

		// Delete the Node A
		deleteNodeA(true);
	}

	/**
	 * User hat Permission zum Löschen
	 */
	public void testPermission5() throws Exception {

		String sessionToken = insertSession(24);
		context.getTransaction().commit();

		context.getContentNodeFactory().startTransaction(sessionToken,true);

		// Delete the Node A
		deleteNodeA(true);
	}

	/**
	 * Tests that the cache entries are removed
	 * @throws Exception
	 */
	public void testCache1() throws Exception {
		List folders = new Vector();
		List pages = new Vector();
		List objectTags = new Vector();
		List contents = new Vector();
		List contentTags = new Vector();
		List values = new Vector();
		List contentFiles = new Vector();
		List templates = new Vector();
		List templateTags = new Vector();

		Transaction t = TransactionManager.getCurrentTransaction();
		// first, get all objects that will be deleted
		Node nodeA = t.getObject(Node.class, new Integer(3));
		assertNotNull("Check whether we found the Node A", nodeA);

		// add all folders (recursively)
		Folder rootFolder = nodeA.getFolder();
		assertNotNull("Check whether the rootFolder of nodeA exists", rootFolder);
		getSubfoldersRecursive(rootFolder, folders);

		for (Iterator it = folders.iterator(); it.hasNext();) {
			Folder folder = (Folder) it.next();
			addObjectTags(folder.getObjectTags().values(), objectTags, values);

			for (Iterator pageIterator = folder.getPages().iterator(); pageIterator.hasNext();) {
				Page page = (Page) pageIterator.next();
				pages.add(page);
				addObjectTags(page.getObjectTags().values(), objectTags, values);

				Content content = page.getContent();
				contents.add(content);

				for (Iterator contentTagIterator = content.getContentTags().values().iterator(); contentTagIterator.hasNext();) {
					ContentTag contentTag = (ContentTag) contentTagIterator.next();

					contentTags.add(contentTag);
					ValueList valueList = contentTag.getValues();

					for (Value v : valueList) {
						values.add(v);
					}
				}
			}

			for (Iterator templateIterator = folder.getTemplates().iterator(); templateIterator.hasNext();) {
				Template template = (Template) templateIterator.next();

				// Template 68 is shared (see testUnlinkTemplate1) and survives the deletion of
				// Node A (see testFunctionality3), so it must not be among the objects expected to
				// vanish.
				if (!template.getId().equals(new Integer(68))) {
					templates.add(template);
					addObjectTags(template.getObjectTags().values(), objectTags, values);

					for (Iterator templateTagIterator = template.getTemplateTags().values().iterator(); templateTagIterator.hasNext();) {
						TemplateTag templateTag = (TemplateTag) templateTagIterator.next();

						templateTags.add(templateTag);
						ValueList valueList = templateTag.getValues();

						for (Value v : valueList) {
							values.add(v);
						}
					}
				}
			}

			for (Iterator fileIterator = folder.getFilesAndImages().iterator(); fileIterator.hasNext();) {
				ContentFile contentFile = (ContentFile) fileIterator.next();
				contentFiles.add(contentFile);
				addObjectTags(contentFile.getObjectTags().values(), objectTags, values);
			}
		}

		// delete Node A
		nodeA.delete();

		// commit
		t.commit(false);

		// check objects
		Transaction t2 = context.getContentNodeFactory().startTransaction(true);

		// Both the committed t, which commit(false) left usable, and the new t2 must resolve every
		// collected id to null.
		List transactions = new Vector();
		transactions.add(t);
		transactions.add(t2);

		for (Iterator transactionIt = transactions.iterator(); transactionIt.hasNext();) {
			Transaction trans = (Transaction) transactionIt.next();

			Node newNode = trans.getObject(Node.class, nodeA.getId());

			assertNull("Check if Node with id " + nodeA.getId() + " resolves to null", newNode);

			checkLoadObjects(trans, Folder.class, folders);
			checkLoadObjects(trans, File.class, contentFiles);
			checkLoadObjects(trans, Page.class, pages);
			checkLoadObjects(trans, Template.class, templates);
			checkLoadObjects(trans, TemplateTag.class, templateTags);
			checkLoadObjects(trans, Content.class, contents);
			checkLoadObjects(trans, ContentTag.class, contentTags);
			checkLoadObjects(trans, ObjectTag.class, objectTags);
			checkLoadObjects(trans, Value.class, values);

			trans.commit();
		}
	}

	/**
	 * Checks that all given objects are unreachable via getObject() in the given transaction
	 * @param t Transaction
	 * @param clazz class of the nodeobjects to check
	 * @param nodeObjects nodeobjects to check
	 * @throws NodeException
	 */
	private void checkLoadObjects(Transaction t, Class clazz, List nodeObjects) throws NodeException {
		for (Iterator it = nodeObjects.iterator(); it.hasNext();) {
			NodeObject object = (NodeObject) it.next();

			// For an id whose row was deleted, getObject is expected to return null rather than
			// throw.
			NodeObject newObject = t.getObject(clazz, object.getId());

			assertNull("Check if Object of class { " + clazz.getName() + " } with id { " + object.getId() + " } resolves to null", newObject);
		}
	}

	/**
	 * Adds Objecttags and their values to the given collections
	 * @param objTags Objecttags to add
	 * @param allObjectTags Collection to store all objecttags
	 * @param values Collection to store all values
	 * @throws NodeException
	 */
	private void addObjectTags(Collection objTags, Collection allObjectTags, Collection values) throws NodeException {
		// Object tags carry values of their own; these are collected too, so checkLoadObjects can
		// confirm they are gone.
		for (Iterator it = objTags.iterator(); it.hasNext();) {
			ObjectTag objTag = (ObjectTag) it.next();

			allObjectTags.add(objTag);

			ValueList valueList = objTag.getValues();

			for (Value v : valueList) {
				values.add(v);
			}
		}
	}

	/**
	 * Run a publish process.
	 * @param dirtAll if true, all published pages, contentfiles and folders will be marked as dirty
	 * @throws Exception
	 */
	protected void publish(boolean dirtAll) throws Exception {

		// Only pages in status 2 of nodes with publishing enabled are set to status 1, and their
		// publish delay is cleared. A logcmd entry is written for every file and every folder
		// regardless of node.
		if (dirtAll) {
			// dirt all pages that will be published
			dbUtils.executeQueryManipulation(
					"UPDATE page, folder, node SET status = 1, delay_publish = 0 WHERE page.status = 2 AND page.folder_id = folder.id AND folder.node_id = node.id AND node.disable_publish = 0");

			// dirt all images/files and folders
			dbUtils.executeQueryManipulation(
					"INSERT INTO logcmd (user_id, cmd_desc_id, o_type, o_id, timestamp) SELECT 1, 339, 10008, contentfile.id, unix_timestamp() from contentfile");
			dbUtils.executeQueryManipulation("INSERT INTO logcmd (user_id, cmd_desc_id, o_type, o_id, timestamp) SELECT 1, 339, 10002, id, unix_timestamp() from folder");
		}

		// create publisher
		Publisher pub = new Publisher(false);
		pub.setTimestamp(new Date().getTime());

		// start publishing
		pub.run();

		// print the messages
		Collection messages = pub.getRenderResult().getMessages();
		for (Iterator iterator = messages.iterator(); iterator.hasNext();) {
			NodeMessage m = (NodeMessage) iterator.next();

			// Messages are printed before the return code is asserted, so a failed run still shows
			// its output.
			System.out.println(m.getMessage());
		}

		assertEquals("Check status of publish process: ", "OK", pub.getRenderResult().getReturnCode());
	}

	/**
	 * Wait for the dirtqueueworker thread until it processed its entries.
	 * @throws Exception
	 */
	protected void waitForDirtqueueWorker() throws Exception {
		int numDirtQueueEntries = 0;
		long waitingStart = System.currentTimeMillis();
		// The assignment inside the condition keeps the last polled count. Once 60 s have passed,
		// the && short-circuits, no query runs, and the assert below sees the count from the last
		// poll. Polls happen about every 10 s, so there are roughly six of them before giving up.
		while (System.currentTimeMillis() - waitingStart < 60000 && (numDirtQueueEntries = dbUtils.getNumRows("SELECT * FROM dirtqueue")) > 0) {
			Thread.sleep(10000);
		}
		// The elapsed time is part of the message so that a timeout shows up in the failure.
		assertEquals("Check number of dirtqueue entries after waiting " + (System.currentTimeMillis() - waitingStart) + " ms:", 0, numDirtQueueEntries);
	}

	/**
	 * Executes a generic dirt test. Publish all, delete Node A, wait for dirtqueueworker. Then check that the wanted folder has all pages dirted.
	 * @param folderId ID of the folder in a test datafile, that should be dirted
	 * @param folderName names of that folder to verify that it was found with the correct id (e.g. DirtX where X is a int value representing the number of the test)
	 * @throws Exception
	 */
	protected void doGenericDirtTest(Integer folderId, String folderName) throws Exception {
		// Publishing with dirtAll first puts every page into status 2. This is the baseline
		// against which the dirting caused by the deletion is measured.
		publish(true);

		// verify that all pages are in status 2
		assertEquals("Check number of pages not in status 2", 0, dbUtils.getNumRows("SELECT id FROM page WHERE status != 2"));

		// Test-specific part: delete NodeA
		Transaction t = context.getContentNodeFactory().startTransaction(true);
		// deleteNodeA takes its transaction from TransactionManager, not from t.
		deleteNodeA(true);

		// The dirting is done by the dirtqueue worker, so its queue must be empty before page
		// status is read.
		waitForDirtqueueWorker();

		// reset transaction and get object to test
		t = context.getContentNodeFactory().startTransaction(true);

		Folder folder = t.getObject(Folder.class, folderId);

		assertNotNull("Check that the folder to test exists", folder);
		assertEquals("Check that we have the correct folder", folderName, folder.getName());

		// all pages of the folder should now be in status 1
		List pages = folder.getPages();
		// An empty folder would pass the status check trivially and would also produce an empty IN
		// () list below.
		assertFalse("Check that the folder contains pages", pages.isEmpty());

		Object[] pageIds = new Object[pages.size()];
		for (int i = 0; i < pageIds.length; i++) {
			pageIds[i] = ((Page) pages.get(i)).getId();
		}

		// Example: pages 5 and 7 give "IN (5,7)". Any of them not in status 1 is counted.
		assertEquals("Check number of pages in the folder not in status 1", 0,
				dbUtils.getNumRows("SELECT id FROM page WHERE id IN (" + StringUtils.merge(pageIds, ",") + ") AND status != 1"));
	}

	/* Following tests check that the unlink method of Templates works correctly */

	/**
	 * Unlink a non exclusive template and check that it is still available
	 * @throws Exception
	 */
	public void testUnlinkTemplate1() throws Exception {
		Transaction t = context.getContentNodeFactory().startTransaction(true);
		Folder nodeAFolder = t.getObject(Folder.class, new Integer(5));
		int templatesizeBefore = nodeAFolder.getTemplates().size();

		// Template 68 is shared, so unlinking it from folder 5 only shortens that folder's list;
		// its row in template must remain.
		nodeAFolder.unlinkTemplate(new Integer(68));

		// commit(false) keeps t usable, so the folder is reloaded through it below.
		t.commit(false);

		int templatesizeAfter = t.getObject(Folder.class, new Integer(5)).getTemplates().size();

		// Exactly one template less than before the unlink.
		assertTrue("Check if templates are one less than before", templatesizeAfter + 1 == templatesizeBefore);
		assertEquals("Check number of templates before unlinking from last folder", 1, dbUtils.getNumRows("SELECT * FROM template WHERE id = 68"));
	}

	/**
	 * Deletes pages, unlinks an exclusive template from ALL Folders, checking the number of templates left
	 * @throws Exception
	 */
	public void testUnlinkTemplate2() throws Exception {
		Transaction t = context.getContentNodeFactory().startTransaction(true);
		Folder nodeAFolder = t.getObject(Folder.class, new Integer(5));
		Integer templateId = new Integer(69);

		List allFolders = new LinkedList();
		getSubfoldersRecursive(nodeAFolder, allFolders);

		// Delete pages
		for (Iterator it = allFolders.iterator(); it.hasNext();) {
			Folder folder = (Folder) it.next();

			List pages = folder.getPages();

			for (Iterator pageIt = pages.iterator(); pageIt.hasNext();) {
				Page page = (Page) pageIt.next();

				// Pages based on template 69 are deleted before any unlink, so no page in Node A
				// still uses it when its last link is removed.
				if (page.getTemplate().getId().equals(templateId)) {
					page.delete();
				}
			}
		}

		// "unlink" template from folders
		for (Iterator it = allFolders.iterator(); it.hasNext();) {
			Folder folder = (Folder) it.next();

			List templates = folder.getTemplates();
			for (Iterator templateIt = templates.iterator(); templateIt.hasNext();) {
				Template template = (Template) templateIt.next();

				if (template.getId().equals(templateId)) {
					folder.unlinkTemplate(templateId);
				}
			}
		}

		// Once no folder of Node A links template 69, its row is expected to be gone.
		t.commit();

		// Check that the templates no longer exists
		ResultSet rs = dbUtils.executeQuery("SELECT * FROM template WHERE id=69");
		assertFalse("Check if template still exists", rs.next());
	}

	/**
	 * Deletes pages, unlinks an exclusive template from ALL Folders but the last, verify that the template still exists, then deletes it via
	 * the unlinkTemplate Function on the last folder
	 * @throws Exception
	 */
	public void testUnlinkTemplate3() throws Exception {
		Transaction t = context.getContentNodeFactory().startTransaction(true);
		Folder nodeAFolder = t.getObject(Folder.class, new Integer(5));
		Integer templateId = new Integer(69);

		List allFolders = new LinkedList();
		getSubfoldersRecursive(nodeAFolder, allFolders);

		// Delete pages
		for (Iterator it = allFolders.iterator(); it.hasNext();) {
			Folder folder = (Folder) it.next();

			List pages = folder.getPages();

			for (Iterator pageIt = pages.iterator(); pageIt.hasNext();) {
				Page page = (Page) pageIt.next();

				if (page.getTemplate().getId().equals(templateId)) {
					page.delete();
				}
			}
		}

		for (Iterator it = allFolders.iterator(); it.hasNext();) {
			Folder folder = (Folder) it.next();

			List pages = folder.getPages();

			for (Iterator pageIt = pages.iterator(); pageIt.hasNext();) {
				Page page = (Page) pageIt.next();

				if (page.getTemplate().getId().equals(templateId)) {
					page.delete();
				}
			}
		}

		// "unlink" template from all but one folder
		Folder lastFolder = null;
		for (Iterator it = allFolders.iterator(); it.hasNext();) {
			Folder folder = (Folder) it.next();

			List templates = folder.getTemplates();
			for (Iterator templateIt = templates.iterator(); templateIt.hasNext();) {
				Template template = (Template) templateIt.next();

				if (template.getId().equals(templateId)) {
					// The first folder that holds template 69 stays linked. That is what keeps the
					// template alive through the commit below.
					if (lastFolder == null) {
						// Remember the first folder with this template
						lastFolder = folder;
					} else {
						// unlink from all other folders
						folder.unlinkTemplate(templateId);
					}
				}
			}
		}

		// after committing, check that the template still exists
		t.commit();
		assertEquals("Check number of templates before unlinking from last folder", 1, dbUtils.getNumRows("SELECT * FROM template WHERE id = " + templateId));

		// check if still existing in a new transaction
		t = context.getContentNodeFactory().startTransaction(true);
		Template template = t.getObject(Template.class, templateId);
		assertNotNull("Check whether the template exists before deleting it", template);

		// now unlink the template from the last folder
		lastFolder.unlinkTemplate(templateId);
		t.commit();

		// Check that the template no longer exists
		assertEquals("Check number of templates after unlinking from last folder", 0, dbUtils.getNumRows("SELECT * FROM template WHERE id = " + templateId));
	}

	/**
	 * Tests that the permissions to delete a Page are checked
	 * @throws Exception
	 */
	public void testPermissionForPage() throws Exception {
		String sessionToken = insertSession(25);
		context.getTransaction().commit();
		Transaction t = context.getContentNodeFactory().startTransaction(sessionToken, true);

		// delete should fail
		try {
			// Delete the Page
			Page page = t.getObject(Page.class, new Integer(22));

			// Page 22 must be refused for user 25, and the commit afterwards must leave the row in
			// place.
			page.delete();
			fail("Expected exception (InsufficientPrivilegesException) was not thrown");
		} catch (InsufficientPrivilegesException e) {
			// catch exception that is expected
		}

		// Commit
		t.commit();

		// Check if page still exists
		assertEquals("Check if page still exists", 1, dbUtils.getNumRows("SELECT id FROM page WHERE id IN (22)"));
	}

	/**
	 * Tests that the permissions to delete a File are checked
	 * @throws Exception
	 */
	public void testPermissionForFile() throws Exception {
		/*
		 * First try to delete it without permissions
		 */
		{
			String sessionToken = insertSession(25);
			context.getTransaction().commit();
			Transaction t = context.getContentNodeFactory().startTransaction(sessionToken, true);

			// delete should fail
			try {
				// Delete the File
				File file = t.getObject(File.class, new Integer(9));

				file.delete();
				fail("Expected exception (InsufficientPrivilegesException) was not thrown");
			} catch (InsufficientPrivilegesException e) {
				// catch exception that is expected
			}

			// Commit
			t.commit();

			// Check if file still exists
			assertEquals("Check if page still exists", 1, dbUtils.getNumRows("SELECT id FROM contentfile WHERE id IN (9)"));
		}

		/*
		 * now try it with role permission for the folder
		 */
		{
			String sessionToken = insertSession(26);
			// User 26 is expected to delete file 9 through a role on its folder, so the row count
			// must drop to zero.
			Transaction t = context.getContentNodeFactory().startTransaction(sessionToken, true);

			// delete should NOT fail
			try {
				// Delete the File
				File file = t.getObject(File.class, new Integer(9));
				file.delete();
			} catch (InsufficientPrivilegesException e) {
				fail("Expected no Exception InsufficientPrivilegesException was thrown");
			}

			// Commit
			t.commit();

			// Check if file is deleted
			assertEquals("Check if page doesn't exists anymore", 0, dbUtils.getNumRows("SELECT id FROM contentfile WHERE id IN (9)"));
		}
	}

	/**
	 * Tests that the permission via role of the folder is checked
	 * @throws Exception
	 */
	public void testRolePermissionForPage() throws Exception {
		String sessionToken = insertSession(26);
		context.getTransaction().commit();
		Transaction t = context.getContentNodeFactory().startTransaction(sessionToken, true);

		// delete should NOT fail
		try {
			// Delete the English Page
			Page english = t.getObject(Page.class, new Integer(23));
			english.delete();
		} catch (InsufficientPrivilegesException e) {
			fail("InsufficientPrivilegesException thrown but was not expected");
		}

		// delete should fail
		try {
			// Delete the German Page
			Page german = t.getObject(Page.class, new Integer(22));
			// Page 22 must be refused, so the commit below is never reached. The rollback in the
			// catch also undoes the deletion of page 23 above, which is why both rows are still
			// counted afterwards.
			german.delete();
			t.commit();

			fail("Expected exception (InsufficientPrivilegesException) was not thrown");
		} catch (InsufficientPrivilegesException e) {
			// rollback the transaction
			t.rollback();
		}

		// Check if page still exists
		assertEquals("Check if page still exists", 2, dbUtils.getNumRows("SELECT id FROM page WHERE id IN (22, 23)"));
	}

	/**
	 * Tests that the cache of pages is reset after commiting the delete request
	 * @throws Exception
	 */
	public void testPageCache() throws Exception {
		Transaction t = context.getTransaction();
		Folder folder = t.getObject(Folder.class, new Integer(22));

		List pages = folder.getPages();
		Page page = (Page) pages.get(0);

		// The folder was loaded before the commit. Its page list, read after commit(false), must
		// no longer contain the deleted page. Folder 22 must hold at least one page for get(0).
		page.delete();

		// Commit
		t.commit(false);

		// check if the page is truly deleted
		for (Iterator it = folder.getPages().iterator(); it.hasNext();) {
			Page newPage = (Page) it.next();

			assertFalse("Check if page is still found in pages of folder after committing the transaction.", newPage.equals(page));
		}
	}

	/**
	 * Tests that the cache of files is reset after committing the delete request
	 * @throws Exception
	 */
	public void testFileCache() throws Exception {
		Transaction t = context.getTransaction();
		Folder folder = t.getObject(Folder.class, new Integer(22));

		List files = folder.getFiles();
		File file = (File) files.get(0);

		// As in testPageCache, the file list of the already loaded folder must drop the deleted
		// file. Folder 22 must hold at least one file.
		file.delete();

		// Commit
		t.commit(false);

		// check if the file is truly deleted
		for (Iterator it = folder.getFiles().iterator(); it.hasNext();) {
			File newFile = (File) it.next();

			assertFalse("Check if file is still found in files of folder after committing the transaction.", newFile.equals(file));
		}
	}

	/**
	 * toplevel publish folder
	 */
	public void testDirt1() throws Exception {
		doGenericDirtTest(new Integer(17), "Dirt1");
	}

	/**
	 * inside wastebin
	 */
	public void testDirt2() throws Exception {
		doGenericDirtTest(new Integer(18), "Dirt2");
	}

	/**
	 * inside 1. level folder
	 */
	public void testDirt3() throws Exception {
		doGenericDirtTest(new Integer(19), "Dirt3");
	}

	/**
	 * inside 1. level folder, one wastebin
	 */
	public void testDirt4() throws Exception {
		doGenericDirtTest(new Integer(20), "Dirt4");
	}

	/**
	 * inside deepest folder
	 */
	public void testDirt5() throws Exception {
		doGenericDirtTest(new Integer(21), "Dirt5");
	}

	/**
	 * Publish all, delete Node A, publish, verify that Node has been removed from publish directory
	 * @throws Exception
	 */
	public void testPublish1() throws Exception {
		// publish all
		publish(true);

		// Test-specific step: Get directory of Node A
		Transaction t = context.getContentNodeFactory().startTransaction(true);
		Node nodeA = t.getObject(Node.class, new Integer(3));
		// The directory (pubDir/hostname/publishDir) is resolved before the deletion, because Node
		// A cannot be loaded afterwards.
		java.io.File nodeAPubDir = new java.io.File(new java.io.File(pubDir, nodeA.getHostname()), nodeA.getPublishDir());

		assertTrue("Check whether the publish directory for Node A exists", nodeAPubDir.exists());

		// Test-specific step: delete Node A
		deleteNodeA(true);
		waitForDirtqueueWorker();

		// publish all
		publish(true);

		assertFalse("Check whether the publish directory for Node A no longer exists", nodeAPubDir.exists());
	}

	/**
	 * Publish all, delete Node A, publish, verify that Node has been removed from content repository
	 * 
	 * @throws Exception
	 */
	public void testPublish2() throws Exception {
		// publish all
		publish(true);

		// Test-specific step: Get objects of Node A
		Transaction t = context.getContentNodeFactory().startTransaction(true);
		Node nodeA = t.getObject(Node.class, new Integer(3));
		assertNotNull("Check for Node A", nodeA);
		// Objects are collected before the deletion, since they cannot be loaded afterwards. The
		// same set is checked again after republishing.
		Set objects = getNodeObjects(nodeA.getFolder());

		// For all objects of node A, check that they are present in the ContentRepository
		for (Iterator iterator = objects.iterator(); iterator.hasNext();) {
			NodeObject object = (NodeObject) iterator.next();
			// Templates and other types keep null and are skipped in this check.
			String contentId = null;

			// only folder, page and file can be checked this way
			if (object instanceof Folder) {
				// A content id joins an object type prefix and the id, e.g. folder 5 gives
				// "10002.5". The folder and file prefixes are the same values publish() writes as
				// o_type for folders and files.
				contentId = "10002." + object.getId();
			} else if (object instanceof Page) {
				contentId = "10007." + object.getId();
			} else if (object instanceof ContentFile) {
				contentId = "10008." + object.getId();
			}

			if (contentId != null) {
				// Check contentmap
				assertEquals("Check whether " + object + " exists in the contentrepository", 1,
						crDBUtils.getNumRows("SELECT id FROM contentmap WHERE contentid = '" + contentId + "'"));
				// Check object attributes
				assertTrue("Check whether " + object + " has attributes",
						crDBUtils.getNumRows("SELECT id FROM contentattribute WHERE contentid = '" + contentId + "'") > 0);
			}
		}

		// Test-specific step: delete Node A
		deleteNodeA(true);
		waitForDirtqueueWorker();

		// publish all
		publish(true);

		// Check that they are removed from the ContentRepository
		for (Iterator iterator = objects.iterator(); iterator.hasNext();) {
			NodeObject object = (NodeObject) iterator.next();
			// Same mapping as in the first loop; the two must agree, or an object would be checked
			// under a different id.
			String contentId = null;

			// only folder, page and file can be checked this way
			if (object instanceof Folder) {
				contentId = "10002." + object.getId();
			} else if (object instanceof Page) {
				contentId = "10007." + object.getId();
			} else if (object instanceof ContentFile) {
				contentId = "10008." + object.getId();
			}

			if (contentId != null) {
				// Check contentmap
				assertEquals("Check whether " + object + " was removed from the contentrepository", 0,
						crDBUtils.getNumRows("SELECT id FROM contentmap WHERE contentid = '" + contentId + "'"));
				// Check object attributes
				assertEquals("Check whether " + object + " has no attributes in the contentrepository left", 0,
						crDBUtils.getNumRows("SELECT id FROM contentattribute WHERE contentid = '" + contentId + "'"));
			}
		}
	}

	/**
	 * Assert that the selected entries of the given overview tag are equal to the given object ids. The Tag is expected to be an Overview.
	 * @param t transaction
	 * @param tag tag to test
	 * @param expectedObjectIds array of expected object ids
	 * @throws Exception
	 */
	protected void assertSelectedOverviewEntries(Transaction t, Tag tag, Object[] expectedObjectIds) throws Exception {
		// test whether the tag is given
		assertNotNull("Check that the overview tag exists", tag);
		// Only the first value is inspected to decide whether the tag is an overview.
		Value firstValue = tag.getValues().iterator().next();
		assertNotNull("Check that the overview tag has a value", firstValue);
		PartType partType = firstValue.getPartType();

		// test whether the tag is an overview
		if (!(partType instanceof OverviewPartType)) {
			fail("Tag must be an overview, but is not");
		}
		// Reached only if the part type check passed, since fail() throws.
		OverviewPartType overviewPartType = (OverviewPartType) partType;
		Overview overview = overviewPartType.getOverview();
		List overviewEntries = overview.getOverviewEntries();

		List<Object> actualObjectIds = new Vector<Object>();

		Iterator i = overviewEntries.iterator();
		while (i.hasNext()) {
			OverviewEntry entry = (OverviewEntry) i.next();

			actualObjectIds.add(entry.getObjectId());
		}

		// assert that every object id expected is found
		for (int j = 0; j < expectedObjectIds.length; j++) {
			Object expectedId = expectedObjectIds[j];

			assertTrue("Check whether expected object " + expectedId + " exists in selection", actualObjectIds.contains(expectedId));
			// expectedId is typed Object, so this calls List.remove(Object) and drops one matching
			// entry. With an int argument it would remove by index instead. Because each expected
			// id consumes one selected entry, expecting {20, 20} needs two entries with id 20.
			actualObjectIds.remove(expectedId);
		}

		// fail if any selected ids are left that were not expected
		if (!actualObjectIds.isEmpty()) {
			fail("Following unexpected object ids were found in the selection: " + StringUtils.merge(actualObjectIds.toArray(), ", "));
		}
	}

	/**
	 * Tests that pages that are selected by overviews of a page are removed if the selected pages are deleted
	 * @throws Exception
	 */
	public void testRemoveFromOverview() throws Exception {
		int pageIdToDelete = 20;
		int pageIdWithOverviews = 21; // page ID 21 contains overviews

		// The same id 20 is the selected folder in the first overview and the selected page in the
		// second. Deleting page 20 must empty only the second overview.
		int selectedId = 20;

		String tagNameWithFolders = "dsoverview1";
		String tagNameWithPages = "dsoverview2";

		// first get the page with the overviews ant its tag
		Transaction t = context.getContentNodeFactory().startTransaction(true);
		Page pageWithOverviews = t.getObject(Page.class, Integer.valueOf(pageIdWithOverviews));

		assertNotNull("Check whether page with overviews exists", pageWithOverviews);

		// check that folder with ID 20 exists in the first overview and page with ID 20 in the second
		Tag tagWithFolders = pageWithOverviews.getTag(tagNameWithFolders);

		assertNotNull("Check whether tag with folders selected exists", tagWithFolders);
		assertSelectedOverviewEntries(t, tagWithFolders, new Object[] {selectedId});

		Tag tagWithPages = pageWithOverviews.getTag(tagNameWithPages);

		assertNotNull("Check whether tag with pages selected exists", tagWithPages);
		assertSelectedOverviewEntries(t, tagWithPages, new Object[] {selectedId});

		// now delete the page
		Page pageToDelete = t.getObject(Page.class, Integer.valueOf(pageIdToDelete));

		assertNotNull("Check whether the page exists", pageToDelete);
		pageToDelete.delete();
		// After the commit the node object cache is cleared, so the page with the overviews and
		// its entries are loaded again rather than served from the cache.
		t.commit();

		// clear caches
		PortalCache.getCache("elbedor-nodeobjects").clear();

		// check that the first overview still selects the folder, but the page has been removed from the second overview
		t = context.getContentNodeFactory().startTransaction(true);
		pageWithOverviews = t.getObject(Page.class, Integer.valueOf(pageIdWithOverviews));

		tagWithFolders = pageWithOverviews.getTag(tagNameWithFolders);
		tagWithPages = pageWithOverviews.getTag(tagNameWithPages);

		assertSelectedOverviewEntries(t, tagWithFolders, new Object[] {selectedId});
		assertSelectedOverviewEntries(t, tagWithPages, new Object[] {});
	}
}
