/*
 * Exercises the push-to-master REST operation of FolderResourceImpl for multichannelling. Each
 * test builds objects under the root folder of node 10 and adds channel-local or localized
 * versions in channel channelId. It then sends a MultiPushToMasterRequest and reloads the objects
 * in a fresh channel-bound transaction to see which ones were merged back. The five per-type tests
 * all delegate to checkPushToMasterObjectInFolder, which localizes one object of every type but
 * pushes only the given type, so each run also checks that the other types stay as they were.
 * Setup steps are committed with commit(false) on the same transaction before the push is issued.
 */
package com.elbedor.contentnode.tests.multichannelling;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.rest.model.request.MultiPushToMasterRequest;
import com.elbedor.contentnode.rest.model.request.PushToMasterRequest;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.resource.impl.FolderResourceImpl;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

/**
 * channelId and testContext come from AbstractMultichannellingSandboxTest; every push request here
 * names node 10 as the master for channelId.
 */
public class PushToMasterViaRestSandboxTest extends AbstractMultichannellingSandboxTest {

	/**
	 * Test pushing localized pages to the master on existing foldermaster.
	 * 
	 */
	@Test
	public void testPushToMasterPageInFolder() throws Exception {
		checkPushToMasterObjectInFolder(PushToMasterRequest.Type.page);
	}

	/**
	 * Test pushing localized files to the master on existing foldermaster.
	 * 
	 */
	@Test
	public void testPushToMasterFileInFolder() throws Exception {
		checkPushToMasterObjectInFolder(PushToMasterRequest.Type.file);
	}

	/**
	 * Test pushing localized templates to the master on existing foldermaster.
	 * 
	 */
	@Test
	public void testPushToMasterTemplateInFolder() throws Exception {
		checkPushToMasterObjectInFolder(PushToMasterRequest.Type.template);
	}

	/**
	 * Test pushing localized images to the master on existing foldermaster.
	 * 
	 */
	@Test
	public void testPushToMasterImageInFolder() throws Exception {
		checkPushToMasterObjectInFolder(PushToMasterRequest.Type.image);
	}

	/**
	 * Test pushing localized folders to the master on existing foldermaster.
	 * 
	 */
	@Test
	public void testPushToMasterFolderInFolder() throws Exception {
		checkPushToMasterObjectInFolder(PushToMasterRequest.Type.folder);
	}

	/**
	 * Test push to master working fine with local templates
	 */
	@Test
	public void testPushPageWithLocalTemplate() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// Node 10 is also the master id in the request below; its root folder becomes the parent
		// of the test folder.
		Node masterNode = t.getObject(Node.class, 10);
		Folder masterNodeRootFolder = masterNode.getFolder();
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("ChannelSyncTest");
		testFolder.setMotherId(masterNodeRootFolder.getId());
		testFolder.save();
		// Committing here persists the folder while t stays usable for the next steps, which read
		// testFolder.getId().
		t.commit(false);

		Template tmpTestTemplate = t.createObject(Template.class);
		tmpTestTemplate.setName("tmpTestTemplate");
		tmpTestTemplate.setDescription("Some sample description");
		tmpTestTemplate.setMlId(1);
		tmpTestTemplate.setSource("some sample source");
		tmpTestTemplate.setFolderId(testFolder.getId());
		// Passing the new template's own channel set id together with channelId creates it
		// directly in the channel, so no master version of it exists.
		tmpTestTemplate.setChannelInfo(channelId, tmpTestTemplate.getChannelSetId());
		tmpTestTemplate.save();
		testFolder.setTemplates(Arrays.asList(tmpTestTemplate));
		testFolder.save();

		Page tmpTestPage = t.createObject(Page.class);
		tmpTestPage.setTemplateId(tmpTestTemplate.getId());
		tmpTestPage.setName("tmpTestPage");
		tmpTestPage.setFolderId(testFolder.getId());
		tmpTestPage.setFilename("tmpTestPage.html");
		// The page is also created only in the channel and references the channel-only template,
		// which is the situation this test checks.
		tmpTestPage.setChannelInfo(channelId, tmpTestPage.getChannelSetId());
		tmpTestPage.save();
		t.commit(false);

