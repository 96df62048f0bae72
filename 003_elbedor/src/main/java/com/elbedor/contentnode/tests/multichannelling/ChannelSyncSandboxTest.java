/*
 * Pushes pages, images, files, folders and templates from a channel node into its master node, and
 * checks the master's state afterwards. Each test builds its fixtures in the current transaction
 * and calls commit(false) between steps, so later steps work on saved objects. It then calls
 * pushToMaster on one object, or on the folder REST resource. Results are checked in two ways: by
 * reloading objects to see renames, removed localized copies and inherited flags, or by running a
 * full publish and checking the files on disk through the checkFilePath helpers. The lock tests
 * hold an edit lock in a second, system-user transaction and switch the TransactionManager's
 * current transaction between the two.
 */
package com.elbedor.contentnode.tests.multichannelling;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.ReadOnlyException;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.ContentTag;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Overview;
import com.elbedor.contentnode.object.OverviewEntry;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.Value;
import com.elbedor.contentnode.publish.PublishInfo;
import com.elbedor.contentnode.rest.model.Page;
import com.elbedor.contentnode.rest.model.request.PushToMasterRequest;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.resource.impl.FolderResourceImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for pushing objects from a channel to the master
 */
public class ChannelSyncSandboxTest extends AbstractMultichannellingSandboxTest {

	/**
	 * Asserts that path exists, or does not exist, in the channel node's publish output: the
	 * publish dir, then "channel", then a fixed second segment, then path. For example, on Unix
	 * "/syncTestFolder" is checked as <pubDir>/channel/<segment>/syncTestFolder.
	 */
	private void checkFilePathChannel(String path, boolean checkIfExist)
			throws IOException {
		StringBuilder builder = new StringBuilder("channel")
				.append(File.separatorChar).append("Content.Node");
		checkFilePath(path, checkIfExist, builder.toString());
	}

	/**
	 * Same check as checkFilePathChannel, but rooted in the "multichannelling" subtree, which the
	 * tests use for the master node's published output.
	 */
	private void checkFilePathMaster(String path, boolean checkIfExist)
			throws IOException {
		StringBuilder builder = new StringBuilder("multichannelling")
				.append(File.separatorChar).append("Content.Node");
		checkFilePath(path, checkIfExist, builder.toString());
	}

	/**
	 * Builds an absolute path from the canonical publish dir, then basePath, then path, and
	 * asserts File.exists() according to checkIfExist. getCanonicalPath is the source of the
	 * declared IOException.
	 */
	private void checkFilePath(String path, boolean checkIfExist,
			String basePath) throws IOException {
		// The canonical form resolves relative parts of the publish dir, so the message printed on
		// failure shows the real location that was checked.
		StringBuilder checkPath = new StringBuilder(testContext.getPubDir()
				.getCanonicalPath()).append(File.separatorChar).append(basePath);
		// Strips exactly one leading slash or backslash so that path is appended relative to
		// basePath: "/syncTestFolder" becomes "syncTestFolder". A bare "/" has length 1 and is
		// left unchanged. A second leading separator, as in "//x", stays in place.
		if ((path.startsWith("/") || path.startsWith("\\"))
				&& path.length() > 1) {
			path = path.substring(1);
		}
		checkPath.append(File.separatorChar).append(path);
		File checkFile = new File(checkPath.toString());
		// The assert message carries the full path, so a failing check shows which side (master or
		// channel) and which file was wrong.
		if (checkIfExist) {
			Assert.assertTrue(
					"Check if filepath exists: " + checkPath.toString(),
					checkFile.exists());
		} else {
			Assert.assertFalse(
					"Check if filepath don't exists: " + checkPath.toString(),
					checkFile.exists());
		}
	}
	
	/**
	 * testing pushing a localized page from the channel to the master
	 * (correct folder structure)
	 */
	@Test
	public void testPushToMasterLocalizedPage() throws Exception {
		// The test runs in the transaction already current for the thread. Every object below is
		// created, saved and committed through it.
		Transaction t = TransactionManager.getCurrentTransaction();

		// Node 10 serves as the master node in every test. It is the target passed to
		// pushToMaster, and its root folder is the parent of the test folder.
		Node masterNode = t.getObject(Node.class, 10);
		Folder masterNodeRootFolder = masterNode.getFolder();

		// create folder
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("ChannelSyncTest");
		testFolder.setMotherId(masterNodeRootFolder.getId());
		testFolder.save();
		t.commit(false);

		// The helper returns a REST-model page. Only its id is used, to load the object-layer page
		// that the test edits and later pushes over.
		Page testRestPage = OverviewHelper.createPage(46, 82);
		// The list is wrapped in a new ArrayList because the remove call further down would throw
		// UnsupportedOperationException on the fixed-size list that Arrays.asList returns.
		List<Integer> selectedItemsIds = new ArrayList<Integer>(Arrays.asList(
				54, 57, 56, 59));
		// first rename the master page
		com.elbedor.contentnode.object.Page testPage = t.getObject(
				com.elbedor.contentnode.object.Page.class,
				testRestPage.getId(), true);
		testPage.setName("syncTestPage001");

		// add a content tag with content and enable it
		ContentTag contentTag = testPage.getContent().addContentTag(3);
		contentTag.setEnabled(true);
		contentTag.getValues().iterator().next()
				.setValueText("masterContentTag");

		// The overview settings on the master are 2, 1 and 2. They differ from the localized
		// settings set further down (1, 2 and 3), so each assertion after the push can tell which
		// side's values the master ended up with.
		Overview overview = OverviewHelper.extractOverviewFromPage(testPage,
				"ds", "ds");
		overview.setObjectClass(com.elbedor.contentnode.object.Page.class);
		overview.setOrderKind(2);
		overview.setOrderWay(1);
		overview.setSelectionType(2);
		// The master overview selects ids 54, 57, 56 and 59. The localized overview later drops
		// 56, so a master still holding four entries would fail the set comparison.
		OverviewHelper.addOverviewEntriesToOverview(overview, selectedItemsIds);
		testPage.save();
		// The master edits must be committed before localizing, so that the localized copy starts
		// from the saved master state.
		t.commit(false);
		// The helper creates the localized copy in channelId, publishes it, and returns it as a
		// REST page. Its id is then loaded for editing, the same way as the master page.
		Page localizedRestTestpage = OverviewHelper
				.localizeAndPublishOverviewPage(channelId, testRestPage.getId(),
						true);

		com.elbedor.contentnode.object.Page localizedTestPage = t.getObject(
				com.elbedor.contentnode.object.Page.class,
				localizedRestTestpage.getId(), true);
		// Renames the localized page and changes its "textshort1" value. After the push, the
		// master must carry both the name "syncLocalizedTestPage001" and the text
		// "localizedContentTag".
		localizedTestPage.setName("syncLocalizedTestPage001");
		localizedTestPage.getContentTag("textshort1").getValues()
				.iterator().next().setValueText("localizedContentTag");

		Overview localizedOverview = OverviewHelper.extractOverviewFromPage(
				localizedTestPage, "ds", "ds");
		localizedOverview
				.setObjectClass(com.elbedor.contentnode.object.Page.class);
		localizedOverview.setOrderKind(1);
		localizedOverview.setOrderWay(2);
		localizedOverview.setSelectionType(3);
		// Integer.valueOf forces remove(Object), which removes the value 56. A plain remove(56)
		// would call remove(int index) and throw IndexOutOfBoundsException on a four-element list.
		// The list becomes [54, 57, 59].
		selectedItemsIds.remove(Integer.valueOf(56));
		List<OverviewEntry> overviewEntries = localizedOverview
				.getOverviewEntries();
		// The entries copied over from the master are cleared first, so the localized overview
		// holds exactly the three remaining ids and not a merge with the old four.
		overviewEntries.clear();
		OverviewHelper.addOverviewEntriesToOverview(localizedOverview,
				selectedItemsIds);

		localizedTestPage.save();
		t.commit(false);

		// The localized page is pushed onto masterNode and the result committed. The master page
		// is then read back by the master page's own id, not the localized id.
		localizedTestPage.pushToMaster(masterNode);
		t.commit(false);

		com.elbedor.contentnode.object.Page masterTestPage = t.getObject(
				com.elbedor.contentnode.object.Page.class, testPage.getId());
		Overview masterOverview = OverviewHelper.extractOverviewFromPage(
				masterTestPage, "ds", "ds");

		// Each overview field on the master must now equal the localized value. For orderKind that
		// is 1, where the master itself had set 2 before the push.
		Assert.assertEquals("Check if the objectClass is the same as in the localized page",
				masterOverview.getObjectClass(),
				localizedOverview.getObjectClass());
		Assert.assertEquals("Check if the orderKind is the same as in the localized page",
				masterOverview.getOrderKind(), localizedOverview.getOrderKind());
		Assert.assertEquals("Check if the orderWay is the same as in the localized page",
				masterOverview.getOrderWay(), localizedOverview.getOrderWay());
		Assert.assertEquals("Check if the selectionType is the same as in the localized page",
				masterOverview.getSelectionType(),
				localizedOverview.getSelectionType());
		List<OverviewEntry> masterOverviewEntries = masterOverview
				.getOverviewEntries();
		// Both sides are compared as sets, so the order of the overview entries does not matter.
		// The expected set is {54, 57, 59}.
		Set<Integer> idsMaster = new HashSet<Integer>();
		for (OverviewEntry currentEntry : masterOverviewEntries) {
			idsMaster.add(currentEntry.getObjectId());
		}
		Set<Integer> idsPrevious = new HashSet<Integer>();
		idsPrevious.addAll(selectedItemsIds);
		Assert.assertEquals("Check if the same items are selected as in the localized page",
				idsMaster, idsPrevious);

		contentTag = masterTestPage.getContentTag("textshort1");
		Assert.assertNotNull("Check if the tag exists", contentTag);
		Assert.assertEquals("Check if the content is like in localizedPage", "localizedContentTag",
				contentTag.getValues().iterator().next().getValueText());

		Assert.assertEquals("Check if the name has changed", "syncLocalizedTestPage001",
				masterTestPage.getName());

		// Looking up the localized id must now return null: a push of a localized copy removes
		// that copy, and the channel then sees the master version.
		com.elbedor.contentnode.object.Page localizedChannelPage = t.getObject(
				com.elbedor.contentnode.object.Page.class,
				localizedTestPage.getId());
		Assert.assertNull("Localized copy should not exist now", localizedChannelPage);
	}

