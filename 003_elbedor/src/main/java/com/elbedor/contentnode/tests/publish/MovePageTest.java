/*
 * Moves a published page between two nodes and checks which publishqueue rows the instant
 * publishing worker writes for it. The test publishes the page in a node that publishes to the
 * content repository and runs a publish. It then moves the page into a node with no publish
 * target, runs the dirt queue worker and checks the queue. It takes the page offline, runs the
 * worker again and checks once more. The anonymous SQLExecutor cannot assign a local variable, so
 * the query result reaches the test through the static queueEntriesMatch field.
 */
package com.elbedor.contentnode.tests.publish;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.events.TransactionalTriggerEvent;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.TransactionalDirtCache;
import com.elbedor.lib.log.ActionLogger;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.lib.db.SQLExecutor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Assert;
import org.junit.Test;

public class MovePageTest extends AbstractInstantPublishingTestSandboxTest{
	
	public static int timestampCounter = 1;
	
	/**
	 * Written by the result-set callback and read back by testPublishQueueEntriesAfterMove, so
	 * concurrent calls would overwrite each other's result.
	 */
	private static boolean queueEntriesMatch;

	@Test
	public void testMovePage() throws Exception {
		testContext.getContext().startTransaction();
		Node source = ContentNodeTestDataUtils.createNode("src", "src", ContentNodeTestDataUtils.PublishTarget.CONTENTREPOSITORY);
		Node target = ContentNodeTestDataUtils.createNode("src", "src", ContentNodeTestDataUtils.PublishTarget.NONE);

		Template template = createTemplate(source.getFolder());
		Page page = createPage(source.getFolder(), template, "pageToMove");
		Transaction t = TransactionManager.getCurrentTransaction();
		page.publish();
		t.commit(false);
		
		// The page is published before the move, so the queue checks start from a page that is
		// already online in the source node.
		testContext.getContext().publish(false, true);
		
		//move page
		testContext.getContext().startTransaction();
		// movePage commits twice, which ends the transaction opened just above.
		movePage(page, target);
		
		//run InstantPublishingWorker
		testContext.getContext().startDirtQueueWorker();
		// Waits for the worker so its publishqueue rows exist before the query reads them.
		testContext.waitForDirtqueueWorker();
		
		boolean checkPublishQueueEntries = testPublishQueueEntriesAfterMove(page.getId(), source.getId(), target.getId(), false);
		Assert.assertTrue("Wrong entries in publishqueue", checkPublishQueueEntries);
		
		//offline page and check publish_queue entries
		t = TransactionManager.getCurrentTransaction();
		Page updatedPage = t.getObject(Page.class, page.getId(), true);
		updatedPage.takeOffline();
		t.commit(false);
		//run InstantPublishingWorker
		testContext.getContext().startDirtQueueWorker();
		testContext.waitForDirtqueueWorker();
		
		// Rows are not filtered by time, so this call also sees rows from the first worker run; it
		// passes only if no MOVE row for the target is left.
		checkPublishQueueEntries = testPublishQueueEntriesAfterMove(page.getId(), source.getId(), target.getId(), true);
		Assert.assertTrue("Wrong entries in publishqueue", checkPublishQueueEntries);
	}
	
	/**
	 * The move is done with a direct SQL update rather than the page object, so cache invalidation
	 * and the move events are added by hand.
	 */
	private void movePage(Page page, Node target) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Folder targetFolder = target.getFolder();
		Folder sourceFolder = page.getFolder();
		//move page in db
		DBUtils.executeUpdate("UPDATE page set folder_id = ? where id = ?", new Object[] {targetFolder.getId(), page.getId()});
		// Committing the dirt cache entry first lets the reload below see the new folder_id
		// instead of a cached page.
		t.addTransactional(new TransactionalDirtCache(Page.class, page.getId()));
		t.commit(false);

		Page updatedPage = t.getObject(Page.class, page.getId(), true);
		//trigger events for moving
		t.addTransactional(new TransactionalTriggerEvent(updatedPage, new String[]{sourceFolder.getNode().getId().toString()}, 8));
		t.addTransactional(new TransactionalTriggerEvent(sourceFolder, new String[]{"pages"}, 2));
		t.addTransactional(new TransactionalTriggerEvent(targetFolder, new String[]{"pages"}, 2));
		// 10007 is also the obj_type value the queue query filters on.
		ActionLogger.logCmd(387, 10007, page.getId(), targetFolder.getId(), "Folder.move()");
		t.commit(false);
	}
	
	public boolean testPublishQueueEntriesAfterMove(final int pageId, final int sourceNodeId, final int targetNodeId, final boolean isOffline) throws NodeException {
		queueEntriesMatch = false;
		DBUtils.executeStatement("SELECT * FROM publishqueue WHERE obj_type = ? AND obj_id = ?", new SQLExecutor() {
			
			public void prepareStatement(PreparedStatement stmt) throws SQLException {
				stmt.setString(1, "10007");
				stmt.setString(2, pageId+"");
			}
			
			public void handleResultSet(ResultSet rs) throws SQLException, NodeException {
				boolean removeFromSource = false;
				boolean moveToTarget = false;
				boolean isSetOffline = false;
				
				// Flags are only ever set to true, so duplicate rows and row order do not change
				// the result.
				while (rs.next()) {
					String action = rs.getString("action");
					String channelId = rs.getString("channel_id");
					if (action.toUpperCase().equals("MOVE") && channelId.equals(targetNodeId+"")) {
						moveToTarget = true;
					}
					if (action.toUpperCase().equals("REMOVE") && channelId.equals(sourceNodeId+"")) {
						removeFromSource = true;
					}
					if (action.toUpperCase().equals("OFFLINE") && channelId.equals(targetNodeId+"")) {
						isSetOffline = true;
					}
				}
				
				// For example, REMOVE on the source plus OFFLINE on the target passes, but an
				// extra MOVE row on the target makes it fail.
				if (isOffline) {
					queueEntriesMatch = removeFromSource && isSetOffline && !moveToTarget;
				} else {
					queueEntriesMatch = removeFromSource && moveToTarget;
				}
			}
		});
		// Stays false if the callback never runs, because it is reset at the start of each call.
		return queueEntriesMatch;
	}
}
