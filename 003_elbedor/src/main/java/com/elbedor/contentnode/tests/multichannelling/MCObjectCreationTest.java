/*
 * Checks, for each allowed combination of channels, that a page can be created and copied through
 * the REST page resource in a folder made for the current test. data() builds the channel triples.
 * The constructor creates a folder named "Folder" below the root folder of the MASTER node through
 * the REST folder resource, optionally localizes it, and picks the node the page will belong to.
 * Each test then puts a template into that folder and either creates a page there by REST, or
 * makes one with the test utilities and copies it by REST, expecting an OK response.
 */
package com.elbedor.contentnode.tests.multichannelling;

import static com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils.assertResponseOK;
import static com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils.getFolderResource;
import static com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils.getPageResource;

import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.rest.model.Folder;
import com.elbedor.contentnode.rest.model.request.FolderCreateRequest;
import com.elbedor.contentnode.rest.model.request.PageCreateRequest;
import com.elbedor.contentnode.rest.model.request.page.PageCopyRequest;
import com.elbedor.contentnode.rest.model.request.page.TargetFolder;
import com.elbedor.contentnode.rest.model.response.FolderLoadResponse;
import com.elbedor.contentnode.rest.model.response.PageLoadResponse;
import com.elbedor.contentnode.rest.model.response.page.PageCopyResponse;
import com.elbedor.contentnode.rest.resource.FolderResource;
import com.elbedor.contentnode.rest.resource.PageResource;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.testutils.ChannelStructure;
import com.elbedor.contentnode.testutils.ChannelStructure.Channel;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * JUnit builds one instance per parameter triple and test method, so the folder setup in the
 * constructor runs again for each test.
 */
@RunWith(value = Parameterized.class)
@GCNFeature(set = { Feature.MULTICHANNELLING })
public class MCObjectCreationTest {
	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	// Built once for the whole class and used to look up the node for each Channel value.
	private static ChannelStructure channelStructure;

	// REST model of the folder created by the constructor; its id is used to load the matching
	// object and as the target of page creation and copying.
	protected Folder folder;

	// Node chosen by the third parameter, passed as the node id of created and copied pages.
	protected Node objectNode;

	@BeforeClass
	public static void setupOnce() throws Exception {
		channelStructure = new ChannelStructure();
	}

	@Parameters(name = "{index}: folder {0}, localization {1}, object {2}")
	public static Collection<Object[]> data() {
		Collection<Object[]> data = new ArrayList<>();

		for (Channel folderChannel : Channel.values()) {
			if (!folderChannel.isMainTree()) {
				continue;
			}

			for (Channel localizationChannel : Channel.values()) {
				// NONE is kept, so every folder channel also gets rows where the folder is not
				// localized.
				if (localizationChannel != Channel.NONE && !localizationChannel.channelOf(folderChannel)) {
					continue;
				}

				for (Channel objectChannel : Channel.values()) {
					if (objectChannel == Channel.NONE) {
						continue;
					}
					// A row is added for each object channel that is the folder channel itself or
					// one of its channels, combined with every kept localization channel.
					if (objectChannel == folderChannel || objectChannel.channelOf(folderChannel)) {
						data.add(new Object[]{folderChannel, localizationChannel, objectChannel});
					}
				}
			}
		}

		return data;
	}

	public MCObjectCreationTest(Channel folderChannel, Channel localizationChannel, Channel objectChannel) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		FolderResource res = getFolderResource();
		FolderCreateRequest createFolder = new FolderCreateRequest();

		createFolder.setName("Folder");
		// Every test instance requests the same name, so the duplicate check is turned off here.
		createFolder.setFailOnDuplicate(false);
		createFolder.setMotherId(channelStructure.getNode(Channel.MASTER).getFolder().getId().toString());

		FolderLoadResponse response = res.create(createFolder);

		// The new folder is committed before it is loaded again through the transaction for
		// localization.
		t.commit(false);

		assertResponseOK(response);

		folder = response.getFolder();

		// With NONE the folder stays only in the master; otherwise it is localized into the node
		// of that channel, and the change is committed.
		if (localizationChannel != Channel.NONE) {
			ContentNodeTestDataUtils.localize(t.getObject(com.elbedor.contentnode.object.Folder.class, folder.getId()), channelStructure.getNode(localizationChannel));
			t.commit(false);
		}

		objectNode = channelStructure.getNode(objectChannel);

		// The test methods pick up this system user transaction through
		// TransactionManager.getCurrentTransaction.
		testContext.startSystemUserTransaction();
	}

	@Test
	public void testCreatePage() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// The template is created and committed before the REST call, so the folder already holds
		// one when the page is created.
		ContentNodeTestDataUtils.createTemplate(t.getObject(com.elbedor.contentnode.object.Folder.class, folder.getId()),
				"Template");
		t.commit(false);

		PageCreateRequest request = new PageCreateRequest();
		PageResource res = getPageResource();

		request.setFailOnDuplicate(false);
		request.setFolderId(folder.getId().toString());
		request.setPageName("Page");
		// The page is created for the parameter's object node, which may be a channel rather than
		// the folder's own node.
		request.setNodeId(objectNode.getId());

		PageLoadResponse response = res.create(request);

		assertResponseOK(response);
	}

	@Test
	public void testCopyPage() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		com.elbedor.contentnode.object.Folder sourceFolder = t.getObject(com.elbedor.contentnode.object.Folder.class, folder.getId());
		Template template = ContentNodeTestDataUtils.createTemplate(sourceFolder, "Template");
		t.commit(false);

		// Only the source page is made with the test utilities, for the object node; the copy
		// itself goes through REST.
		Page page = ContentNodeTestDataUtils.createPage(sourceFolder, template, "Page", objectNode);

		// A fresh system user transaction is started before the REST copy call.
		testContext.startSystemUserTransaction();
		PageResource res = getPageResource();
		PageCopyRequest request = new PageCopyRequest();

		request.setCreateCopy(true);
		request.setSourcePageIds(Arrays.asList(page.getId()));
		request.setNodeId(objectNode.getId());
		// The target is the same folder in the same node as the source page.
		request.setTargetFolders(Arrays.asList(new TargetFolder(folder.getId(), objectNode.getId())));

		PageCopyResponse response = res.copy(request, 0L);

		assertResponseOK(response);
	}
}