	/**
	 * test pushing a page from the channel to the master (correct folder structure)
	 */
	@Test
	public void testPushToMasterLocalPage() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node masterNode = t.getObject(Node.class, 10);
		Folder masterNodeRootFolder = masterNode.getFolder();

		// create folder
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("ChannelSyncTest");
		testFolder.setMotherId(masterNodeRootFolder.getId());
		testFolder.save();
		t.commit(false);

		// create a local page
		com.elbedor.contentnode.object.Page localTestPage = t.createObject(com.elbedor.contentnode.object.Page.class);
		localTestPage.setName("LocalChannelSyncTest");
		localTestPage.setTemplateId(83);
		localTestPage.setFolderId(testFolder.getId());
		localTestPage.setChannelInfo(channelId, localTestPage.getChannelSetId());
		localTestPage.save();
		// publish() marks the page for publishing. The file only appears on disk after the publish
		// run that follows the commit.
		localTestPage.publish();
		t.commit(false);

		// A full publish run is started on the test context, and then t is replaced by a new
		// transaction. Every later commit in this test goes to that new transaction, not the one
		// the page was created in.
		testContext.getContext().startTransaction();
		testContext.getContext().publish(false);
		t = testContext.startTransactionWithPermissions(false);

		// Before the push, the page file must exist only in the channel output, because a local
		// page has nothing in the master.
		checkFilePathMaster(localTestPage.getFilename(), false);
		checkFilePathChannel(localTestPage.getFilename(), true);

		// now push the local page to the master
		localTestPage.pushToMaster(masterNode);
		t.commit(false);

		testContext.getContext().startTransaction();
		testContext.getContext().publish(false);
		t = testContext.startTransactionWithPermissions(false);

		// After the push and another publish run, the file must exist in both outputs: the master
		// now owns the page, and the channel publishes it through inheritance.
		checkFilePathMaster(localTestPage.getFilename(), true);
		checkFilePathChannel(localTestPage.getFilename(), true);

