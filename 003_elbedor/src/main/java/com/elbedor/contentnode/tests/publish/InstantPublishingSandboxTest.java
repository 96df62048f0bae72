package com.elbedor.contentnode.tests.publish;

import com.elbedor.api.contentnode.publish.CnMapPublishException;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.connector.PortalConnectorFactory;
import com.elbedor.contentnode.events.TransactionalTriggerEvent;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.publish.PublishQueue;
import com.elbedor.contentnode.rest.model.request.StartpageRequest;
import com.elbedor.contentnode.tests.cnmappublishhandler.LogHandler;
import com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils;
import com.elbedor.contentnode.testutils.Creator;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.lib.log.NodeLogger;

import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class InstantPublishingSandboxTest extends AbstractInstantPublishingTestSandboxTest {
	static final String NEW_OBJECT_NAME = "NewName";
	protected static Node node = null;

	@BeforeClass
	public static void setUpOnce() throws Exception {
		// Instant publishing is switched on once for the whole class. All assertions after
		// t.commit(false) depend on it.
		testContext.getContext().getNodeConfig().getDefaultPreferences().setFeature("instant_cr_publishing", true);
	}

	@Before
	public void setUp() throws Exception {
		// Every test starts from the same database snapshot and gets a new node. The publish run
		// then makes the repository match that state.
		restoreSnapshot();

		testContext.getContext().startTransaction();
		node = createNode("instant", "Instant Publishing Node", true, false);

		testContext.getContext().startTransaction();
		testContext.publish(false);
	}

	@After
	public void tearDown() throws Exception {
		// Connector state created during a test is destroyed, because the next test restores the
		// snapshot and creates its node anew.
		PortalConnectorFactory.destroy();
	}

	/**
	 * Test that moving of an unpublished page does not leave anything in the contentrepository
	 * 
	 * @throws Exception
	 */
	@Test
	public void testMoveUnpublishedPage() throws Exception {
		Folder root = node.getFolder();
		Template template = createTemplate(root);
		Page page = createPage(root, template, "Page to move");

		assertInContentrepository(node, page, false);

		Folder folder = createFolder(root, "Other Folder");

		// now move the page
		page.setFolderId(folder.getId());
		page.save();

		// commit to trigger instant dirting
		Transaction t = TransactionManager.getCurrentTransaction();
		// The trigger event is added by hand so that the commit runs instant dirting for the move.
		// The page was never published, so it must still be absent afterwards.
		t.addTransactional(new TransactionalTriggerEvent(page, null, 8));
		t.commit(false);

		assertInContentrepository(node, page, false);
	}

	/**
	 * Test that instant publishing happens when localizing pages
	 * 
	 * @throws Exception
	 */
	@Test
	public void testLocalizePage() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node channel = createNode("channel", "Channel", true, node);

		Folder root = node.getFolder();
		Template template = createTemplate(root);

		// first, the page is created in the master node
		Page page = createPage(root, template, "Page to localize");
		page.publish();
		t.commit(false);

		// assert that the page is in the master contentrepository, but not in the channel contentrepository
		assertInContentrepository(node, page, true);
		assertInContentrepository(channel, page, false);

		// publish the changes to the channel (should not affect the master contentrepository)
		Assert.assertTrue("Publish process failed", testContext.getContext().publish(false).getReturnCode() == 0);
		assertInContentrepository(node, page, true);
		assertInContentrepository(channel, page, true);

		// now, localize the page
		Page localizedPage = page.copy();
		localizedPage.setChannelInfo(channel.getId(), page.getChannelSetId());
		localizedPage.save();
		localizedPage.unlock();
		t.commit(false);

		// The copy must have been saved under its own id. getInt falls back to 0 for ids that
		// cannot be read.
		Assert.assertTrue("Page failed to be localized", ObjectTransformer.getInt(page.getId(), 0) != ObjectTransformer.getInt(localizedPage.getId(), 0));

		// assert that neither, local, nor master page got published
		assertInContentrepository(node, page, true);
		assertInContentrepository(channel, page, true);
		assertInContentrepository(node, localizedPage, false);
		assertInContentrepository(channel, localizedPage, false);

		// now publish the localized page
		localizedPage.publish();
		t.commit(false);

		// assert that the page is in the master's contentrepository, but that the localization is now in the channel's contentrepository
		assertInContentrepository(node, page, true);
		// Once the localization is published, the channel's repository holds the localized page in
		// place of the master page.
		assertInContentrepository(channel, page, false);
		assertInContentrepository(node, localizedPage, false);
		assertInContentrepository(channel, localizedPage, true);
	}

	/**
	 * Test that instant publishing happens when unlocalizing pages
	 * 
	 * @throws Exception
	 */
	@Test
	public void testUnlocalizePage() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node channel = createNode("channel", "Channel", true, node);

		Folder root = node.getFolder();
		Template template = createTemplate(root);

		// create a page in the master
		Page page = createPage(root, template, "Page to localize");
		page.publish();
		t.commit(false);

		// localize the page
		Page localizedPage = page.copy();
		localizedPage.setChannelInfo(channel.getId(), page.getChannelSetId());
		localizedPage.save();
		localizedPage.unlock();
		localizedPage.publish();
		t.commit(false);

		Assert.assertTrue("Page failed to be localized", ObjectTransformer.getInt(page.getId(), 0) != ObjectTransformer.getInt(localizedPage.getId(), 0));

		// flush changes to the master contentrepository
		Assert.assertTrue("Publish process failed", testContext.getContext().publish(false).getReturnCode() == 0);

		// assert that the master contentrepository contains the master page and the channel contentrepository contains the localized page
		assertInContentrepository(node, page, true);
		assertInContentrepository(channel, page, false);
		assertInContentrepository(node, localizedPage, false);
		assertInContentrepository(channel, localizedPage, true);

		// now delete the localized page
		testContext.getContext().startTransaction();
		t = TransactionManager.getCurrentTransaction();
		localizedPage.delete();
		t.commit(false);

		// assert that the master page is not removed, whereas the localized page disappears as well
		assertInContentrepository(node, page, true);
		// Deleting the localization brings the master page back into the channel's repository.
		assertInContentrepository(channel, page, true);
		assertInContentrepository(node, localizedPage, false);
		assertInContentrepository(channel, localizedPage, false);
	}

	/**
	 * Test that instant publishing happens when localizing files
	 * 
	 * @throws Exception
	 */
	@Test
	public void testLocalizeFile() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node channel = createNode("channel", "Channel", true, node);

		Folder root = node.getFolder();

		// create a file in the master
		File file = createFile(root, "file-to-localize.txt", new byte[] {1, 2, 3});

		// assert that the file is only in the master contentrepository
		assertInContentrepository(node, file, true);
		assertInContentrepository(channel, file, false);

		// flush changes to the master contentrepository
		Assert.assertTrue("Publish process failed", testContext.getContext().publish(false).getReturnCode() == 0);

		// assert that master contentrepository and channel contentrepository now contain the file
		assertInContentrepository(node, file, true);
		assertInContentrepository(channel, file, true);

		// localize the file
		File localizedFile = file.copy();
		localizedFile.setChannelInfo(channel.getId(), file.getChannelSetId());
		localizedFile.save();
		t.commit(false);

		Assert.assertTrue("File failed to be localized", ObjectTransformer.getInt(file.getId(), 0) != ObjectTransformer.getInt(localizedFile.getId(), 0));

		// assert that only the master version is in the master contentrepository and only the localized version is in the channel contentrepository
		assertInContentrepository(node, file, true);
		assertInContentrepository(channel, file, false);
		assertInContentrepository(node, localizedFile, false);
		assertInContentrepository(channel, localizedFile, true);
	}

	/**
	 * Test that instant publishing happens when unlocalizing files
	 * 
	 * @throws Exception
	 */
	@Test
	public void testUnlocalizeFile() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node channel = createNode("channel", "Channel", true, node);

		Folder root = node.getFolder();

		// create a file in the master
		File file = createFile(root, "file-to-localize.txt", new byte[] {1, 2, 3});

		// localize the file
		File localizedFile = file.copy();
		localizedFile.setChannelInfo(channel.getId(), file.getChannelSetId());
		localizedFile.save();
		t.commit(false);

		Assert.assertTrue("File failed to be localized", ObjectTransformer.getInt(file.getId(), 0) != ObjectTransformer.getInt(localizedFile.getId(), 0));

		// flush changes to the master contentrepository
		Assert.assertTrue("Publish process failed", testContext.getContext().publish(false).getReturnCode() == 0);

		// assert that master contentrepository contains the master file and the channel contentrepository contains the localized file
		assertInContentrepository(node, file, true);
		assertInContentrepository(channel, file, false);
		assertInContentrepository(node, localizedFile, false);
		assertInContentrepository(channel, localizedFile, true);

		// now delete the localized file
		testContext.getContext().startTransaction();
		t = TransactionManager.getCurrentTransaction();
		localizedFile.delete();
		t.commit(false);

		// assert that the master file is not removed, whereas the localized file disappears as well
		assertInContentrepository(node, file, true);
		assertInContentrepository(channel, file, true);
		assertInContentrepository(node, localizedFile, false);
		assertInContentrepository(channel, localizedFile, false);
	}

	/**
	 * Test that instant publishing happens when localizing folders
	 * 
	 * @throws Exception
	 */
	@Test
	public void testLocalizeFolder() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node channel = createNode("channel", "Channel", true, node);

		Folder root = node.getFolder();

		// create a folder in the master
		Folder folder = createFolder(root, "Folder to Localize");

		// assert that the folder is only in the master contentrepository
		assertInContentrepository(node, folder, true);
		assertInContentrepository(channel, folder, false);

		// flush changes to the master contentrepository
		Assert.assertTrue("Publish process failed", testContext.getContext().publish(false).getReturnCode() == 0);

		// assert that master contentrepository and channel contentrepository now contain the folder
		assertInContentrepository(node, folder, true);
		assertInContentrepository(channel, folder, true);

		// localize the folder
		Folder localizedFolder = folder.copy();
		localizedFolder.setChannelInfo(channel.getId(), folder.getChannelSetId());
		localizedFolder.save();
		t.commit(false);

		Assert.assertTrue("Folder failed to be localized", ObjectTransformer.getInt(folder.getId(), 0) != ObjectTransformer.getInt(localizedFolder.getId(), 0));

		// assert that only the master version is in the master contentrepository and only the localized version is in the channel contentrepository
		assertInContentrepository(node, folder, true);
		assertInContentrepository(channel, folder, false);
		assertInContentrepository(node, localizedFolder, false);
		assertInContentrepository(channel, localizedFolder, true);
	}

	/**
	 * Test that instant publishing happens when unlocalizing folders
	 * 
	 * @throws Exception
	 */
	@Test
	public void testUnlocalizeFolder() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node channel = createNode("channel", "Channel", true, node);

		Folder root = node.getFolder();

		// create a folder in the master
		Folder folder = createFolder(root, "Folder to Localize");

		// localize the folder
		Folder localizedFolder = folder.copy();
		localizedFolder.setChannelInfo(channel.getId(), folder.getChannelSetId());
		localizedFolder.save();
		t.commit(false);

		Assert.assertTrue("Folder failed to be localized", ObjectTransformer.getInt(folder.getId(), 0) != ObjectTransformer.getInt(localizedFolder.getId(), 0));

		// flush changes to the contentrepositories
		Assert.assertTrue("Publish process failed", testContext.getContext().publish(false).getReturnCode() == 0);

		// assert that master contentrepository contains the master folder and the channel contentrepository contains the localized folder
		assertInContentrepository(node, folder, true);
		assertInContentrepository(channel, folder, false);
		assertInContentrepository(node, localizedFolder, false);
		assertInContentrepository(channel, localizedFolder, true);

		// now delete the localized folder
		testContext.getContext().startTransaction();
		t = TransactionManager.getCurrentTransaction();
		localizedFolder.delete();
		t.commit(false);

		// assert that the master folder is not removed, whereas the localized folder disappears as well
		assertInContentrepository(node, folder, true);
		assertInContentrepository(channel, folder, true);
		assertInContentrepository(node, localizedFolder, false);
		assertInContentrepository(channel, localizedFolder, false);
	}

	/**
	 * Test that instant publishing happens when setting the startpage
	 * 
	 * @throws Exception
	 */
	@Test
	public void testSetStartpage() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Folder root = node.getFolder();
		Folder folder = createFolder(root, "Folder for startpage");
		createStartpageObjectProperty();
		createStartpageTagmapEntry(node);
		// Publishes once the object property and the tagmap entry exist, so the folder is in the
		// repository before its startpage is set.
		Assert.assertTrue("Publish process failed", testContext.getContext().publish(false).getReturnCode() == 0);

		Template template = createTemplate(folder);
		Page startpage = createPage(folder, template, "Startpage");

		// publish the startpage
		startpage.publish();
		t.commit(false);

		testContext.getContext().startTransaction();
		t = TransactionManager.getCurrentTransaction();

		// set the startpage (triggering instant publishing)
		StartpageRequest request = new StartpageRequest();
		request.setPageId(ObjectTransformer.getInt(startpage.getId(), 0));
		ContentNodeRESTUtils.assertResponseOK(ContentNodeRESTUtils.getFolderResource().setStartpage(ObjectTransformer.getString(folder.getId(), null), request));
		t.commit(false);

		// assert that the correct page is the startpage
		assertInContentrepository(node, folder, "startpage", "10007." + startpage.getId());
	}

	/**
	 * Test that instant publishing happens when changing the startpage
	 * 
	 * @throws Exception
	 */
	@Test
	public void testChangeStartpage() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Folder root = node.getFolder();
		Folder folder = createFolder(root, "Folder for startpage");
		createStartpageObjectProperty();
		createStartpageTagmapEntry(node);

		Template template = createTemplate(folder);
		Page startpage = createPage(folder, template, "Startpage");

		// publish the startpage
		startpage.publish();
		t.commit(false);

		// The other startpage lives in the root folder, not in the folder whose startpage is set.
		Page otherStartpage = createPage(root, template, "Other startpage");
		// publish the otherStartpage
		otherStartpage.publish();
		t.commit(false);

		testContext.getContext().startTransaction();
		t = TransactionManager.getCurrentTransaction();

		// set the startpage (triggering instant publishing)
		StartpageRequest request = new StartpageRequest();
		request.setPageId(ObjectTransformer.getInt(startpage.getId(), 0));
		ContentNodeRESTUtils.assertResponseOK(ContentNodeRESTUtils.getFolderResource().setStartpage(ObjectTransformer.getString(folder.getId(), null), request));
		t.commit(false);

		// The first startpage is published to the repository first, so the final assertion checks
		// the change and not just an initial value.
		Assert.assertTrue("Publish process failed", testContext.getContext().publish(false).getReturnCode() == 0);

		testContext.getContext().startTransaction();
		t = TransactionManager.getCurrentTransaction();

		// set the startpage (triggering instant publishing)
		request = new StartpageRequest();
		request.setPageId(ObjectTransformer.getInt(otherStartpage.getId(), 0));
		ContentNodeRESTUtils.assertResponseOK(ContentNodeRESTUtils.getFolderResource().setStartpage(ObjectTransformer.getString(folder.getId(), null), request));
		t.commit(false);

		// assert that the correct page is the startpage
		assertInContentrepository(node, folder, "startpage", "10007." + otherStartpage.getId());
	}

	/**
	 * Test that changed files during a publish run will be instant published as soon as they have been published.
	 * @throws Exception
	 */
	@Test
	public void testInstantPublishFileDuringPublishRun() throws Exception {
		// Maps the name attribute so the repository holds the value that the final assertion
		// reads.
		createNameTagmapEntry(node, 10008, "file");
		Folder folder = Creator.createFolder(node.getFolder(), "Test folder", "/", node);
		File file = Creator.createFile(folder, "test.txt", "Test".getBytes(), node);
		file.setForceOnline(true);
		file.save();

		// reset must come before the publish runs, because it creates the fresh Thread that the
		// handler starts and that joinThread later waits for.
		InstantPublishWorker worker = InstantPublishWorker.getInstance();
		worker.reset(testContext);

		// publish all data to CR
		testContext.getContext().startTransaction();
		// Full publish before the handler row is inserted, so the handler only takes part in the
		// next run. The properties hold one key=value per line; for folder 5 and file 7 they read
		// "starton=10002.5" and "modify=10008.7".
		testContext.publish(true);

		// create CnMapPublishHandler that executes when the folder we’re watching is published and the file changes
		testContext.getDBSQLUtils().executeQueryManipulation(
			"INSERT INTO cr_publish_handler (name, contentrepository_id, javaclass, properties) VALUES ('TestHandler', "
			+ node.getContentrepositoryId() + ", '" + InstantPublishHandler.class.getName() + "', " + "'starton=" + 10002
			+ "." + folder.getId() + "\nmodify=" + 10008 + "." + file.getId() + "')");

		// dirt the folder and the file
		try (Trx trx = new Trx()) {
			// Both objects are dirted so the next run processes the folder, which starts the
			// worker, and the file, whose change must land while that run is going on. After the
			// run, joinThread waits for the worker's commit before the name is checked.
			PublishQueue.dirtObject(folder, PublishQueue.Action.DEPENDENCY, 0);
			PublishQueue.dirtObject(file, PublishQueue.Action.DEPENDENCY, 0);
			trx.success();
		}

		// publish again
		testContext.getContext().publish(true);

		// wait for the modification thread to finish
		worker.joinThread();

		// check that $file in CR has new name
		assertInContentrepository(node, file, "name", NEW_OBJECT_NAME);
	}

	/**
	 * Test that changed pages during a publish run will be instant published as soon as they have been published.
	 * @throws Exception
	 */
	@Test
	public void testInstantPublishPageDuringPublishRun() throws Exception {
		createNameTagmapEntry(node, 10007, "page");
		Folder folder = Creator.createFolder(node.getFolder(), "Test folder", "/", node);
		Page page = Creator.createPage("Test page", folder, Creator.createTemplate("Test template", "", folder));
		page.publish();

		InstantPublishWorker worker = InstantPublishWorker.getInstance();
		worker.reset(testContext);

		// publish all data to CR
		testContext.getContext().startTransaction();
		testContext.publish(true);

		// create CnMapPublishHandler that executes when the folder we’re watching is published and the page changes
		testContext.getDBSQLUtils().executeQueryManipulation(
			"INSERT INTO cr_publish_handler (name, contentrepository_id, javaclass, properties) VALUES ('TestHandler', "
			+ node.getContentrepositoryId() + ", '" + InstantPublishHandler.class.getName() + "', " + "'starton=" + 10002
			+ "." + folder.getId() + "\nmodify=" + 10007 + "." + page.getId() + "')");

		// dirt the folder and the page
		try (Trx trx = new Trx()) {
			// Same sequence as the file test. Here the worker also republishes the page after
			// renaming it.
			PublishQueue.dirtObject(folder, PublishQueue.Action.DEPENDENCY, 0);
			PublishQueue.dirtObject(page, PublishQueue.Action.DEPENDENCY, 0);
			trx.success();
		}

		// publish again
		testContext.getContext().publish(false);

		// wait for the modification thread to finish
		worker.joinThread();

		// check that $page in CR has new name
		assertInContentrepository(node, page, "name", NEW_OBJECT_NAME);
	}

	/**
	 * Worker (currently) making sure that objects can be changed during the publish process and instant publishing will be triggered.
	 */
	public static class InstantPublishWorker implements Runnable {
		/**
		 * Singleton instance
		 */
		private volatile static InstantPublishWorker instance = null;

		private final NodeLogger logger = NodeLogger.getNodeLogger(getClass());

		/**
		 * Underlying test context. Will be used to create new transactions.
		 */
		private DBTestContext testContext = null;

		/**
		 * Thread instance that executes this Runnable
		 */
		private Thread thread;

		/**
		 * The object type to modify
		 */
		private int objType;

		/**
		 * The object id to modify
		 */
		private int objId;

		public static InstantPublishWorker getInstance() {
			if (instance == null) {
				instance = new InstantPublishWorker();
			}
			return instance;
		}

		private InstantPublishWorker() {
		}

		/**
		 * Make sure that no previous thread is still running
		 * @throws IllegalStateException if an old thread is still running
		 */
		private void checkState() throws IllegalStateException {
			if (thread != null && thread.isAlive()) {
				throw new IllegalStateException("Cannot reset or started InstantPublishWorker while thread is still running");
			}
		}

		/**
		 * @return {@code true} if a thread was started and is not finished yet, {@code false} if not
		 */
		public boolean isRunning() {
			return (thread != null && thread.isAlive());
		}

		/**
		 * @return {@code true} if the current thread is alive and not runnable, {@code false} otherwise
		 */
		public boolean isBlocked() {
			// A thread that is not alive counts as not blocked, and so does one that is RUNNABLE.
			// BLOCKED, WAITING and TIMED_WAITING count as blocked.
			if (thread != null && thread.isAlive()) {
				return thread.getState() != Thread.State.RUNNABLE;
			} else {
				return false;
			}
		}

		/**
		 * Reset the current instance
		 * @param testContext underlying test context (will be used to create new transactions)
		 */
		public void reset(DBTestContext testContext) {
			// Throws while an earlier worker thread is still alive. Each reset creates a new
			// Thread, because a started Thread cannot be started again.
			checkState();
			this.testContext = testContext;
			thread = new Thread(this, "InstantPublishWorker");
			objId = 0;
			objType = 0;
		}

		/**
		 * Start a thread that handles the modification of the given objType object with the given id
		 * @param objType object type to modify
		 * @param objId object id to modify
		 */
		public void startThread(int objType, int objId) {
			checkState();
			// reset must have been called first. It is the only place that sets testContext and
			// creates the thread.
			if (testContext == null) {
				throw new IllegalStateException("Cannot start InstantPublishWorker thread without test context");
			}
			// Set before thread.start(), so run() sees these values: everything done before start
			// happens-before the new thread runs.
			this.objType = objType;
			this.objId = objId;
			thread.start();
		}

		/**
		 * Wait for the current thread to finish
		 * @throws InterruptedException
		 */
		public void joinThread() throws InterruptedException {
			// Only possible before the first reset. A thread that was created but never started is
			// not alive, so the method returns immediately.
			if (thread == null) {
				throw new IllegalStateException("Thread was not started yet");
			}
			if (thread.isAlive()) {
				thread.join();
			}
		}

		@Override
		public void run() {
			try {
				testContext.getContext().startTransaction();
				Transaction t = TransactionManager.getCurrentTransaction();
				switch (objType) {
				case 10007:
					Page page = t.getObject(Page.class, objId, true);
					if (logger.isDebugEnabled()) {
						logger.debug("Changing " + page + "'s name to " + NEW_OBJECT_NAME);
					}
					page.setName(NEW_OBJECT_NAME);
					page.save();

					// The page case publishes after saving. Pages reach the repository only when
					// published, as the localization tests show, while the file case does not
					// publish.
					page.publish();
					break;
				case 10008:
					File file = t.getObject(File.class, objId, true);
					if (logger.isDebugEnabled()) {
						logger.debug("Changing " + file + "'s name to " + NEW_OBJECT_NAME);
					}
					file.setName(NEW_OBJECT_NAME);
					file.save();
					break;
				default:
					// Only 10007 (loaded as Page) and 10008 (loaded as File) are handled.
					throw new Exception("Unexpected object type " + objType);
				}
				t.commit();
			} catch (Exception e) {
				// Any failure is rethrown as an Error, which ends the worker thread. The publish
				// run then does not get the expected change.
				throw new Error("Could not modify object to provoke instant publishing", e);
			}
		}
	}

	/**
	 * Dummy handler that starts the worker thread when the configured object is processed.
	 */
	public static class InstantPublishHandler extends LogHandler {

		/**
		 * The object type of the object that will trigger this handler
		 */
		private int startObjType = 0;

		/**
		 * The object id of the object that will trigger this handler
		 */
		private int startObjId = 0;

		/**
		 * The object type that this handler will modify which will trigger instant publishing
		 */
		private int modifyObjType = 0;

		/**
		 * The object id that this handler will modify, which will trigger instant publishing
		 */
		private int modifyObjId = 0;

		@Override
		public void init(Map parameters) throws CnMapPublishException {
			// parse parameters
			for (Object parameter : parameters.entrySet()) {
				switch (((Map.Entry<?, ?>) parameter).getKey().toString()) {
				case "starton":
					// expects a value like '10007.1' (means start processing on object type 10007 with ID 1)
					String[] parts = ((Map.Entry<?, ?>) parameter).getValue().toString().split("\\.");
					// Values must have the form type.id. A value without a dot fails with
					// ArrayIndexOutOfBoundsException, and a non-numeric part fails with
					// NumberFormatException.
					startObjType = Integer.parseInt(parts[0]);
					startObjId = Integer.parseInt(parts[1]);
					break;
				case "modify":
					// expects a value like '10007.1' (means modify the object of type 10007 with ID 1)
					parts = ((Map.Entry<?, ?>) parameter).getValue().toString().split("\\.");
					modifyObjType = Integer.parseInt(parts[0]);
					modifyObjId = Integer.parseInt(parts[1]);
					break;
				}
			}

			// Zero doubles as "not given", because the fields start at 0. An explicit type or id
			// of 0 is rejected the same way as a missing key.
			if (startObjType == 0 || startObjId == 0 || modifyObjType == 0 || modifyObjId == 0) {
				throw new CnMapPublishException("Not all necessary parameters provided (starton, modify)");
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Initialised new InstantPublishHandler starting on " +
						startObjType + "." + startObjId + " and modifying " + modifyObjType + "." + modifyObjId);
			}
		}

		/**
		 * Starts a thread that modifies the object that was specified in the modify parameter as soon as the object that was specified
		 * in the 'starton' parameter was processed
		 * @param object current object to update
		 * @throws CnMapPublishException
		 */
		@Override
		public void updateObject(Resolvable object) throws CnMapPublishException {
			// The obj_type and obj_id attributes must be numeric strings, otherwise
			// NumberFormatException ends the update.
			int type = Integer.parseInt(object.get("obj_type").toString());
			int id = Integer.parseInt(object.get("obj_id").toString());

			InstantPublishWorker worker = InstantPublishWorker.getInstance();
			// Only the configured starton object starts the worker, and only while no worker
			// thread is alive. startThread would otherwise throw IllegalStateException, and a
			// Thread can be started only once.
			if (worker.isRunning() || type != startObjType || id != startObjId) {
				if (logger.isDebugEnabled()) {
					logger.debug("Ignoring object " + type + "." + id + " ("
							+ "worker: " + (worker.isRunning() ? "" : "not ") + "running"
							+ ", startObj: " + startObjType + "." + startObjId + ")");
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Starting worker thread for " + modifyObjType + "." + modifyObjId);
				}

				try {
					// load the object in the current transaction
					Transaction t = TransactionManager.getCurrentTransaction();
					// Loads the object to modify inside the publish run's own transaction before
					// the worker changes it in a separate transaction. A NodeException here fails
					// the handler with a CnMapPublishException.
					t.getObject(t.getClass(modifyObjType), modifyObjId);
				} catch (NodeException e) {
					throw new CnMapPublishException(e);
				}
				// start the thread (check for being blocked is irrelevant/impossible)
				worker.startThread(modifyObjType, modifyObjId);

				// wait until the worker thread is blocked or has ended
				while (worker.isRunning() && !worker.isBlocked()) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}
}
