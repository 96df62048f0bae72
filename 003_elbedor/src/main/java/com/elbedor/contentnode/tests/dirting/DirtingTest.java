package com.elbedor.contentnode.tests.dirting;

import com.elbedor.contentnode.events.DependencyManager;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.SystemUser;
import com.elbedor.contentnode.publish.PublishInfo;
import com.elbedor.contentnode.servlet.ContentNodeProcessor;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.testutils.GenericTestUtils;
import com.elbedor.testutils.database.SQLUtils;
import com.elbedor.testutils.database.utils.SQLDumpUtils;

import java.io.InputStreamReader;
import java.util.Date;

import junit.framework.TestCase;

import org.junit.Ignore;

/**
 * Testing the dirting of pages that reference a target page.
 */
@Ignore("This dirting test is failing somehow. We should convert this test to a sandbox test.")
public class DirtingTest extends TestCase {
	protected DirtingTestContext context;

	protected SQLUtils nodeDBUtils = null;

	protected SystemUser user = null;

	static {
		// Runs once when the class is loaded, before any setUp.
		GenericTestUtils.initConfigPathForCache();
		GenericTestUtils.initLog4j();
	}

	/**
	 * File name containing the testdata for setting up the NodeDB
	 */
	public static final String NODEDB_TESTDATA_FILENAME = "node4_dirtingtest_nodedb.sql";

	/**
	 * These ids must match rows in the testdata SQL file loaded in setUp.
	 */
	public static final Integer TARGET_PAGE = 25; // this is the page, to which a referencing page should be dirted

	public static final Integer PAGE_WITH_LINK = 26;

	public static final Integer PAGE_WITH_PAGETAG = 27;

	public static final Integer PAGE_WITH_VELO_LIST = 28;

	public static final Integer PAGE_WITH_OVERVIEW = 29;

	public static final Integer PAGE_WITH_VELO_LOADER = 30;

	public static final Integer PAGE_WITH_VELO_PDATE = 31;

	public static final Integer PAGE_WITH_VELO_URL = 32;

	public static final Integer[] allOtherPages = { PAGE_WITH_LINK, PAGE_WITH_PAGETAG, PAGE_WITH_VELO_LIST, PAGE_WITH_OVERVIEW,
			PAGE_WITH_VELO_LOADER, PAGE_WITH_VELO_PDATE, PAGE_WITH_VELO_URL };

	/**
	 * Like allOtherPages, but with TARGET_PAGE as well.
	 */
	public static final Integer[] allPages = { TARGET_PAGE, PAGE_WITH_LINK, PAGE_WITH_PAGETAG, PAGE_WITH_VELO_LIST, PAGE_WITH_OVERVIEW,
			PAGE_WITH_VELO_LOADER, PAGE_WITH_VELO_PDATE, PAGE_WITH_VELO_URL };

	/**
	 * Timeout for waiting for the dirtqueueworker. After this time in millis, if the dirtqueueworker did not finish, a failed assert will occur
	 */
	public static final int DIRTQUEUEWORKER_WAITTIMEOUT = 60000; // 60 secs

	protected void setUp() throws Exception {
		context = new DirtingTestContext(false);

		nodeDBUtils = context.createNodeDBSQLUtils();

		// setup the node database
		nodeDBUtils.connectDatabase();
		// The test data is loaded only after the schema and changelog exist, because the dump
		// needs those tables.
		Date buildDate = nodeDBUtils.createNodeDatabase();
		nodeDBUtils.applyChangeLog(buildDate, new String[] { "contentmap", "portal" });
		SQLDumpUtils dumpUtils = new SQLDumpUtils(nodeDBUtils);
		dumpUtils.evaluateSQLReader(
				new InputStreamReader(getClass().getResourceAsStream(NODEDB_TESTDATA_FILENAME), "UTF-8"));

		// A transaction has to be open before the system user can be loaded.
		context.startTransaction();

		// get the user
		Transaction t = context.getTransaction();

		user = t.getObject(SystemUser.class, 1);
		assertNotNull("Check whether system user exists", user);

		context.createDummyDBFiles();
	}

	protected void tearDown() throws Exception {
		super.tearDown();

		// The database is removed while the connection is still open, and then disconnected.
		nodeDBUtils.removeDatabase();
		nodeDBUtils.disconnectDatabase();

		nodeDBUtils = null;
	}