		// check if the page is now in a channel
		t.setChannelId(channelId);
		com.elbedor.contentnode.object.Page localizedChannelPage = t.getObject(
				com.elbedor.contentnode.object.Page.class,
				localTestPage.getId());
		Assert.assertNotNull("Channel page copy should exist now", localizedChannelPage);
		Assert.assertTrue("The channel page should be inherited after the push to master",
				localizedChannelPage.isInherited());
		t.resetChannel();
	}

	/**
	 * test pushing a published page from the channel to the master (correct
	 * folderstructure)
	 */
	@Test
	public void testPushToMasterPublishPage() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node masterNode = t.getObject(Node.class, 10);
		Folder masterNodeRootFolder = masterNode.getFolder();

		// create folder
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("ChannelSyncTest");
		testFolder.setMotherId(masterNodeRootFolder.getId());
		testFolder.save();
		t.commit(false);

		// The master page is saved but never published, so before the push only the channel output
		// can contain its file.
		com.elbedor.contentnode.object.Page testPage = t.createObject(com.elbedor.contentnode.object.Page.class);
		testPage.setName("ChannelSyncTestPage");
		testPage.setTemplateId(83);
		testPage.setFolderId(testFolder.getId());
		testPage.save();
		t.commit(false);

		// localized the master page
		com.elbedor.contentnode.object.Page localizedTestPage = testPage.copy();
		localizedTestPage.setChannelInfo(channelId, testPage.getChannelSetId());
		localizedTestPage.save();
		localizedTestPage.publish();
		t.commit(false);

		testContext.getContext().startTransaction();
		testContext.getContext().publish(false);
		t = testContext.startTransactionWithPermissions(false);

		// Both checks use testPage's filename, because the localized copy is expected under the
		// same filename. The master has no file yet because the master page was never published.
		checkFilePathMaster(testPage.getFilename(), false);
		checkFilePathChannel(testPage.getFilename(), true);

		// push the localized page back to the master
		localizedTestPage = localizedTestPage.reload();
		localizedTestPage.pushToMaster(masterNode);
		t.commit(false);

		testContext.getContext().startTransaction();
		testContext.getContext().publish(false);
		t = testContext.startTransactionWithPermissions(false);

		// After the push and a new publish run, the file must now exist in the master output as
		// well. The assertion expects the published state of the localized copy to carry over to
		// the master, while the channel keeps showing it.
		checkFilePathMaster(testPage.getFilename(), true);
		checkFilePathChannel(testPage.getFilename(), true);
	}

	/**
	 * test pushing an offline page from the channel to the master (correct
	 * folder structure)
	 */
	@Test
	public void testPushToMasterOfflinePage() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node masterNode = t.getObject(Node.class, 10);
		Folder masterNodeRootFolder = masterNode.getFolder();

		// create folder
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("ChannelSyncTest");
		testFolder.setMotherId(masterNodeRootFolder.getId());
		testFolder.save();
		t.commit(false);

		com.elbedor.contentnode.object.Page testPage = t.createObject(com.elbedor.contentnode.object.Page.class);
		testPage.setName("ChannelSyncTestPage");
		testPage.setTemplateId(83);
		testPage.setFolderId(testFolder.getId());
		testPage.save();
		// Here the master page is published and its localized copy is taken offline. This is the
		// reverse of the previous test.
		testPage.publish();
		t.commit(false);

		// localized the master page
		com.elbedor.contentnode.object.Page localizedTestPage = testPage.copy();
		localizedTestPage.setChannelInfo(channelId, testPage.getChannelSetId());
		localizedTestPage.save();
		localizedTestPage.takeOffline();
		t.commit(false);

		testContext.getContext().startTransaction();
		// A return code of 0 from the publish run is required before the files are checked, so a
		// failed publish is not mistaken for a missing file.
		PublishInfo publishInfo = testContext.getContext().publish(false);
		Assert.assertEquals("Check if the publish process works", 0L,
				publishInfo.getReturnCode());
		t = testContext.startTransactionWithPermissions(false);
		// The master file exists, but the channel has no file, because its localized copy is
		// offline and hides the master page in that channel.
		checkFilePathMaster(testPage.getFilename(), true);
		checkFilePathChannel(localizedTestPage.getFilename(), false);

		// push the localized page back to the master
		localizedTestPage.pushToMaster(masterNode);
		t.commit(false);

		testContext.getContext().startTransaction();
		publishInfo = testContext.getContext().publish(false);
		Assert.assertEquals("Check if the publish process works", 0L,
				publishInfo.getReturnCode());
		t = testContext.startTransactionWithPermissions(false);

		checkFilePathMaster(testPage.getFilename(), false);
		checkFilePathChannel(testPage.getFilename(), false);
	}

	/**
	 * testing pushing an image from the channel to the master
	 * (correct folder structure)
	 */
	@Test
	public void testPushToMasterLocalizedImage() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node masterNode = t.getObject(Node.class, 10);
		Folder masterNodeRootFolder = masterNode.getFolder();

		// create folder
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("ChannelSyncTest");
		testFolder.setMotherId(masterNodeRootFolder.getId());
		testFolder.save();
		t.commit(false);

		// The master image is built from a JPEG byte constant. It is saved but not committed
		// before it is copied, so the copy is made in the same open transaction.
		ImageFile testImage = t.createObject(ImageFile.class);
		testImage.setName("elbedorImage.jpg");
		testImage.setFileStream(new ByteArrayInputStream(
				C.channel_sync.image_data_jpg));
		testImage.setFolderId(testFolder.getId());
		testImage.save();
		// localized the original image
		ImageFile localizedTestImage = testImage.copy();
		localizedTestImage.setChannelInfo(channelId, testImage.getChannelSetId());
		// The localized copy gets a different name and PNG data. The assertions check that the
		// push carries over the name, the size and the file type "image/png", not just the
		// metadata.
		localizedTestImage.setName("elbedorImage.png");
		localizedTestImage.setFileStream(new ByteArrayInputStream(
				C.channel_sync.image_data_png));
		localizedTestImage.save();
		t.commit(false);
		// now push the localized image to the master
		localizedTestImage.pushToMaster(masterNode);
		t.commit(false);

		ImageFile masterTestImage = t.getObject(ImageFile.class,
				testImage.getId());
		ImageFile localizedChannelImage = t.getObject(ImageFile.class,
				localizedTestImage.getId());
		Assert.assertNotNull("Master copy should exist", masterTestImage);
		Assert.assertNull("Localized copy should not exist now",
				localizedChannelImage);
		Assert.assertEquals("Check the name of the master copy", "elbedorImage.png",
				masterTestImage.getName());
		// The expected size is read from the localized object held since before the push, which
		// was saved with the PNG data. The master must match it.
		Assert.assertEquals("Check if the filesize has changed",
				localizedTestImage.getFilesize(), masterTestImage.getFilesize());
		Assert.assertEquals("Check the filetype is changed", "image/png",
				masterTestImage.getFiletype());
	}

	/**
	 * testing pushing an image from the channel to the master
	 * (correct folder structure)
	 */
	@Test
	public void testPushToMasterLocalImage() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node masterNode = t.getObject(Node.class, 10);
		Folder masterNodeRootFolder = masterNode.getFolder();

		// create folder
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("ChannelSyncTest");
		testFolder.setMotherId(masterNodeRootFolder.getId());
		testFolder.save();
		t.commit(false);

		ImageFile testImage = t.createObject(ImageFile.class);
		testImage.setName("elbedorImage.jpg");
		testImage.setFileStream(new ByteArrayInputStream(C.channel_sync.image_data_jpg));
		testImage.setFolderId(testFolder.getId());
		// Like the local page, the image is made local to the channel with its own channel set id,
		// and so exists only there before the push.
		testImage.setChannelInfo(channelId, testImage.getChannelSetId());
		testImage.save();
		t.commit(false);

		testContext.getContext().startTransaction();
		testContext.getContext().publish(false);
		t = testContext.startTransactionWithPermissions(false);

		// Images are checked by name alone, relative to each node's publish subtree. Before the
		// push the file must be in the channel output only.
		checkFilePathMaster(testImage.getName(), false);
		checkFilePathChannel(testImage.getName(), true);

		// now push the local image to the master
		testImage.pushToMaster(masterNode);
		t.commit(false);

		testContext.getContext().startTransaction();
		testContext.getContext().publish(false);
		t = testContext.startTransactionWithPermissions(false);

		// After the push and the publish run, both outputs must contain the image, and the channel
		// copy must be reported as inherited.
		checkFilePathMaster(testImage.getName(), true);
		checkFilePathChannel(testImage.getName(), true);

		// check if the image is now in a channel
		t.setChannelId(channelId);
		ImageFile localizedChannelImage = t.getObject(ImageFile.class,
				testImage.getId());
		Assert.assertNotNull("Channel image copy should exist now", localizedChannelImage);
		Assert.assertTrue("The channel image should be inherited after the push to master",
				localizedChannelImage.isInherited());
		t.resetChannel();
	}

	/**
	 * test pushing an published image from the channel to the master (correct
	 * folder structure)
	 */
	@Test
	public void testPushToMasterPublishImage() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node masterNode = t.getObject(Node.class, 10);
		Folder masterNodeRootFolder = masterNode.getFolder();

		// create folder
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("ChannelSyncTest");
		testFolder.setMotherId(masterNodeRootFolder.getId());
		testFolder.save();
		t.commit(false);

		// create a master image
		ImageFile testImage = t.createObject(ImageFile.class);
		// The master image and the localized copy have different names. The file checks can then
		// tell which object's file each output holds.
		testImage.setName("asyncImage1.jpg");
		testImage.setFileStream(new ByteArrayInputStream(C.channel_sync.image_data_jpg));
		testImage.setFolderId(testFolder.getId());
		testImage.save();
		t.commit(false);

		// localized the image
		ImageFile localizedTestImage = testImage.copy();
		localizedTestImage.setName("asyncLocalizedImage1.png");
		localizedTestImage.setFileStream(new ByteArrayInputStream(C.channel_sync.image_data_png));
		localizedTestImage.setChannelInfo(channelId, testImage.getChannelSetId());
		localizedTestImage.save();
		t.commit(false);

		testContext.getContext().startTransaction();
		testContext.getContext().publish(false);
		t = testContext.startTransactionWithPermissions(false);

		// In the master output only the master's JPEG name may exist. In the channel output only
		// the localized PNG name may exist, because the localized copy replaces the master image
		// there.
		checkFilePathMaster(testImage.getName(), true);
		checkFilePathMaster(localizedTestImage.getName(), false);
		checkFilePathChannel(localizedTestImage.getName(), true);
		checkFilePathChannel(testImage.getName(), false);

		// now push the localized image back to the master
		localizedTestImage.pushToMaster(masterNode);
		t.commit(false);

		testContext.getContext().startTransaction();
		testContext.getContext().publish(false);
		t = testContext.startTransactionWithPermissions(false);

		// The master image is reloaded by its id to get its name after the push. testImage still
		// holds the old name "asyncImage1.jpg", which must now be gone from both outputs while the
		// new name is present in both.
		ImageFile newTestImage = t.getObject(ImageFile.class,
				testImage.getId());
		checkFilePathMaster(newTestImage.getName(), true);
		checkFilePathMaster(testImage.getName(), false);
		checkFilePathChannel(newTestImage.getName(), true);
		checkFilePathChannel(testImage.getName(), false);
	}

	/**
	 * testing pushing a file from the channel to the master (correct folder
	 * structure)
	 */
	@Test
	public void testPushToMasterLocalizedFile() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node masterNode = t.getObject(Node.class, 10);
		Folder masterNodeRootFolder = masterNode.getFolder();

		// create folder
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("ChannelSyncTest");
		testFolder.setMotherId(masterNodeRootFolder.getId());
		testFolder.save();
		t.commit(false);

		com.elbedor.contentnode.object.File testFile = t.createObject(com.elbedor.contentnode.object.File.class);
		testFile.setName("asyncFile.bin");
		// The master gets a 3-byte stream and the localized copy a 4-byte stream. The size
		// assertion can only pass if the pushed content replaced the master content.
		testFile.setFileStream(new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		testFile.setFolderId(testFolder.getId());
		testFile.save();
		com.elbedor.contentnode.object.File localizedTestFile = testFile.copy();
		localizedTestFile.setChannelInfo(channelId, testFile.getChannelSetId());
		localizedTestFile.setName("asyncLocalizedFile.bin");
		localizedTestFile.setFileStream(new ByteArrayInputStream(new byte[] { 1, 2,
				3, 4 }));
		localizedTestFile.save();
		t.commit(false);
		// The push runs right after the commit that saved both the master and the localized file,
		// with no publish run in between. The checks here are only on the saved objects.
		localizedTestFile.pushToMaster(masterNode);
		t.commit(false);

		com.elbedor.contentnode.object.File masterTestFile = t.getObject(
				com.elbedor.contentnode.object.File.class, testFile.getId());
		com.elbedor.contentnode.object.File localizedChannelFile = t.getObject(
				com.elbedor.contentnode.object.File.class,
				localizedTestFile.getId());
		// After the push the master file carries the localized name "asyncLocalizedFile.bin", and
		// the localized id resolves to nothing.
		Assert.assertNotNull("Master copy should exist", masterTestFile);
		Assert.assertNull("Localized copy should not exist now", localizedChannelFile);
		Assert.assertEquals("Check the name of the master copy",
				"asyncLocalizedFile.bin", masterTestFile.getName());
		Assert.assertEquals("Check if the filesize has changed",
				localizedTestFile.getFilesize(), masterTestFile.getFilesize());
	}

	/**
	 * testing pushing a published file from the channel to the master (correct
	 * folder structure)
	 */
	@Test
	public void testPushToMasterPublishFile() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node masterNode = t.getObject(Node.class, 10);
		Folder masterNodeRootFolder = masterNode.getFolder();

		// create folder
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("ChannelSyncTest");
		testFolder.setMotherId(masterNodeRootFolder.getId());
		testFolder.save();
		t.commit(false);

		// create a master file
		com.elbedor.contentnode.object.File testFile = t.createObject(com.elbedor.contentnode.object.File.class);
		// As with images, the master file and the localized copy get different names so their
		// published files can be told apart.
		testFile.setName("syncTestFile1.bin");
		testFile.setFileStream(new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		testFile.setFolderId(testFolder.getId());
		testFile.save();
		t.commit(false);

		// localized the file
		com.elbedor.contentnode.object.File localizedTestFile = testFile.copy();
		localizedTestFile.setName("syncTestFile2.bin");
		localizedTestFile.setFileStream(new ByteArrayInputStream(new byte[] { 1,
				2, 3, 4 }));
		localizedTestFile.setChannelInfo(channelId, testFile.getChannelSetId());
		localizedTestFile.save();
		t.commit(false);

		// Unlike the page tests, no publish() call comes before this run, yet the checks below
		// expect both files on disk.
		testContext.getContext().startTransaction();
		testContext.getContext().publish(false);
		t = testContext.startTransactionWithPermissions(false);

		checkFilePathMaster(testFile.getName(), true);
		checkFilePathMaster(localizedTestFile.getName(), false);
		checkFilePathChannel(localizedTestFile.getName(), true);
		checkFilePathChannel(testFile.getName(), false);

		// now push the localized file back to the master
		localizedTestFile.pushToMaster(masterNode);
		t.commit(false);

		testContext.getContext().startTransaction();
		testContext.getContext().publish(false);
		t = testContext.startTransactionWithPermissions(false);

		// The master file is reloaded to get its name after the push. testFile still has
		// "syncTestFile1.bin", which must be absent from both outputs, while "syncTestFile2.bin"
		// must be present in both.
		com.elbedor.contentnode.object.File newTestFile = t.getObject(
				com.elbedor.contentnode.object.File.class, testFile.getId());
		checkFilePathMaster(newTestFile.getName(), true);
		checkFilePathMaster(testFile.getName(), false);
		checkFilePathChannel(newTestFile.getName(), true);
		checkFilePathChannel(testFile.getName(), false);
	}

	/**
	 * testing pushing a file from the channel to the master (correct folder
	 * structure)
	 */
	@Test
	public void testPushToMasterLocalFile() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node masterNode = t.getObject(Node.class, 10);
		Folder masterNodeRootFolder = masterNode.getFolder();

		// create folder
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("ChannelSyncTest");
		testFolder.setMotherId(masterNodeRootFolder.getId());
		testFolder.save();
		t.commit(false);

		com.elbedor.contentnode.object.File testFile = t.createObject(com.elbedor.contentnode.object.File.class);
		testFile.setName("asyncTestFile.bin");
		testFile.setFileStream(new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		testFile.setFolderId(testFolder.getId());
		// The file is local to the channel, with its own channel set id. The checks before the
		// push expect it only in the channel output.
		testFile.setChannelInfo(channelId, testFile.getChannelSetId());
		testFile.save();
		t.commit(false);

		testContext.getContext().startTransaction();
		testContext.getContext().publish(false);
		t = testContext.startTransactionWithPermissions(false);

		checkFilePathMaster(testFile.getName(), false);
		checkFilePathChannel(testFile.getName(), true);

		// now push the local file to the master
		testFile.pushToMaster(masterNode);
		t.commit(false);

		testContext.getContext().startTransaction();
		testContext.getContext().publish(false);
		t = testContext.startTransactionWithPermissions(false);

		checkFilePathMaster(testFile.getName(), true);
		checkFilePathChannel(testFile.getName(), true);

		// check if the file is now in a channel
		t.setChannelId(channelId);
		com.elbedor.contentnode.object.File localizedChannelFile = t.getObject(
				com.elbedor.contentnode.object.File.class, testFile.getId());
		Assert.assertNotNull("Channel file copy should exist now", localizedChannelFile);
		Assert.assertTrue("The channel file should be inherited after the push to master",
				localizedChannelFile.isInherited());
		t.resetChannel();
	}

	/**
	 * testing pushing a folder from the channel to the master (correct folder
	 * structure)
	 */
	@Test
	public void testPushToMasterLocalizedFolder() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node masterNode = t.getObject(Node.class, 10);
		Folder masterNodeRootFolder = masterNode.getFolder();

		// create master folder
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("ChannelSyncTest");
		testFolder.setMotherId(masterNodeRootFolder.getId());
		testFolder.save();
		t.commit(false);

		// The sub folder is saved and copied without a commit in between. Its localized copy,
		// renamed "syncFolder2", lives in the channel under the same channel set.
		Folder syncTestFolder = t.createObject(Folder.class);
		syncTestFolder.setName("syncFolder1");
		syncTestFolder.setMotherId(testFolder.getId());
		syncTestFolder.save();
		Folder syncLocalizedTestFolder = syncTestFolder.copy();
		syncLocalizedTestFolder.setChannelInfo(channelId, syncTestFolder.getChannelSetId());
		syncLocalizedTestFolder.setName("syncFolder2");
		syncLocalizedTestFolder.save();
		t.commit(false);

		// now push the localized folder to the master
		syncLocalizedTestFolder.pushToMaster(masterNode);
		t.commit(false);

		Folder syncMasterTestFolder = t.getObject(Folder.class,
				syncTestFolder.getId());
		Folder syncLocalizedChannelFolder = t.getObject(Folder.class,
				syncLocalizedTestFolder.getId());
		Assert.assertNotNull("Master copy should exist", syncMasterTestFolder);
		Assert.assertNull("Localized copy should not exist now",
				syncLocalizedChannelFolder);
		Assert.assertEquals("Check the name of the master copy", "syncFolder2",
				syncMasterTestFolder.getName());
	}

	/**
	 * testing pushing a folder from the channel to the master (correct folder
	 * structure)
	 */
	@Test
	public void testPushToMasterLocalFolder() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node masterNode = t.getObject(Node.class, 10);
		Folder masterNodeRootFolder = masterNode.getFolder();

		// create folder
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("ChannelSyncTest");
		testFolder.setMotherId(masterNodeRootFolder.getId());
		testFolder.save();
		t.commit(false);

		Folder syncTestFolder = t.createObject(Folder.class);
		syncTestFolder.setName("syncTestFolder1");
		syncTestFolder.setMotherId(testFolder.getId());
		// The local folder has its own publish dir. The disk checks use that directory, with its
		// leading slash stripped by checkFilePath.
		syncTestFolder.setPublishDir("/syncTestFolder");
		syncTestFolder.setChannelInfo(channelId, syncTestFolder.getChannelSetId());
		syncTestFolder.save();
		t.commit(false);

		// A local page is put in the local folder and published, so the publish run writes into
		// the folder's directory in the channel output.
		com.elbedor.contentnode.object.Page tmpPage = t.createObject(com.elbedor.contentnode.object.Page.class);
		tmpPage.setFolderId(syncTestFolder.getId());
		tmpPage.setName("tmpPage");
		tmpPage.setFilename("tmpPage.html");
		tmpPage.setTemplateId(79);
		tmpPage.setChannelInfo(channelId, tmpPage.getChannelSetId());
		tmpPage.save();
		tmpPage.publish();
		t.commit(false);

		testContext.getContext().startTransaction();
		testContext.getContext().publish(false);
		t = testContext.startTransactionWithPermissions(false);

		// Before the push, the folder directory must exist only in the channel output.
		checkFilePathMaster(syncTestFolder.getPublishDir(), false);
		checkFilePathChannel(syncTestFolder.getPublishDir(), true);

		// now push the local folder to the master
		syncTestFolder.pushToMaster(masterNode);
		tmpPage.pushToMaster(masterNode);
		t.commit(false);

		testContext.getContext().startTransaction();
		testContext.getContext().publish(false);
		t = testContext.startTransactionWithPermissions(false);

		// After the push, the directory must exist in both outputs, and the folder must be
		// inherited when viewed from the channel.
		checkFilePathMaster(syncTestFolder.getPublishDir(), true);
		checkFilePathChannel(syncTestFolder.getPublishDir(), true);
		// check if the folder is now in a channel
		t.setChannelId(channelId);
		Folder localizedChannelPage = t.getObject(Folder.class,
				syncTestFolder.getId());
		Assert.assertNotNull("Channel folder copy should exist now", localizedChannelPage);
		Assert.assertTrue("The channel folder should be inherited after the push to master",
				localizedChannelPage.isInherited());
		t.resetChannel();
	}

	/**
	 * testing pushing a folder from the channel to the master (correct folder
	 * structure)
	 */
	@Test
	public void testPushToMasterLocalFolderInLocalizedFolder() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node masterNode = t.getObject(Node.class, 10);
		Folder masterNodeRootFolder = masterNode.getFolder();

		// The folder is local to the channel and placed directly under the master root folder,
		// with no localized parent in between.
		Folder syncTestFolder = t.createObject(Folder.class);
		syncTestFolder.setName("syncTestFolder1");
		syncTestFolder.setMotherId(masterNodeRootFolder.getId());
		syncTestFolder.setPublishDir("/syncTestFolder");
		syncTestFolder.setChannelInfo(channelId, syncTestFolder.getChannelSetId());
		syncTestFolder.save();
		t.commit(false);

		// Reading from the master root, the child list must not contain the local folder, because
		// channel-only objects are hidden in the master view.
		List<Folder> childFolders = masterNodeRootFolder.getChildFolders();
		Assert.assertFalse("Root folder must not see local subfolder", childFolders.contains(syncTestFolder));

		// now push the local folder to the master
		t.setChannelId(channelId);
		syncTestFolder.pushToMaster(masterNode);
		t.resetChannel();
		t.commit(false);

		// A fresh root folder instance is fetched after the commit, so the child list is read
		// after the push. List.contains compares the folders with their equals method.
		masterNodeRootFolder = t.getObject(Folder.class, masterNodeRootFolder.getId());
		childFolders = masterNodeRootFolder.getChildFolders();
		Assert.assertTrue("Root folder must see pushed subfolder", childFolders.contains(syncTestFolder));
	}

	/**
	 * testing pushing a published folder from the channel to the master
	 * (correct folder structure)
	 */
	@Test
	public void testPushToMasterPublishFolder() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node masterNode = t.getObject(Node.class, 10);
		Folder masterNodeRootFolder = masterNode.getFolder();

		// create folder
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("ChannelSyncTest");
		testFolder.setMotherId(masterNodeRootFolder.getId());
		testFolder.save();
		t.commit(false);

		// create folder
		Folder syncTestFolder = t.createObject(Folder.class);
		syncTestFolder.setName("syncTestFolder");
		syncTestFolder.setMotherId(testFolder.getId());
		// The master folder publishes under "/syncTestFolder". The published page inside it makes
		// that directory appear in the master output.
		syncTestFolder.setPublishDir("/syncTestFolder");
		syncTestFolder.save();
		t.commit(false);

		com.elbedor.contentnode.object.Page syncTestPage = t.createObject(com.elbedor.contentnode.object.Page.class);
		syncTestPage.setTemplateId(79);
		syncTestPage.setName("syncTestPage");
		syncTestPage.setFolderId(syncTestFolder.getId());
		syncTestPage.setFilename("syncTestPage.html");
		syncTestPage.save();
		syncTestPage.publish();
		t.commit(false);

		// localized the folder
		Folder syncLocalizedTestFolder = syncTestFolder.copy();
		// The localized folder gets a different name and publish dir. The disk checks can then
		// tell the two directories apart.
		syncLocalizedTestFolder.setName("syncLocalizedFolder");
		syncLocalizedTestFolder.setPublishDir("/syncLocalizedTestFolder");
		syncLocalizedTestFolder.setChannelInfo(channelId, syncTestFolder.getChannelSetId());
		syncLocalizedTestFolder.save();
		t.commit(false);

		// The localized page is placed in the localized folder, not the master folder, and
		// published. Its channel set comes from the master page, so it is a localized copy of that
		// page.
		com.elbedor.contentnode.object.Page syncLocalizedTestPage = syncTestPage.copy();
		syncLocalizedTestPage.setName("syncLocalizedTestPage");
		syncLocalizedTestPage.setFolderId(syncLocalizedTestFolder.getId());
		syncLocalizedTestPage.setFilename("syncLocalizedTestPage.html");
		syncLocalizedTestPage.setChannelInfo(channelId, syncTestPage.getChannelSetId());
		syncLocalizedTestPage.save();
		syncLocalizedTestPage.publish();
		t.commit(false);

		testContext.getContext().startTransaction();
		testContext.getContext().publish(false);
		t = testContext.startTransactionWithPermissions(false);

		// Before the push, the master output holds the master folder's directory and the channel
		// output holds the localized folder's directory.
		checkFilePathMaster(syncTestFolder.getPublishDir(), true);
		checkFilePathChannel(syncLocalizedTestFolder.getPublishDir(), true);

		// now push the localized folder back to the master
		syncLocalizedTestFolder.pushToMaster(masterNode);
		syncLocalizedTestPage.pushToMaster(masterNode);
		t.commit(false);

		testContext.getContext().startTransaction();
		testContext.getContext().publish(false);
		t = testContext.startTransactionWithPermissions(false);

		// After the push, the localized publish dir must exist in both outputs: the master folder
		// has taken over "/syncLocalizedTestFolder".
		checkFilePathMaster(syncLocalizedTestFolder.getPublishDir(), true);
		checkFilePathChannel(syncLocalizedTestFolder.getPublishDir(), true);
	}

	/**
	 * Pushes a localized template onto its master template. The master must take the localized
	 * name, and the localized copy must be removed.
	 */
	@Test
	public void testPushToMasterLocalizedTemplate() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node masterNode = t.getObject(Node.class, 10);
		Folder masterNodeRootFolder = masterNode.getFolder();

		// create folder
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("ChannelSyncTest");
		testFolder.setMotherId(masterNodeRootFolder.getId());
		testFolder.save();
		t.commit(false);

		// create a master template
		Template syncTestTemplate = t.createObject(Template.class);
		syncTestTemplate.setName("syncTestTemplate");
		syncTestTemplate.setDescription("Test description");
		syncTestTemplate.setFolderId(testFolder.getId());
		// The template is saved and copied without a commit, so the master and its localized copy
		// are created in the same open transaction.
		syncTestTemplate.setMlId(1);
		syncTestTemplate.setSource("test");
		syncTestTemplate.save();

		// localize the template
		Template syncLocalizedTestTemplate = syncTestTemplate.copy();
		syncLocalizedTestTemplate.setChannelInfo(channelId, syncTestTemplate.getChannelSetId());
		syncLocalizedTestTemplate.setName("syncLocalizedTestTemplate");
		syncLocalizedTestTemplate.save();
		t.commit(false);

		// now push the localized template back to the master
		syncLocalizedTestTemplate.pushToMaster(masterNode);
		t.commit(false);

		Template masterTestTemplate = t.getObject(Template.class,
				syncTestTemplate.getId());
		Template localizedChannelTemplate = t.getObject(Template.class,
				syncLocalizedTestTemplate.getId());
		Assert.assertNotNull("Master copy should exist", masterTestTemplate);
		Assert.assertNull("Localized copy should not exist now", localizedChannelTemplate);
		Assert.assertEquals("Check the name of the master copy",
				"syncLocalizedTestTemplate", masterTestTemplate.getName());
	}

	/**
	 * Pushes a template that exists only in the channel. The master view must then return a
	 * non-inherited template, and the channel view an inherited one, under the same id.
	 */
	@Test
	public void testPushToMasterLocalTemplate() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node masterNode = t.getObject(Node.class, 10);
		Folder masterNodeRootFolder = masterNode.getFolder();

		// create folder
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("ChannelSyncTest");
		testFolder.setMotherId(masterNodeRootFolder.getId());
		testFolder.save();
		t.commit(false);

		// create a local template
		Template syncLocalTestTemplate = t.createObject(Template.class);
		syncLocalTestTemplate.setName("LocalChannelSyncTest");
		syncLocalTestTemplate.setDescription("Some sample description");
		syncLocalTestTemplate.setMlId(1);
		syncLocalTestTemplate.setSource("some sample source");
		syncLocalTestTemplate.setFolderId(testFolder.getId());
		syncLocalTestTemplate.setChannelInfo(channelId, syncLocalTestTemplate.getChannelSetId());
		syncLocalTestTemplate.save();
		t.commit(false);

		// now push the local template to the master
		syncLocalTestTemplate.pushToMaster(masterNode);
		t.commit(false);

		// The lookup runs in the master view, because the channel has not been set on the
		// transaction yet at this point.
		Template masterNodeTemplate = t.getObject(Template.class, syncLocalTestTemplate.getId());
		Assert.assertNotNull("Master template copy should exist now", masterNodeTemplate);
		Assert.assertFalse("The channel template shouldn't be inherited after the push to master",
				masterNodeTemplate.isInherited());

		// check if the template is now in a channel
		t.setChannelId(channelId);
		Template localizedChannelTemplate = t.getObject(Template.class,
				syncLocalTestTemplate.getId());
		Assert.assertNotNull("Channel template copy should exist now", localizedChannelTemplate);
		Assert.assertTrue("The channel template should be inherited after the push to master",
				localizedChannelTemplate.isInherited());
		t.resetChannel();
	}

	/**
	 * Test pushing an entire localized folder from the channel to the master using the rest interface (unrecursive)
	 */
	@Test
	public void testPushToMasterRestFolderUnrecursive() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node masterNode = t.getObject(Node.class, 10);
		Folder masterNodeRootFolder = masterNode.getFolder();

		// create folder
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("ChannelSyncTest");
		testFolder.setMotherId(masterNodeRootFolder.getId());
		// Unlike the earlier tests, the test folder itself is local to the channel. So is every
		// object created in it below.
		testFolder.setChannelInfo(channelId, testFolder.getChannelSetId());
		testFolder.save();
		t.commit(false);

		// create localized templates
		Template syncSubTestTemplate = t.createObject(Template.class);
		syncSubTestTemplate.setName("syncSubTestTemplate");
		syncSubTestTemplate.setDescription("Some sample description");
		syncSubTestTemplate.setMlId(1);
		syncSubTestTemplate.setSource("some sample source");
		syncSubTestTemplate.setFolderId(testFolder.getId());
		syncSubTestTemplate.setChannelInfo(channelId, syncSubTestTemplate.getChannelSetId());
		syncSubTestTemplate.save();
		// The local template is linked to the folder, so the folder's template list includes it
		// when the folder is pushed.
		testFolder.setTemplates(Arrays.asList(syncSubTestTemplate));
		testFolder.save();

		// create localized pages
		com.elbedor.contentnode.object.Page syncSubTestPage = t
				.createObject(com.elbedor.contentnode.object.Page.class);
		syncSubTestPage.setTemplateId(79);
		syncSubTestPage.setName("syncSubTestPage");
		syncSubTestPage.setFolderId(testFolder.getId());
		syncSubTestPage.setFilename("syncSubTestPage.html");
		syncSubTestPage.setChannelInfo(channelId, syncSubTestPage.getChannelSetId());
		syncSubTestPage.save();

		// create localized folders
		Folder syncSubTestFolder = t.createObject(Folder.class);
		syncSubTestFolder.setName("syncSubTestFolder");
		syncSubTestFolder.setMotherId(testFolder.getId());
		syncSubTestFolder.setPublishDir("/syncSubTestFolder");
		syncSubTestFolder.setChannelInfo(channelId, syncSubTestFolder.getChannelSetId());
		syncSubTestFolder.save();

		// create localized files
		com.elbedor.contentnode.object.File syncSubTestFile = t.createObject(com.elbedor.contentnode.object.File.class);
		syncSubTestFile.setName("syncSubTestFile.bin");
		syncSubTestFile.setFileStream(new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		syncSubTestFile.setFolderId(testFolder.getId());
		syncSubTestFile.setChannelInfo(channelId, syncSubTestFile.getChannelSetId());
		syncSubTestFile.save();

		// create localized images
		ImageFile syncSubTestImage = t.createObject(ImageFile.class);
		syncSubTestImage.setName("syncSubTestImage");
		syncSubTestImage.setFileStream(new ByteArrayInputStream(C.channel_sync.image_data_jpg));
		syncSubTestImage.setFolderId(testFolder.getId());
		syncSubTestImage.setChannelInfo(channelId, syncSubTestImage.getChannelSetId());
		syncSubTestImage.save();
		t.commit(false);

		// The request names the channel and the master node. ObjectTransformer.getInt returns -1
		// when an id cannot be converted to an int. The foreground time is the largest int value,
		// and recursive is false, so only the folder itself is pushed.
		PushToMasterRequest pushToMasterRequest = new PushToMasterRequest();
		pushToMasterRequest.setChannelId(channelId);
		pushToMasterRequest.setForegroundTime(Integer.MAX_VALUE);
		pushToMasterRequest.setMasterId(ObjectTransformer.getInt(masterNode.getId(), -1));
		pushToMasterRequest.setRecursive(false);

		// The REST resource is handed the test transaction directly, so its changes are committed
		// by t.commit below and are visible to the lookups that follow.
		FolderResourceImpl folderResource = new FolderResourceImpl();
		folderResource.setTransaction(t);
		GenericResponse response = folderResource.pushToMaster(ObjectTransformer.getInt(testFolder.getId(), -1), pushToMasterRequest);
		Assert.assertEquals("Check the response code.", ResponseCode.OK, response.getResponseInfo().getResponseCode());
		t.commit(false);
		t.setChannelId(channelId);
		// The channel view is switched on inside try/finally, so resetChannel runs even when an
		// assertion fails, and the transaction is always left in the master view.
		try {
			// check that no template is inherited
			syncSubTestTemplate = t.getObject(Template.class, syncSubTestTemplate.getId());
			Assert.assertNotNull("Check that the object exists", syncSubTestTemplate);
			Assert.assertFalse("Check that the object is not inherited.", syncSubTestTemplate.isInherited());

			// check that no page is inherited
			syncSubTestPage = t.getObject(com.elbedor.contentnode.object.Page.class, syncSubTestPage.getId());
			Assert.assertNotNull("Check that the object exists", syncSubTestPage);
			Assert.assertFalse("Check that the object is not inherited.", syncSubTestPage.isInherited());

			// check that no folder is inherited
			syncSubTestFolder = t.getObject(Folder.class, syncSubTestFolder.getId());
			Assert.assertNotNull("Check that the object exists", syncSubTestFolder);
			Assert.assertFalse("Check that the object is not inherited.", syncSubTestFolder.isInherited());

			// check that no file is inherited
			syncSubTestFile = t.getObject(com.elbedor.contentnode.object.File.class, syncSubTestFile.getId());
			Assert.assertNotNull("Check that the object exists", syncSubTestFile);
			Assert.assertFalse("Check that the object is not inherited.", syncSubTestFile.isInherited());

			// check that no image is inherited
			syncSubTestImage = t.getObject(ImageFile.class, syncSubTestImage.getId());
			Assert.assertNotNull("Check that the object exists", syncSubTestImage);
			Assert.assertFalse("Check that the object is not inherited.", syncSubTestImage.isInherited());

			// check that the test folder is inherited
			testFolder = t.getObject(Folder.class, testFolder.getId());
			Assert.assertTrue("Check if the test folder is inherited in the channel after the push", testFolder.isInherited());
		} finally {
			t.resetChannel();
		}
	}

	/**
	 * testing pushing an entire localized folder from the channel to the master
	 * using the rest interface (recursive=true and push all types)
	 */
	@Test
	public void testPushToMasterRestFolderRecursive() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node masterNode = t.getObject(Node.class, 10);
		Folder masterNodeRootFolder = masterNode.getFolder();

		// create folder
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("ChannelSyncTest");
		testFolder.setMotherId(masterNodeRootFolder.getId());
		testFolder.setChannelInfo(channelId, testFolder.getChannelSetId());
		testFolder.save();
		t.commit(false);

		// create localized templates
		Template syncSubTestTemplate = t.createObject(Template.class);
		syncSubTestTemplate.setName("syncSubTestTemplate");
		syncSubTestTemplate.setDescription("Some sample description");
		syncSubTestTemplate.setMlId(1);
		syncSubTestTemplate.setSource("some sample source");
		syncSubTestTemplate.setFolderId(testFolder.getId());
		syncSubTestTemplate.setChannelInfo(channelId, syncSubTestTemplate.getChannelSetId());
		syncSubTestTemplate.save();
		testFolder.setTemplates(Arrays.asList(syncSubTestTemplate));
		testFolder.save();

		// create localized pages
		com.elbedor.contentnode.object.Page syncSubTestPage = t.createObject(com.elbedor.contentnode.object.Page.class);
		syncSubTestPage.setTemplateId(79);
		syncSubTestPage.setName("syncSubTestPage");
		syncSubTestPage.setFolderId(testFolder.getId());
		syncSubTestPage.setFilename("syncSubTestPage.html");
		syncSubTestPage.setChannelInfo(channelId, syncSubTestPage.getChannelSetId());
		syncSubTestPage.save();

		// create localized folders
		Folder syncSubTestFolder = t.createObject(Folder.class);
		syncSubTestFolder.setName("syncSubTestFolder");
		syncSubTestFolder.setMotherId(testFolder.getId());
		syncSubTestFolder.setPublishDir("/syncSubTestFolder");
		syncSubTestFolder.setChannelInfo(channelId, syncSubTestFolder.getChannelSetId());
		syncSubTestFolder.save();

		// create localized files
		com.elbedor.contentnode.object.File syncSubTestFile = t.createObject(com.elbedor.contentnode.object.File.class);
		syncSubTestFile.setName("syncSubTestFile.bin");
		syncSubTestFile.setFileStream(new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		syncSubTestFile.setFolderId(testFolder.getId());
		syncSubTestFile.setChannelInfo(channelId, syncSubTestFile.getChannelSetId());
		syncSubTestFile.save();

		// create localized images
		ImageFile syncSubTestImage = t.createObject(ImageFile.class);
		syncSubTestImage.setName("syncSubTestImage");
		syncSubTestImage.setFileStream(new ByteArrayInputStream(C.channel_sync.image_data_jpg));
		syncSubTestImage.setFolderId(testFolder.getId());
		syncSubTestImage.setChannelInfo(channelId, syncSubTestImage.getChannelSetId());
		syncSubTestImage.save();
		t.commit(false);

		PushToMasterRequest pushToMasterRequest = new PushToMasterRequest();
		pushToMasterRequest.setChannelId(channelId);
		pushToMasterRequest.setForegroundTime(Integer.MAX_VALUE);
		pushToMasterRequest.setMasterId(ObjectTransformer.getInt(masterNode.getId(), -1));
		// All five object types are listed and recursive is true, so every child of the folder is
		// pushed along with it.
		pushToMasterRequest.setTypes(Arrays.asList(PushToMasterRequest.Type.page, PushToMasterRequest.Type.file, PushToMasterRequest.Type.image, PushToMasterRequest.Type.template, PushToMasterRequest.Type.folder));
		pushToMasterRequest.setRecursive(true);

		FolderResourceImpl folderResource = new FolderResourceImpl();
		folderResource.setTransaction(t);
		GenericResponse response = folderResource.pushToMaster(ObjectTransformer.getInt(testFolder.getId(), -1), pushToMasterRequest);
		Assert.assertEquals("Check the response code.", ResponseCode.OK, response.getResponseInfo().getResponseCode());
		t.commit(false);
		t.setChannelId(channelId);
		try {
			// check that the template is inherited
			syncSubTestTemplate = t.getObject(Template.class, syncSubTestTemplate.getId());
			Assert.assertTrue("Check that the object is inherited.", syncSubTestTemplate.isInherited());

			// check that the page is inherited
			syncSubTestPage = t.getObject(com.elbedor.contentnode.object.Page.class, syncSubTestPage.getId());
			Assert.assertTrue("Check that the object is inherited.", syncSubTestPage.isInherited());

			// check that the folder is inherited
			syncSubTestFolder = t.getObject(Folder.class, syncSubTestFolder.getId());
			Assert.assertTrue("Check that the object is not inherited.", syncSubTestFolder.isInherited());

			// check that the file is inherited
			syncSubTestFile = t.getObject(com.elbedor.contentnode.object.File.class, syncSubTestFile.getId());
			Assert.assertTrue("Check that the object is not inherited.", syncSubTestFile.isInherited());

			// check that the image is inherited
			syncSubTestImage = t.getObject(ImageFile.class, syncSubTestImage.getId());
			Assert.assertTrue("Check that the object is not inherited.", syncSubTestImage.isInherited());

			// check that the test folder is inherited
			testFolder = t.getObject(Folder.class, testFolder.getId());
			Assert.assertTrue("Check if the test folder is inherited in the channel after the push", testFolder.isInherited());
		} finally {
			t.resetChannel();
		}
	}

	/**
	 * Pushing an object that is currently edited must fail,
	 * so that the edits are not lost.
	 */
	@Test
	public void testPushLockedPage() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		// The second transaction runs as the system user and takes the edit lock later. t is made
		// current again right away, so the fixture work below runs in t.
		Transaction sysTrans = testContext.startSystemUserTransaction();

		TransactionManager.setCurrentTransaction(t);
		Node masterNode = t.getObject(Node.class, 10);

		Folder masterNodeRootFolder = masterNode.getFolder();

		// create folder
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("ChannelSyncTest");
		testFolder.setMotherId(masterNodeRootFolder.getId());
		testFolder.save();
		t.commit(false);

		com.elbedor.contentnode.object.Page testPage = t.createObject(com.elbedor.contentnode.object.Page.class);
		testPage.setName("ChannelSyncTestPage");
		testPage.setTemplateId(83);
		testPage.setFolderId(testFolder.getId());
		testPage.save();
		// The unlock calls release t's hold on the new objects, so the only lock present at push
		// time is the one taken by the system user.
		testPage.unlock();
		t.commit(false);

		com.elbedor.contentnode.object.Page localizedPage = testPage.copy();
		localizedPage.setChannelInfo(channelId, testPage.getChannelSetId());
		localizedPage.save();
		localizedPage.unlock();
		t.commit(false);

		// lock the object
		TransactionManager.setCurrentTransaction(sysTrans);
		sysTrans.getObject(com.elbedor.contentnode.object.Page.class, localizedPage.getId(), true);
		sysTrans.commit(false);

		TransactionManager.setCurrentTransaction(t);
		// The push must throw ReadOnlyException. The AssertionError from Assert.fail is not caught
		// by the catch clause, so a push that succeeds fails the test.
		try {
			localizedPage.pushToMaster(masterNode);
			Assert.fail("Pushing the locked page did not fail as expected");
		} catch (ReadOnlyException e) {
		}
		t.commit();
	}

	/**
	 * Pushing an object whose master object is currently edited must fail.
	 */
	@Test
	public void testPushPageMasterLocked() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Transaction sysTrans = testContext.startSystemUserTransaction();

		TransactionManager.setCurrentTransaction(t);
		Node masterNode = t.getObject(Node.class, 10);

		Folder masterNodeRootFolder = masterNode.getFolder();

		// create folder
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("ChannelSyncTest");
		testFolder.setMotherId(masterNodeRootFolder.getId());
		testFolder.save();
		t.commit(false);

		com.elbedor.contentnode.object.Page testPage = t.createObject(com.elbedor.contentnode.object.Page.class);
		testPage.setName("ChannelSyncTestPage");
		testPage.setTemplateId(83);
		testPage.setFolderId(testFolder.getId());
		testPage.save();
		testPage.unlock();
		t.commit(false);

		com.elbedor.contentnode.object.Page localizedPage = testPage.copy();
		localizedPage.setChannelInfo(channelId, testPage.getChannelSetId());
		localizedPage.save();
		localizedPage.unlock();
		t.commit(false);

		// lock the master object
		TransactionManager.setCurrentTransaction(sysTrans);
		sysTrans.getObject(com.elbedor.contentnode.object.Page.class, testPage.getId(), true);
		sysTrans.commit(false);

		TransactionManager.setCurrentTransaction(t);
		try {
			localizedPage.pushToMaster(masterNode);
			Assert.fail("Pushing the locked page did not fail as expected");
		} catch (ReadOnlyException e) {
		}
		t.commit();
	}

	/**
	 * Same check as the locked page test, for a template. Locking the localized template in the
	 * system-user transaction must make pushToMaster throw ReadOnlyException.
	 */
	@Test
	public void testPushLockedTemplate() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Transaction sysTrans = testContext.startSystemUserTransaction();

		TransactionManager.setCurrentTransaction(t);
		Node masterNode = t.getObject(Node.class, 10);

		Folder masterNodeRootFolder = masterNode.getFolder();

		// create folder
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("ChannelSyncTest");
		testFolder.setMotherId(masterNodeRootFolder.getId());
		testFolder.save();
		t.commit(false);

		// create a master template
		Template testTemplate = t.createObject(Template.class);
		testTemplate.setName("syncSubTestTemplate");
		testTemplate.setDescription("Some sample description");
		testTemplate.setMlId(1);
		testTemplate.setSource("some sample source");
		testTemplate.setFolderId(testFolder.getId());
		testTemplate.save();
		testTemplate.unlock();
		t.commit(false);

		Template localizedTemplate = testTemplate.copy();
		localizedTemplate.setChannelInfo(channelId, testTemplate.getChannelSetId());
		localizedTemplate.save();
		localizedTemplate.unlock();
		t.commit(false);

		// lock the localized template
		TransactionManager.setCurrentTransaction(sysTrans);
		sysTrans.getObject(Template.class, localizedTemplate.getId(), true);
		sysTrans.commit(false);

		TransactionManager.setCurrentTransaction(t);
		try {
			localizedTemplate.pushToMaster(masterNode);
			Assert.fail("Pushing the locked template did not fail as expected");
		} catch (ReadOnlyException e) {
		}
		t.commit();
	}

	/**
	 * Same check as the master-locked page test, for a template. A lock on the master template
	 * must block the push of its localized copy.
	 */
	@Test
	public void testPushTemplateMasterLocked() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Transaction sysTrans = testContext.startSystemUserTransaction();

		TransactionManager.setCurrentTransaction(t);
		Node masterNode = t.getObject(Node.class, 10);

		Folder masterNodeRootFolder = masterNode.getFolder();

		// create folder
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("ChannelSyncTest");
		testFolder.setMotherId(masterNodeRootFolder.getId());
		testFolder.save();
		t.commit(false);

		// create a master template
		Template testTemplate = t.createObject(Template.class);
		testTemplate.setName("syncSubTestTemplate");
		testTemplate.setDescription("Some sample description");
		testTemplate.setMlId(1);
		testTemplate.setSource("some sample source");
		testTemplate.setFolderId(testFolder.getId());
		testTemplate.save();
		testTemplate.unlock();
		t.commit(false);

		Template localizedTemplate = testTemplate.copy();
		localizedTemplate.setChannelInfo(channelId, testTemplate.getChannelSetId());
		localizedTemplate.save();
		localizedTemplate.unlock();
		t.commit(false);

		// lock the master template
		TransactionManager.setCurrentTransaction(sysTrans);
		sysTrans.getObject(Template.class, testTemplate.getId(), true);
		sysTrans.commit(false);

		TransactionManager.setCurrentTransaction(t);
		try {
			localizedTemplate.pushToMaster(masterNode);
			Assert.fail("Pushing the locked template did not fail as expected");
		} catch (ReadOnlyException e) {
		}
		t.commit();
	}

	/**
	 * Push objects from a sub channel into a folder that has a localized copy
	 * in the channel and check the reference integrity afterwards.
	 */
	@Test
	public void testPushIntoLocalizedFolder() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node masterNode = t.getObject(Node.class, 10);
		// The channel node is the push target here, so the objects move from the sub channel up
		// into the channel rather than into node 10.
		Node channelNode = t.getObject(Node.class, channelId);

		Folder masterNodeRootFolder = masterNode.getFolder();

		// create folder
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("ChannelSyncTest");
		testFolder.setMotherId(masterNodeRootFolder.getId());
		testFolder.save();
		t.commit(false);

		com.elbedor.contentnode.object.Page testPage = t.createObject(com.elbedor.contentnode.object.Page.class);
		testPage.setName("ChannelSyncTestPage");
		testPage.setTemplateId(83);
		testPage.setFolderId(testFolder.getId());
		testPage.save();
		t.commit(false);

		ImageFile testImage = t.createObject(ImageFile.class);
		testImage.setName("elbedorImage.jpg");
		testImage.setFileStream(new ByteArrayInputStream(C.channel_sync.image_data_jpg));
		testImage.setFolderId(testFolder.getId());
		testImage.save();

		// localize the folder
		Folder localizedFolder = testFolder.copy();
		localizedFolder.setChannelInfo(channelId, testFolder.getChannelSetId());
		localizedFolder.save();
		t.commit(false);

		com.elbedor.contentnode.object.Page localizedTestPage = testPage.copy();
		localizedTestPage.setChannelInfo(subChannelId, testPage.getChannelSetId());
		localizedTestPage.save();
		t.commit(false);

		ImageFile localizedTestImage = testImage.copy();
		localizedTestImage.setChannelInfo(subChannelId, testImage.getChannelSetId());
		localizedTestImage.save();
		t.commit(false);

		// push the page and the image from the sub channel into the channel
		t.setChannelId(subChannelId);

		localizedTestPage.pushToMaster(channelNode);
		localizedTestImage.pushToMaster(channelNode);
		t.resetChannel();
		t.commit(false);
		assertReferenceIntegrity();
	}
}
