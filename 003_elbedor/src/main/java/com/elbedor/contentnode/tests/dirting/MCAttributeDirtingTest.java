/*
 * Checks that changing the publish directory of a folder localized in a channel dirties the
 * inherited page only in that channel, and only for the "url" attribute and the
 * "gtx.table.publish" entry. The master and the channel both publish to a content repository with
 * the same page.url tagmap entry, so both could in principle receive the "url" attribute. The test
 * builds and publishes everything, runs a full publish so the dirt queue starts from a published
 * state, then edits the localized folder and inspects the dirt queue per node.
 */
package com.elbedor.contentnode.tests.dirting;

import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.create;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createChannel;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createFolder;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createNode;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createTemplateAndPage;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.localize;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.update;
import static org.assertj.core.api.Assertions.assertThat;

import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.TagmapEntry;
import com.elbedor.contentnode.publish.PublishQueue;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.PublishTarget;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;

/**
 * Testcases for some specific issues about dirting attributes in channels
 */
@GCNFeature(set = { Feature.ATTRIBUTE_DIRTING, Feature.MULTICHANNELLING })
public class MCAttributeDirtingTest {
	// The rule supplies the database context that the test uses to run the publish process and to
	// wait for the dirt queue worker.
	@Rule
	public DBTestContext testContext = new DBTestContext();

	@Test
	public void testChannelDependency() throws Exception {
		Node node = null;
		Node channel = null;
		Folder folderMaster = null;
		Folder folderLocal = null;
		Page page = null;

		try (Trx trx = new Trx()) {
			Transaction t = trx.getTransaction();

			// create master node with tagmap entry
			node = createNode("testhost", "Test Node", PublishTarget.CONTENTREPOSITORY);
			// The page URL render way is set the same way here and on the channel below, so both
			// nodes render page URLs under the same setting.
			node = update(node, n -> n.setUrlRenderWayPages(Node.UrlRenderWay.STATIC_DYNAMIC.getValue()));
			// Maps the tag name "page.url" to the content repository attribute "url"; the channel
			// repeats the entry, so its repository carries the same attribute.
			update(node.getContentRepository(), cr -> cr.getEntries().add(create(TagmapEntry.class, entry -> {
				entry.setObject(10007);
				entry.setAttributeTypeId(1);
				entry.setTagname("page.url");
				entry.setMapname("url");
			}, false)));

			// create channel with tagmap entry
			channel = createChannel(node, "Test Channel", "testchannel", "/", PublishTarget.CONTENTREPOSITORY);
			channel = update(channel, c -> c.setUrlRenderWayPages(Node.UrlRenderWay.STATIC_DYNAMIC.getValue()));
			update(channel.getContentRepository(), cr -> cr.getEntries().add(create(TagmapEntry.class, entry -> {
				entry.setObject(10007);
				entry.setAttributeTypeId(1);
				entry.setTagname("page.url");
				entry.setMapname("url");
			}, false)));

			// create folder and localized folder, page
			folderMaster = createFolder(node.getFolder(), "Folder");
			// Localizing gives the channel its own copy of the folder, so the publish directory
			// change below touches the channel's view only.
			folderLocal = localize(folderMaster, channel);
			// The page lives in the master folder and is inherited by the channel, where it is
			// seen inside the localized folder.
			page = createTemplateAndPage(folderMaster, "Page");

			// publish page within the transaction
			t.getObject(page, true).publish();
			trx.success();
		}

		// publish everything
		try (Trx trx = new Trx()) {
			// A full publish run is needed before the change; the later assertions then see only
			// dirt caused by the folder edit.
			testContext.publish(false);
			trx.success();
		}

		// modify the publish directory of the localized folder
		update(folderLocal, folder -> folder.setPublishDir("/test"));

		// wait for dirt queue processing
		try (Trx trx = new Trx()) {
			// The dirt queue is processed asynchronously, so the queue must be drained before the
			// dirted objects are read.
			testContext.waitForDirtqueueWorker();

			// The master folder was not touched, so no page may be dirted for the master node.
			assertThat(PublishQueue.getDirtedObjectIdsWithAttributes(Page.class, false, node)).as("Pages dirted in Node").isEmpty();
			// containsOnlyKeys rejects any other dirted page, and containsEntry requires the
			// attribute set to equal exactly these two names for the page.
			assertThat(PublishQueue.getDirtedObjectIdsWithAttributes(Page.class, false, channel)).as("Pages dirted in Channel")
					.containsOnlyKeys(page.getId())
					.containsEntry(page.getId(), new HashSet<>(Arrays.asList("url", "gtx.table.publish")));

			trx.success();
		}
	}
}
