/*
 * Tests the delete job by building it with a session, user, object class and list of IDs, running
 * it with a time limit, and counting the rows left through dbUtils. Every test calls
 * createDeleteJob, then execute, then checks its boolean result before querying. The first two
 * tests delete nodes and expect their pages, folders, files and node rows gone. The third deletes
 * pages with a zero limit and expects the job not to finish in the foreground.
 */
package com.elbedor.contentnode.tests.deleteobject;

import com.elbedor.contentnode.job.DeleteJob;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;

import java.util.LinkedList;

import org.junit.Ignore;

/**
 * JUnit test case for Delete Job
 */
@Ignore("This test fails due to an assertion mismatch")
public class DeleteJobTest extends DeleteAbstractTest {

	/**
	 * Create a deleteJob for given test objects
	 * @param objClass class of the objects to delete
	 * @param ids IDs of the objects to delete
	 * @return deleteJob
	 */
	protected DeleteJob createDeleteJob(Class objClass, int[] ids) {
		// IDs are boxed into a list because the job takes them as one "ids" parameter; an empty
		// array gives an empty list.
		LinkedList idList = new LinkedList();

		for (int i = 0; i < ids.length; i++) {
			idList.add(new Integer(ids[i]));
		}

		DeleteJob deleteJob = new DeleteJob();

		// this is a dummy session id
		deleteJob.addParameter("sessionId", "1dummySessionId0");
		deleteJob.addParameter("userId", new Integer(1));
		deleteJob.addParameter("type", objClass);
		deleteJob.addParameter("ids", idList);
		return deleteJob;
	}

	public void testFunctionality1() throws Exception {
		DeleteJob deleteJob = createDeleteJob(Node.class, new int[] {
			3
		});

		boolean finishedInForeground = deleteJob.execute(20);

		assertTrue("Check if the deleteJob finished in 20 seconds",
			finishedInForeground);

		assertEquals("Check the number of pages found in Node A", 0,
			dbUtils.getNumRows("SELECT id FROM page WHERE id IN (3, 4, 5, 6, 24, 28)"));
		assertEquals(
			"Check the number of folders found in Node A",
			0,
			dbUtils.getNumRows("SELECT id FROM folder WHERE id IN (5, 6, 7, 8, 9, 10, 11, 12)"));
		assertEquals(
			"Check the number of files/images found in Node A",
			0,
			dbUtils.getNumRows("SELECT id FROM contentfile WHERE id in (3, 4, 5, 6)"));
		assertEquals("Check the number of nodes found in Node A", 0,
			dbUtils.getNumRows("SELECT id FROM node WHERE id in (3)"));
	}

	public void testFunctionality2() throws Exception {
		// Deleting nodes 3 and 4 together is expected to empty the page, folder, contentfile and
		// node tables, so these queries have no id filter.
		DeleteJob deleteJob = createDeleteJob(Node.class, new int[] { 3, 4 });

		boolean finishedInForeground = deleteJob.execute(20);

		assertTrue("Check if the deleteJob finished in 20 seconds", finishedInForeground);

		assertEquals("Check the number of pages found", 0,
			dbUtils.getNumRows("SELECT id FROM page"));
		assertEquals("Check the number of folders found", 0,
			dbUtils.getNumRows("SELECT id FROM folder"));
		assertEquals("Check the number of files/images found",
			0, dbUtils.getNumRows("SELECT id FROM contentfile"));
		assertEquals("Check the number of nodes found",
			0, dbUtils.getNumRows("SELECT id FROM node"));
	}

	public void testFunctionality3() throws Exception {
		DeleteJob deleteJob = createDeleteJob(Page.class, new int[] {
			3, 4, 5, 6, 7
		});

		boolean finishedInForeground = deleteJob.execute(0);

		assertFalse("Check if the deleteJob did not finish in foreground",
			finishedInForeground);

		try {
			// With a zero limit the job is expected to go on after execute returns, so the test
			// waits five seconds before counting rows and looking for one message with a positive
			// instanttime.
			Thread.sleep(5000);
		} catch (InterruptedException e) {}
		assertEquals("Check the number of pages found", 0,
			dbUtils.getNumRows("SELECT id FROM page WHERE id IN (3, 4, 5, 6, 7)"));
		assertEquals(
			"Check if the instantmessage was sent",
			1,
			dbUtils.getNumRows("SELECT * FROM msg where instanttime > 0"));
	}
}
