package com.elbedor.contentnode.tests.multichannelling;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.ContentTag;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Overview;
import com.elbedor.contentnode.object.OverviewEntry;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Part;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.TemplateTag;
import com.elbedor.contentnode.object.Value;
import com.elbedor.contentnode.object.parttype.OverviewPartType;
import com.elbedor.contentnode.object.parttype.PartType;
import com.elbedor.contentnode.publish.PublishQueue;
import com.elbedor.lib.db.SQLExecutor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test case for overview dirting in multichannelling scenario.
 *
 */
public class OverviewChannelDirtingTest extends AbstractMultichannellingSandboxTest {

	private static final Object OVERVIEW_CONSTRUCT_ID = 5;

	public static volatile boolean stop = false;

	/**
	 * Bumped after every transaction start and every publish, so each step of the test runs at a
	 * later timestamp than the one before.
	 */
	private int timestamp = 1;

	/**
	 * Test, whether an overview page is dirted in the channel and its subchannel
	 * when a page in the channel, which is shown in the overview, is published or taken offline.
	 *
	 * @throws Exception
	 */
	@Test
	public void testChannelPageOverviewDirting() throws Exception {

		// create a node construct with an overview part
		Transaction t = testContext.startTransaction(timestamp++);

		Node node = t.getObject(Node.class, 10);
		Folder rootFolder = node.getFolder();

		// create overview construct
		Construct overviewConstruct = t.createObject(Construct.class);
		overviewConstruct.setName("OverviewConstruct", 1);
		overviewConstruct.setName("OverviewConstruct", 2);
		overviewConstruct.setIconName("blah");
		overviewConstruct.setKeyword("dirtingoverview");
		Part overviewPart = t.createObject(Part.class);
		overviewPart.setPartTypeId(13);
		overviewPart.setKeyname("ovp");
		overviewPart.setEditable(1);
		overviewPart.setHidden(false);
		overviewConstruct.getParts().add(overviewPart);
		overviewConstruct.setAutoEnable(true);
		overviewConstruct.save();

		t = testContext.startTransaction(timestamp++);
		// create folder
		Folder overviewFolder = t.createObject(Folder.class);
		overviewFolder.setName("overviewFolder");
		overviewFolder.setMotherId(rootFolder.getId());
		overviewFolder.setPublishDir("/");
		overviewFolder.save();

		Folder overviewSubfolder = t.createObject(Folder.class);
		overviewSubfolder.setName("overviewSubfolder");
		overviewSubfolder.setMotherId(overviewFolder.getId());
		overviewSubfolder.setPublishDir("/");
		overviewSubfolder.save();

		t = testContext.startTransaction(timestamp++);
		// create template
		Template emptyTemplate = t.createObject(Template.class);
		emptyTemplate.setSource("Blah");
		emptyTemplate.setFolderId(rootFolder.getId());
		emptyTemplate.addFolder(overviewFolder);
		emptyTemplate.addFolder(overviewSubfolder);
		emptyTemplate.setName("empty template");
		emptyTemplate.save();

		// create template with overview tag
		Template overviewtemplate = t.createObject(Template.class);
		// "<node ov>" renders the template tag named "ov" created below; the page later looks up
		// its content tag by the same name.
		overviewtemplate.setSource("<node ov>");
		overviewtemplate.setFolderId(rootFolder.getId());
		overviewtemplate.setName("overview template");
		overviewtemplate.save();
		TemplateTag tag = t.createObject(TemplateTag.class);
		tag.setConstructId(overviewConstruct.getId());
		tag.setEnabled(true);
		tag.setName("ov");
		tag.setPublic(true);
		overviewtemplate.getTemplateTags().put(tag.getName(), tag);
		overviewtemplate.save();
		// Fetched again after the template save; the "ovp" value is then edited on this instance
		// and saved through it.
		tag = t.getObject(TemplateTag.class, tag.getId(), true);
		Value ovtValue = tag.getValues().getByKeyname("ovp");
		ovtValue.setPart(overviewPart);
		tag.getValues().add(ovtValue);
		// Each listed page renders its name followed by <br/>; assertInPageSource relies on the
		// page name appearing in this output.
		ovtValue.setValueText("<node page.name><br/>");
		tag.save();

		t = testContext.startTransaction(timestamp++);
		// create page with overview
		Page overviewPage = t.createObject(Page.class);
		overviewPage.setTemplateId(overviewtemplate.getId());
		overviewPage.setName("Source page");
		overviewPage.setFolderId(rootFolder.getId());
		ContentTag overviewTag = overviewPage.getContentTag("ov");
		Assert.assertNotNull("Tag does not exist", overviewTag);

		// Get the overview value of the tag
		Value ovValue = overviewTag.getValues().getByKeyname("ovp");
		PartType partType = ovValue.getPartType();
		if (partType instanceof OverviewPartType) {
			Overview overview = ((OverviewPartType) partType).getOverview();
			overview.setObjectType(10007);
			// Recursion is needed because the only entry is overviewFolder, while page2 and page3
			// live in overviewSubfolder.
			overview.setRecursion(true);
			overview.setSelectionType(1);
			overview.setOrderKind(1);
			overview.setOrderWay(1);
			OverviewEntry overviewEntry = t.createObject(OverviewEntry.class);
			overviewEntry.setObjectId(overviewFolder.getId());
			overview.getOverviewEntries().add(overviewEntry);
		} else {
			// The overview settings above only apply when the part has an overview part type, so
			// any other type ends the test here.
			Assert.fail("Unexpected parttype of part");
		}
		overviewPage.save();
		overviewPage.publish();

		t = testContext.startTransaction(timestamp++);

		// create a page in the first folder
		Page page1 = t.createObject(Page.class);
		page1.setTemplateId(emptyTemplate.getId());
		page1.setName("page1");
		page1.setFolderId(overviewFolder.getId());
		page1.save();
		page1.publish();

		// create a page in the second folder
		Page page2 = t.createObject(Page.class);
		page2.setTemplateId(emptyTemplate.getId());
		page2.setName("page2");
		page2.setFolderId(overviewSubfolder.getId());
		page2.save();
		page2.publish();

		t = testContext.startTransaction(timestamp++);
		testContext.publish(timestamp++);
		// From here on, the test calls waitForDirtqueueWorker after each change before it inspects
		// the publishqueue.
		testContext.getContext().stopDirtQueueWorker();

		// Precondition: page3 does not exist yet, so its name must be absent; the later positive
		// checks then show that the overview was re-rendered.
		assertInPageSource(false, overviewPage.getId(), channelId, "page3");

		// create a page in the 2nd folder (named "page3")
		Page page3 = t.createObject(Page.class);
		page3.setTemplateId(emptyTemplate.getId());
		page3.setName("page3");
		page3.setFolderId(overviewSubfolder.getId());
		// page3 exists only in the channel, not in the master node, which is why the expected
		// dirted set below is exactly the channel and its subchannel.
		page3.setChannelInfo(channelId, page3.getChannelSetId());
		page3.save();
		page3.publish();

		t = testContext.startTransaction(timestamp++);
		testContext.waitForDirtqueueWorker();

		assertInPublishqueue(Page.TYPE_PAGE, overviewPage.getId(), PublishQueue.Action.DEPENDENCY, new int[] {channelId, subChannelId});

		testContext.publish(timestamp++);

		// assert that overview source contains page3
		assertInPageSource(true, overviewPage.getId(), channelId, "page3");
		assertInPageSource(true, overviewPage.getId(), subChannelId, "page3");

		// then take page3offline
		page3.takeOffline();

		t = testContext.startTransaction(timestamp++);
		testContext.waitForDirtqueueWorker();

		// assert that overviewpage is in publishqueue for channel and channel sub
		assertInPublishqueue(Page.TYPE_PAGE, overviewPage.getId(), PublishQueue.Action.DEPENDENCY, new int[] {channelId, subChannelId});

		testContext.publish(timestamp++);

		// assert taht overview source no longer contains page3
		assertInPageSource(false, overviewPage.getId(), channelId, "page3");
		assertInPageSource(false, overviewPage.getId(), subChannelId, "page3");

		// take the already offline page3 offline again
		page3.takeOffline();

		t = testContext.startTransaction(timestamp++);
		testContext.waitForDirtqueueWorker();

		// assert that overviewpage is in no publish queue
		assertInPublishqueue(Page.TYPE_PAGE, overviewPage.getId(), PublishQueue.Action.DEPENDENCY, new int[] {});

		testContext.publish(timestamp++);

		page3.publish();

		t = testContext.startTransaction(timestamp++);
		testContext.waitForDirtqueueWorker();

		// assert that overviewpage is in publishqueue for channel and channel sub
		assertInPublishqueue(Page.TYPE_PAGE, overviewPage.getId(), PublishQueue.Action.DEPENDENCY, new int[] {channelId, subChannelId});

		testContext.publish(timestamp++);

		// assert that overview source contains page3
		assertInPageSource(true, overviewPage.getId(), channelId, "page3");
		assertInPageSource(true, overviewPage.getId(), subChannelId, "page3");

		// Publishing an already published page again must likewise leave the overview page out of
		// the publishqueue.
		page3.publish();

		t = testContext.startTransaction(timestamp++);
		testContext.waitForDirtqueueWorker();

		// assert that overviewpage is in no publish queue
		assertInPublishqueue(Page.TYPE_PAGE, overviewPage.getId(), PublishQueue.Action.DEPENDENCY, new int[] {});

		testContext.publish(timestamp++);
	}