	/**
	 * Publish all pages
	 * @param dirtAll true if all pages are to be dirted before publishing, false if not
	 * @return time for publishing
	 */
	protected long publishAll(boolean dirtAll) throws Exception {
		long start = System.currentTimeMillis();
		PublishInfo info = context.publish(dirtAll);
		long end = System.currentTimeMillis();
		// A non-zero return code fails the test. The returned time covers only the publish call.
		assertEquals("Check status of publish process: ", 0, info.getReturnCode());
		return end - start;
	}

	protected void waitForDirtqueueWorker() throws Exception {
		// Stays 0 only if the loop never runs; otherwise it holds the most recent row count.
		int numDirtQueueEntries = 0;
		long waitingStart = System.currentTimeMillis();

		// Polls every 10 seconds until the dirtqueue is empty or 60 seconds have passed, so the
		// real wait can run up to 10 seconds past the timeout. The assertion uses the count from
		// the last check, and fails if the queue never emptied.
		while ((System.currentTimeMillis() - waitingStart) < DIRTQUEUEWORKER_WAITTIMEOUT) {
			if ((numDirtQueueEntries = nodeDBUtils.getNumRows("SELECT * FROM dirtqueue")) > 0) {
				Thread.sleep(10000); // check again after 10 seconds
			} else {
				break;
			}
		}

		assertEquals("Check number of dirtqueue entries after waiting " + (System.currentTimeMillis() - waitingStart) + " ms:", 0,
				numDirtQueueEntries);
	}

	/**
	 * Set the page to be "published" (in Content.Node DB data)
	 * @param pageId id of the page
	 */
	protected void publishPage(Integer pageId) throws Exception {
		// Writes the published state straight into the page row, setting pdate and ddate to the
		// current time, and then fires the event and commits.
		nodeDBUtils.executeQueryManipulation(
				"UPDATE page SET publisher = 1, pdate = unix_timestamp(), status = 1, online = 1, delay_publish = 0, ddate = unix_timestamp() WHERE id = " + pageId);
		Transaction t = context.getTransaction();
		Page page = t.getObject(Page.class, pageId);
		// fire the "online" event for the page
		ContentNodeProcessor.triggerEvent(page, new String[] { "online" }, 131072);
		t.commit(false);
	}

	/**
	 * Set the status of the page to "offline"
	 * @param pageId id of the page to be taken offline
	 */
	protected void takePageOffline(Integer pageId) throws Exception {
		// Only status, online and delay_publish change here, and pdate is left as it was.
		nodeDBUtils.executeQueryManipulation(
				"UPDATE page SET status = 3, online = 0, delay_publish = 0 WHERE id = " + pageId);
		Transaction t = context.getTransaction();
		Page page = t.getObject(Page.class, pageId);
		// fire the "online" event for the page
		ContentNodeProcessor.triggerEvent(page, new String[] { "online" }, 131072);
		t.commit(false);
	}

	/**
	 * Set the status of page with given id to the given value
	 * @param pageId id of the page
	 * @param pageStatus status
	 */
	protected void setPageStatus(Integer pageId, int pageStatus) throws Exception {
		Transaction t = context.getTransaction();
		Page page = t.getObject(Page.class, pageId);
		assertNotNull("Check existance of page [" + pageId + "]", page);
		// The change stays in the current transaction, so the caller has to commit it.
		page.setStatus(pageStatus, user);
	}

	/**
	 * Test, if publishing a page that is referenced will dirt all referencing pages
	 * @throws Exception
	 */
	public void testPublishPage() throws Exception {
		// first, take the target page offline and put all other pages online
		DependencyManager.initDependencyTriggering();
		// The target starts offline (status 3), so publishing it changes its online state, and
		// every referencing page is expected to be dirted.
		setPageStatus(TARGET_PAGE, 3);
		for (int i = 0; i < allOtherPages.length; i++) {
			setPageStatus(allOtherPages[i], 1);
		}
		DependencyManager.resetDependencyTriggering();
		context.getTransaction().commit(false);
		// Dirt events caused by the setup status changes must be processed and published first;
		// otherwise they would show up in the later status checks.
		waitForDirtqueueWorker();
		publishAll(false);

		// publish the "TARGET_PAGE", then wait for the dirtqueueworker to finish (with a timeout)
		publishPage(TARGET_PAGE);
		waitForDirtqueueWorker();

		// check all referencing pages
		Transaction t = context.getTransaction();

		for (int i = 0; i < allOtherPages.length; i++) {
			Page page = t.getObject(Page.class, allOtherPages[i]);
			assertNotNull("Check existance of page [" + allOtherPages[i] + "]", page);
			// In these checks, status 1 marks a page dirted after the full publish run, and status
			// 2 marks one left untouched.
			assertEquals("Check status of page [" + page.getName() + "]", 1, page.getStatus());
		}
		context.getTransaction().commit(true);
	}