		FolderResourceImpl folderResource = new FolderResourceImpl();
		folderResource.setTransaction(t);
		MultiPushToMasterRequest pushToMasterRequest = new MultiPushToMasterRequest();
		pushToMasterRequest.setChannelId(channelId);
		pushToMasterRequest.setMasterId(10);
		// The response and the stored state are checked right after the call returns, so the
		// foreground time is set to the largest int value instead of a short limit.
		pushToMasterRequest.setForegroundTime(Integer.MAX_VALUE);
		pushToMasterRequest.setTypes(Arrays.asList(PushToMasterRequest.Type.page));
		// The request targets the master folder testFolder by id; getInt yields -1 if the id
		// cannot be read as an int.
		pushToMasterRequest.setIds(Arrays.asList(ObjectTransformer.getInt(testFolder.getId(), -1)));
		// Recursion is off here, and only the folder in which tmpTestPage lives is named.
		pushToMasterRequest.setRecursive(false);

		GenericResponse response = folderResource.pushToMaster(pushToMasterRequest);
		t.commit(true);
		Assert.assertEquals("Check if the response code is OK.", ResponseCode.OK, response.getResponseInfo().getResponseCode());
		// After committing with true, the test reads through a new transaction from testContext,
		// bound to channelId so objects are looked up as seen from the channel.
		t = testContext.startTransactionWithPermissions(true);
		t.setChannelId(channelId);
		tmpTestPage = t.getObject(Page.class, tmpTestPage.getId());
		// isInherited false means the page is still a channel-local object, i.e. the push left it
		// in the channel because its template exists only there.
		Assert.assertFalse("Page using local template must not have been pushed to master", tmpTestPage.isInherited());
	}

	/**
	 * Generic check method for all Types. Creates in a (localized) folder a (not-localized) Page/File/Image/Folder. The created object
	 * will be localized. At the end of the push to master operation the object should be removed on the local channel and available as master object.
	 */
	private void checkPushToMasterObjectInFolder(PushToMasterRequest.Type type) throws Exception {
		// Works in three phases separated by commit(false): create master objects, create their
		// localized versions, then push.
		Transaction t = TransactionManager.getCurrentTransaction();

		Node masterNode = t.getObject(Node.class, 10);
		Folder masterNodeRootFolder = masterNode.getFolder();

		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("ChannelSyncTest");
		testFolder.setMotherId(masterNodeRootFolder.getId());
		testFolder.save();
		t.commit(false);

		Template tmpTestTemplate = t.createObject(Template.class);
		tmpTestTemplate.setName("tmpTestTemplate");
		tmpTestTemplate.setDescription("Some sample description");
		tmpTestTemplate.setMlId(1);
		tmpTestTemplate.setSource("some sample source");
		tmpTestTemplate.setFolderId(testFolder.getId());
		tmpTestTemplate.save();
		testFolder.setTemplates(Arrays.asList(tmpTestTemplate));
		testFolder.save();

		Page tmpTestPage = t.createObject(Page.class);
		// The master page uses template 79, not tmpTestTemplate, so it does not reference the
		// template that gets localized below.
		tmpTestPage.setTemplateId(79);
		tmpTestPage.setName("tmpTestPage");
		tmpTestPage.setFolderId(testFolder.getId());
		tmpTestPage.setFilename("tmpTestPage.html");
		tmpTestPage.save();

		Folder tmpTestFolder = t.createObject(Folder.class);
		tmpTestFolder.setName("tmpTestFolder");
		tmpTestFolder.setMotherId(testFolder.getId());
		tmpTestFolder.setPublishDir("/tmpTestFolder");
		tmpTestFolder.save();

		File tmpTestFile = t.createObject(File.class);
		tmpTestFile.setName("tmpTestFile");
		// The file content is just three bytes; it is not checked anywhere in this test.
		tmpTestFile.setFileStream(new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		tmpTestFile.setFolderId(testFolder.getId());
		tmpTestFile.save();

		ImageFile tmpTestImage = t.createObject(ImageFile.class);
		tmpTestImage.setName("tmpTestImage");
		tmpTestImage.setFileStream(new ByteArrayInputStream(C.channel_sync.image_data_jpg));
		tmpTestImage.setFolderId(testFolder.getId());
		tmpTestImage.save();

		t.commit(false);

		// Each copy() followed by setChannelInfo(channelId, master.getChannelSetId()) creates a
		// localized version of that master object in the channel, sharing the master's channel
		// set; names and publish dirs are set to differ from the master.
		Folder localizedTestFolder = testFolder.copy();
		localizedTestFolder.setName("localizedTestFolder");
		localizedTestFolder.setPublishDir("/localizedTestFolder");
		localizedTestFolder.setChannelInfo(channelId, testFolder.getChannelSetId());
		localizedTestFolder.save();

		Template tmpLocalizedTestTemplate = tmpTestTemplate.copy();
		tmpLocalizedTestTemplate.setName("tmpLocalizedTestTemplate");
		tmpLocalizedTestTemplate.setChannelInfo(channelId, tmpTestTemplate.getChannelSetId());
		tmpLocalizedTestTemplate.save();

		Page tmpLocalizedTestPage = tmpTestPage.copy();
		tmpLocalizedTestPage.setName("tmpLocalizedTestPage");
		tmpLocalizedTestPage.setFilename("tmpLocalizedTestPage.html");
		// The localized page also needs its own filename, distinct from tmpTestPage.html.
		tmpLocalizedTestPage.setChannelInfo(channelId, tmpTestPage.getChannelSetId());
		tmpLocalizedTestPage.save();

		Folder tmpLocalizedTestFolder = tmpTestFolder.copy();
		tmpLocalizedTestFolder.setName("tmpLocalizedTestFolder");
		tmpLocalizedTestFolder.setPublishDir("/tmpLocalizedTestFolder");
		tmpLocalizedTestFolder.setChannelInfo(channelId, tmpTestFolder.getChannelSetId());
		tmpLocalizedTestFolder.save();

		File tmpLocalizedTestFile = tmpTestFile.copy();
		tmpLocalizedTestFile.setName("tmpLocalizedTestFile.bin");
		tmpLocalizedTestFile.setChannelInfo(channelId, tmpTestFile.getChannelSetId());
		tmpLocalizedTestFile.save();

		ImageFile tmpLocalizedTestImage = tmpTestImage.copy();
		tmpLocalizedTestImage.setName("tmpLocalizedTestImage");
		tmpLocalizedTestImage.setChannelInfo(channelId, tmpTestImage.getChannelSetId());
		tmpLocalizedTestImage.save();

		// All localized versions must be committed before the push so the resource sees them.
		t.commit(false);

		FolderResourceImpl folderResource = new FolderResourceImpl();
		folderResource.setTransaction(t);
		MultiPushToMasterRequest pushToMasterRequest = new MultiPushToMasterRequest();
		pushToMasterRequest.setChannelId(channelId);
		pushToMasterRequest.setMasterId(10);
		pushToMasterRequest.setForegroundTime(Integer.MAX_VALUE);
		// Only one type per request: for page, only the localized page should be merged back, and
		// the localized objects of the other types must survive.
		pushToMasterRequest.setTypes(Arrays.asList(type));
		// Unlike the local-template test, the push starts from the localized folder's id and runs
		// recursively.
		pushToMasterRequest.setIds(Arrays.asList(ObjectTransformer.getInt(localizedTestFolder.getId(), -1)));
		pushToMasterRequest.setRecursive(true);

		GenericResponse response = folderResource.pushToMaster(pushToMasterRequest);
		// The response code is asserted only after committing, so the push's changes are persisted
		// even if the assertion fails.
		t.commit(true);
		Assert.assertEquals("Check if the response code is OK.", ResponseCode.OK, response.getResponseInfo().getResponseCode());
		t = testContext.startTransactionWithPermissions(true);
		t.setChannelId(channelId);

		// Reloading by id inside the channel returns null for a localized copy that was removed,
		// which the assertNull checks below rely on.
		tmpTestPage = t.getObject(Page.class, tmpTestPage.getId());
		tmpLocalizedTestPage = t.getObject(Page.class, tmpLocalizedTestPage.getId());

		// For the pushed type the master must read as inherited again, since its localized copy
		// was merged and removed. For every other type the localized copy still stands in for the
		// master in the channel, so isInherited is false and the copy is still present.
		if (type == PushToMasterRequest.Type.page) {
			Assert.assertTrue("Master object should be still inherited.", tmpTestPage.isInherited());
			Assert.assertNull("Localized object should not exist now", tmpLocalizedTestPage);
		} else {
			Assert.assertFalse("Master object should NOT be inherited now.", tmpTestPage.isInherited());
			Assert.assertNotNull("Localized object should still exist", tmpLocalizedTestPage);
		}

		// Same check for files: the file's localized copy disappears only when type is file.
		tmpTestFile = t.getObject(File.class, tmpTestFile.getId());
		tmpLocalizedTestFile = t.getObject(File.class, tmpLocalizedTestFile.getId());

		if (type == PushToMasterRequest.Type.file) {
			Assert.assertTrue("Master object should be still inherited.", tmpTestFile.isInherited());
			Assert.assertNull("Localized object should not exist now", tmpLocalizedTestFile);
		} else {
			Assert.assertFalse("Master object should NOT be inherited now.", tmpTestFile.isInherited());
			Assert.assertNotNull("Localized object should still exist", tmpLocalizedTestFile);
		}

		// Templates follow the same rule; tmpTestTemplate was localized even though no page here
		// uses it.
		tmpTestTemplate = t.getObject(Template.class, tmpTestTemplate.getId());
		tmpLocalizedTestTemplate = t.getObject(Template.class, tmpLocalizedTestTemplate.getId());

		if (type == PushToMasterRequest.Type.template) {
			Assert.assertTrue("Master object should be still inherited.", tmpTestTemplate.isInherited());
			Assert.assertNull("Localized object should not exist now", tmpLocalizedTestTemplate);
		} else {
			Assert.assertFalse("Master object should NOT be inherited now.", tmpTestTemplate.isInherited());
			Assert.assertNotNull("Localized object should still exist", tmpLocalizedTestTemplate);
		}

		// Images are checked the same way as files, with ImageFile as the lookup class.
		tmpTestImage = t.getObject(ImageFile.class, tmpTestImage.getId());
		tmpLocalizedTestImage = t.getObject(ImageFile.class, tmpLocalizedTestImage.getId());

		if (type == PushToMasterRequest.Type.image) {
			Assert.assertTrue("Master object should be still inherited.", tmpTestImage.isInherited());
			Assert.assertNull("Localized object should not exist now", tmpLocalizedTestImage);
		} else {
			Assert.assertFalse("Master object should NOT be inherited now.", tmpTestImage.isInherited());
			Assert.assertNotNull("Localized object should still exist", tmpLocalizedTestImage);
		}

		// tmpTestFolder is the subfolder, not testFolder; the localized testFolder was the push
		// target and is not asserted.
		tmpTestFolder = t.getObject(Folder.class, tmpTestFolder.getId());
		tmpLocalizedTestFolder = t.getObject(Folder.class, tmpLocalizedTestFolder.getId());

		if (type == PushToMasterRequest.Type.folder) {
			Assert.assertTrue("Master object should be still inherited.", tmpTestFolder.isInherited());
			Assert.assertNull("Localized object should not exist now", tmpLocalizedTestFolder);
		} else {
			Assert.assertFalse("Master object should NOT be inherited now.", tmpTestFolder.isInherited());
			Assert.assertNotNull("Localized object should still exist", tmpLocalizedTestFolder);
		}

		// Clears the channel binding set with setChannelId, so later code using this transaction
		// is not tied to channelId.
		t.resetChannel();
	}

}