	/**
	 * Assert that the given object/action is in the publishqueue with ids in the channel_id field.
	 * @param typeid typeid of object
	 * @param objid id of object
	 * @param action Publish queue action
	 * @param channels ids of expected channels.
	 * @throws NodeException
	 */
	public void assertInPublishqueue(int typeid, int objid, final PublishQueue.Action action, final int[] channels) throws NodeException {
		// A set, so several rows for the same channel count only once.
		final Set<Integer> results = new HashSet<Integer>();
		DBUtils.executeStatement(
			"SELECT channel_id FROM publishqueue WHERE obj_type = ? AND obj_id = ? AND action = ?",
			new SQLExecutor() {

				@Override
				public void prepareStatement(PreparedStatement stmt) throws SQLException {
					stmt.setInt(1, typeid);
					stmt.setInt(2, objid);
					// The action column is matched against the enum's toString value.
					stmt.setString(3, action.toString());
				}

				@Override
				public void handleResultSet(ResultSet rs) throws SQLException, NodeException {
					while (rs.next()) {
						results.add(rs.getInt(1));
					}
				}
			}
		);
		for (int channel : channels) {
			Assert.assertTrue("Channel " + channel + " expected to be affected, but isn't.", results.contains(channel));
		}
		// Together with the containment checks this demands an exact match: an empty array asserts
		// that no rows exist at all, and a duplicate in channels makes the sizes differ so the
		// assertion fails.
		Assert.assertEquals("Extra channels affected", channels.length, results.size());
	}