	/**
	 * Test, which referencing pages are dirted when taking a page offline
	 * @throws Exception
	 */
	public void testTakePageOffline() throws Exception {
		// first, put all pages online
		DependencyManager.initDependencyTriggering();
		for (int i = 0; i < allPages.length; i++) {
			setPageStatus(allPages[i], 1);
		}
		DependencyManager.resetDependencyTriggering();
		context.getTransaction().commit(false);
		waitForDirtqueueWorker();
		publishAll(false);

		// take the "TARGET_PAGE" offline, then wait for the dirtqueueworker to finish (with a timeout)
		takePageOffline(TARGET_PAGE);
		waitForDirtqueueWorker();

		// check all pages (excepting TARGET_PAGE), that reference it
		Integer[] dirtedPages = new Integer[] { PAGE_WITH_LINK, PAGE_WITH_OVERVIEW, PAGE_WITH_VELO_LIST, PAGE_WITH_VELO_LOADER,
				PAGE_WITH_VELO_URL };
		Integer[] undirtedPages = new Integer[] { PAGE_WITH_PAGETAG, PAGE_WITH_VELO_PDATE };
		Transaction t = context.getTransaction();
		// this should have been dirted
		for (int i = 0; i < dirtedPages.length; i++) {
			Page page = t.getObject(Page.class, dirtedPages[i]);
			assertNotNull("Check existance of page [" + dirtedPages[i] + "]", page);
			assertEquals("Check status of page [" + page.getName() + "]", 1, page.getStatus());
		}
		// this should not have been dirted
		for (int i = 0; i < undirtedPages.length; i++) {
			Page page = t.getObject(Page.class, undirtedPages[i]);
			assertNotNull("Check existance of page [" + undirtedPages[i] + "]", page);
			assertEquals("Check status of page [" + page.getName() + "]", 2, page.getStatus());
		}
		context.getTransaction().commit(true);
	}

	/**
	 * Test, which referencing pages are dirted when republishing a page
	 * @throws Exception
	 */
	public void testRepublishPage() throws Exception {
		// first, put all pages online
		DependencyManager.initDependencyTriggering();
		for (int i = 0; i < allPages.length; i++) {
			setPageStatus(allPages[i], 1);
		}
		DependencyManager.resetDependencyTriggering();
		context.getTransaction().commit(false);
		waitForDirtqueueWorker();
		publishAll(false);

		// publish the "TARGET_PAGE", then wait for the dirtqueueworker to finish (with a timeout)
		publishPage(TARGET_PAGE);
		waitForDirtqueueWorker();

		// check all pages (excepting TARGET_PAGE), that reference it
		Integer[] dirtedPages = new Integer[] { PAGE_WITH_VELO_PDATE, PAGE_WITH_PAGETAG };
		Integer[] undirtedPages = new Integer[] { PAGE_WITH_LINK, PAGE_WITH_OVERVIEW, PAGE_WITH_VELO_LIST, PAGE_WITH_VELO_LOADER,
				PAGE_WITH_VELO_URL };
		Transaction t = context.getTransaction();
		// this should have been dirted
		for (int i = 0; i < dirtedPages.length; i++) {
			Page page = t.getObject(Page.class, dirtedPages[i]);
			assertNotNull("Check existance of page [" + dirtedPages[i] + "]", page);
			assertEquals("Check status of page [" + page.getName() + "]", 1, page.getStatus());
		}
		// this should not have been dirted
		for (int i = 0; i < undirtedPages.length; i++) {
			Page page = t.getObject(Page.class, undirtedPages[i]);
			assertNotNull("Check existance of page [" + undirtedPages[i] + "]", page);
			assertEquals("Check status of page [" + page.getName() + "]", 2, page.getStatus());
		}
		context.getTransaction().commit(true);
	}
}