	/**
	 * Assert whether a given search string is (not) in the rendered page.
	 * @param visible true => assert to be visible, false => not to be visible
	 * @param pageId ID of page to check
	 * @param nodeId node to check the page in
	 * @param searchString String to search for
	 * @throws NodeException
	 */
	public void assertInPageSource(boolean visible, int pageId, int nodeId, final String searchString) throws NodeException {
		DBUtils.executeStatement(
			"select source from publish where page_id = ? and node_id = ? and active = 1",
			new SQLExecutor() {

				@Override
				public void prepareStatement(PreparedStatement stmt) throws SQLException {
					stmt.setInt(1, pageId);
					stmt.setInt(2, nodeId);
				}

				@Override
				public void handleResultSet(ResultSet rs) throws SQLException, NodeException {
					// Exactly one active publish row must exist for the page in that node; a
					// missing row fails here, and a second row fails below.
					Assert.assertTrue("There is no rendered page", rs.next());
					String source = rs.getString(1);
					Assert.assertNotNull("There is no source", source);
					// Passes when the presence of the string equals visible, so one method asserts
					// both presence and absence.
					Assert.assertTrue("Expectation about existence of search string not met", source.contains(searchString) == visible);
					Assert.assertFalse("There should be only one page", rs.next());
				}
			}
		);
	}
}
