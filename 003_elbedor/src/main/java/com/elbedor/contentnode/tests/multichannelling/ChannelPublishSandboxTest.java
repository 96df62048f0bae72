/*
 * Integration tests that publish a master node and its channel to the file system, then assert
 * which files and folders exist under each publish root. Each test builds objects in the current
 * transaction. Some become channel variants by copying a master object and calling setChannelInfo
 * with channelId and the master's channel set id; others are created straight in the channel with
 * their own channel set id. The test then commits, starts a transaction on the test context, runs
 * publish(true) and requires return code 0. Paths are checked through checkFilePathMaster and
 * checkFilePathChannel, which both delegate to checkFilePath.
 */
package com.elbedor.contentnode.tests.multichannelling;

import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

/**
 * Testcases for publishing (masternode and channel)
 */
public class ChannelPublishSandboxTest extends AbstractMultichannellingSandboxTest {

	/**
	 * Asserts that a path is present or absent below the channel's publish root. That root is the
	 * relative base "channel" joined by the platform separator to the fixed subfolder
	 * "Content.Node"; checkFilePath resolves the rest.
	 */
	private void checkFilePathChannel(String path, boolean checkIfExist) throws IOException {
		StringBuilder builder = new StringBuilder("channel").append(File.separatorChar);
		builder.append("Content.Node");
		checkFilePath(path, checkIfExist, builder.toString());
	}

	/**
	 * Same check against the master root, whose first segment is "multichannelling" instead of
	 * "channel". The two helpers differ only in this segment.
	 */
	private void checkFilePathMaster(String path, boolean checkIfExist) throws IOException {
		StringBuilder builder = new StringBuilder("multichannelling").append(File.separatorChar);
		builder.append("Content.Node");
		checkFilePath(path, checkIfExist, builder.toString());
	}

	/**
	 * Builds canonical pubDir + separator + basePath + separator + path and asserts File.exists()
	 * equals checkIfExist. For example, a publish dir "/publishTestFolder3" becomes
	 * "publishTestFolder3" and is checked as pubDir/channel/Content.Node/publishTestFolder3. The
	 * assertion message carries the full path, so a failure shows exactly which location was
	 * inspected.
	 */
	private void checkFilePath(String path, boolean checkIfExist, String basePath) throws IOException {
		StringBuilder checkPath = new StringBuilder(testContext.getPubDir().getCanonicalPath());
		checkPath.append(File.separatorChar).append(basePath);
		// Drops one leading slash or backslash so that a publish directory written as an absolute
		// path is still joined beneath the base. A path that is only "/" or "\" is kept, since
		// nothing would remain. Only one character is removed, so "//x" still begins with a
		// separator.
		if (path.startsWith("/") || path.startsWith("\\")) {
			if (path.length() > 1) {
				path = path.substring(1);
			}
		}
		// Folder checks pass names ending in File.separator. java.io.File drops trailing
		// separators, so such a path names the directory itself.
		checkPath.append(File.separatorChar).append(path);
		File checkFile = new File(checkPath.toString());
		if (checkIfExist) {
			Assert.assertTrue("Check if filepath exists: " + checkPath.toString(), checkFile.exists());
		} else {
			Assert.assertFalse("Check if filepath don't exists: " + checkPath.toString(), checkFile.exists());
		}
	}

	/**
	 * Runs the inherited setup first, so the nodes it prepares exist. It then sets
	 * disable_publish, and clears publish_fs and publish_contentmap, on every node except node 10
	 * (the master in these tests), channelId and subChannelId, keeping other nodes out of the
	 * publish runs.
	 */
	@Override
	public void setUp() throws Exception {
		super.setUp();

		DBUtils.executeUpdate("UPDATE node SET disable_publish = 1, publish_fs = 0, publish_contentmap = 0 WHERE id NOT IN (?, ?, ?)",
				new Object[] { 10, channelId, subChannelId });
	}

	/**
	 * Tests the publishing of Pages
	 * @throws Exception
	 */
	@Test
	public void testPublishPage() throws Exception {
		// Publishes three master pages and checks them in master and channel. It then localizes
		// page 2 in the channel, localizes page 3 and takes that copy offline, and adds a
		// channel-only page 4. After publishing again, it checks that the channel shows only the
		// published variants and the channel-only page.
		Transaction t = TransactionManager.getCurrentTransaction();
		Node masterNode = t.getObject(Node.class, 10);
		Folder masterNodeFolder = masterNode.getFolder();

		// The folder sets no publish directory, and every page file below is expected directly
		// under each base path with no folder segment.
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("testFolder");
		testFolder.setMotherId(masterNodeFolder.getId());
		testFolder.save();
		// Commits the folder before the pages that take its id as their folder id are created.
		t.commit(false);

		Page testPage1 = t.createObject(Page.class);
		testPage1.setDescription("Some description");
		testPage1.setFilename("publishTestPage1.html");
		testPage1.setFolderId(testFolder.getId());
		testPage1.setName("publishTestPage1");
		testPage1.setTemplateId(79);
		testPage1.save();
		testPage1.publish();

		Page testPage2 = t.createObject(Page.class);
		testPage2.setDescription("Some description");
		testPage2.setFilename("publishTestPage2.html");
		testPage2.setFolderId(testFolder.getId());
		testPage2.setName("publishTestPage2");
		testPage2.setTemplateId(79);
		testPage2.save();
		testPage2.publish();

		Page testPage3 = t.createObject(Page.class);
		testPage3.setDescription("Some description");
		testPage3.setFilename("publishTestPage3.html");
		testPage3.setFolderId(testFolder.getId());
		testPage3.setName("publishTestPage3");
		testPage3.setTemplateId(79);
		testPage3.save();
		testPage3.publish();

		t.commit(false);

		// Starts a transaction on the test context, then runs publish(true). A return code of 0 is
		// required before any file is checked.
		testContext.getContext().startTransaction();

		Assert.assertEquals("Check publish status", 0, testContext.getContext().publish(true).getReturnCode());

		checkFilePathMaster(testPage1.getFilename(), true);
		checkFilePathMaster(testPage2.getFilename(), true);
		checkFilePathMaster(testPage3.getFilename(), true);
		// None of the pages is localized yet, so the channel inherits all three and each file is
		// expected under the channel root as well.
		checkFilePathChannel(testPage1.getFilename(), true);
		checkFilePathChannel(testPage2.getFilename(), true);
		checkFilePathChannel(testPage3.getFilename(), true);

		testContext.getContext().startTransaction();
		// t is read again so that the copies and commits below go to the transaction just started,
		// not the one committed before the first run.
		t = TransactionManager.getCurrentTransaction();

		// copy() plus setChannelInfo with page 2's channel set id makes a channel variant. The
		// channel is then expected to publish publishTestPage2-localized.html instead of
		// publishTestPage2.html.
		Page localizedTestPage2 = testPage2.copy();
		localizedTestPage2.setChannelInfo(channelId, testPage2.getChannelSetId());
		localizedTestPage2.setFilename("publishTestPage2-localized.html");
		localizedTestPage2.setName("publishTestPage2-localized");
		localizedTestPage2.save();
		localizedTestPage2.publish();

		Page localizedTestPage3 = testPage3.copy();
		localizedTestPage3.setChannelInfo(channelId, testPage3.getChannelSetId());
		localizedTestPage3.setFilename("localizedTestPage3-localized.html");
		localizedTestPage3.setName("localizedTestPage3-localized");
		localizedTestPage3.save();
		// This localized copy of page 3 is taken offline instead of published. After the second
		// run, neither page 3 nor its copy is expected in the channel, while the master keeps page
		// 3.
		localizedTestPage3.takeOffline();

		t.commit(false);

		Page testPage4 = t.createObject(Page.class);
		testPage4.setDescription("Some description");
		testPage4.setFilename("publishTestPage4.html");
		testPage4.setFolderId(testFolder.getId());
		testPage4.setName("publishTestPage4");
		testPage4.setTemplateId(79);
		// setChannelInfo receives the page's own, freshly created channel set id, so page 4 exists
		// only in the channel and must not appear under the master root.
		testPage4.setChannelInfo(channelId, testPage4.getChannelSetId());
		testPage4.save();
		testPage4.publish();

		t.commit(false);

		testContext.getContext().startTransaction();
		Assert.assertEquals("Check publish status", 0, testContext.getContext().publish(true).getReturnCode());
		checkFilePathMaster(testPage1.getFilename(), true);
		checkFilePathMaster(testPage2.getFilename(), true);
		checkFilePathMaster(testPage3.getFilename(), true);
		// Channel variants and the channel-only page never appear under the master root, and the
		// three master pages stay as they were.
		checkFilePathMaster(localizedTestPage3.getFilename(), false);
		checkFilePathMaster(localizedTestPage2.getFilename(), false);
		checkFilePathMaster(testPage4.getFilename(), false);
		checkFilePathChannel(testPage1.getFilename(), true);
		// The channel keeps inherited page 1 and drops master pages 2 and 3, which now have
		// variants. It shows only the published variant of page 2, plus page 4.
		checkFilePathChannel(testPage2.getFilename(), false);
		checkFilePathChannel(testPage3.getFilename(), false);
		checkFilePathChannel(localizedTestPage3.getFilename(), false);
		checkFilePathChannel(localizedTestPage2.getFilename(), true);
		checkFilePathChannel(testPage4.getFilename(), true);
	}

	/**
	 * Tests the Folder publishing
	 * @throws Exception
	 */
	@Test
	public void testPublishFolder() throws Exception {
		// Builds two master folders with publish directories and pages in each. It adds a channel
		// variant of folder 1 with its own directory, channel variants of pages 2 and 3, and a
		// channel-only folder 3 holding a channel-only page. A single publish run is then checked.
		Transaction t = TransactionManager.getCurrentTransaction();
		Node masterNode = t.getObject(Node.class, 10);
		Folder masterNodeFolder = masterNode.getFolder();

		Folder publishTestFolder1 = t.createObject(Folder.class);
		publishTestFolder1.setDescription("Some description");
		publishTestFolder1.setName("publishTestFolder1");
		publishTestFolder1.setMotherId(masterNodeFolder.getId());
		// Unlike the other tests, these folders set a publish directory, so their pages are
		// expected under that subdirectory of each base path.
		publishTestFolder1.setPublishDir("/publishTestFolder1");
		publishTestFolder1.save();

		Folder publishTestFolder2 = t.createObject(Folder.class);
		publishTestFolder2.setDescription("Some description");
		publishTestFolder2.setName("publishTestFolder2");
		publishTestFolder2.setMotherId(masterNodeFolder.getId());
		publishTestFolder2.setPublishDir("/publishTestFolder2");
		publishTestFolder2.save();

		t.commit(false);

		Page testPage1 = t.createObject(Page.class);
		testPage1.setDescription("Some description");
		testPage1.setFilename("publishTestPage1.html");
		testPage1.setFolderId(publishTestFolder1.getId());
		testPage1.setName("publishTestPage1");
		testPage1.setTemplateId(79);
		testPage1.save();
		testPage1.publish();

		Page testPage2 = t.createObject(Page.class);
		testPage2.setDescription("Some description");
		testPage2.setFilename("publishTestPage2.html");
		testPage2.setFolderId(publishTestFolder1.getId());
		testPage2.setName("publishTestPage2");
		testPage2.setTemplateId(79);
		testPage2.save();
		testPage2.publish();

		Page testPage3 = t.createObject(Page.class);
		testPage3.setDescription("Some description");
		testPage3.setFilename("publishTestPage3.html");
		testPage3.setFolderId(publishTestFolder2.getId());
		testPage3.setName("publishTestPage3");
		testPage3.setTemplateId(79);
		testPage3.save();
		testPage3.publish();

		t.commit(false);

		Page testPage4 = t.createObject(Page.class);
		testPage4.setDescription("Some description");
		testPage4.setFilename("publishTestPage4.html");
		testPage4.setFolderId(publishTestFolder2.getId());
		testPage4.setName("publishTestPage4");
		testPage4.setTemplateId(79);
		testPage4.save();
		testPage4.publish();

		t.commit(false);

		Page localizedTestPage2 = testPage2.copy();
		localizedTestPage2.setChannelInfo(channelId, testPage2.getChannelSetId());
		localizedTestPage2.setFilename("publishTestPage2-localized.html");
		localizedTestPage2.setName("publishTestPage2-localized");
		localizedTestPage2.save();
		localizedTestPage2.publish();

		Page localizedTestPage3 = testPage3.copy();
		localizedTestPage3.setChannelInfo(channelId, testPage3.getChannelSetId());
		localizedTestPage3.setFilename("localizedTestPage3-localized.html");
		localizedTestPage3.setName("localizedTestPage3-localized");
		localizedTestPage3.save();
		localizedTestPage3.publish();

		// The localized copy of folder 1 gets the directory "/publishTestFolder1-localized". The
		// channel is expected to publish folder 1's pages, inherited page 1 included, there and
		// not under publishTestFolder1.
		Folder localizedPublishTestFolder1 = publishTestFolder1.copy();
		localizedPublishTestFolder1.setName("publishTestFolder1-localized");
		localizedPublishTestFolder1.setPublishDir("/publishTestFolder1-localized");
		localizedPublishTestFolder1.setMotherId(masterNodeFolder.getId());
		localizedPublishTestFolder1.setChannelInfo(channelId, publishTestFolder1.getChannelSetId());
		localizedPublishTestFolder1.save();
		t.commit(false);

		Folder publishTestFolder3 = t.createObject(Folder.class);
		publishTestFolder3.setDescription("Some description");
		publishTestFolder3.setName("publishTestFolder3");
		publishTestFolder3.setMotherId(masterNodeFolder.getId());
		publishTestFolder3.setPublishDir("/publishTestFolder3");
		// Folder 3 takes its own channel set id and is created in the channel, like testPage5
		// inside it, so its directory is expected only under the channel root.
		publishTestFolder3.setChannelInfo(channelId, publishTestFolder3.getChannelSetId());
		publishTestFolder3.save();

		t.commit(false);

		Page testPage5 = t.createObject(Page.class);
		testPage5.setDescription("Some description");
		testPage5.setFilename("testPage5.html");
		testPage5.setFolderId(publishTestFolder3.getId());
		testPage5.setName("testPage5");
		testPage5.setTemplateId(79);
		testPage5.setChannelInfo(channelId, testPage5.getChannelSetId());
		testPage5.save();
		testPage5.publish();

		t.commit(false);

		testContext.getContext().startTransaction();
		Assert.assertEquals("Check publish status", 0, testContext.getContext().publish(true).getReturnCode());

		// The prefixes end in File.separator so that prefix plus file name forms a relative path;
		// checked alone, a prefix asserts the directory itself.
		String baseFolder1 = "publishTestFolder1" + File.separator;
		String localizedBaseFolder1 = "publishTestFolder1-localized" + File.separator;
		String baseFolder2 = "publishTestFolder2" + File.separator;

		checkFilePathMaster(baseFolder1, true);
		checkFilePathMaster(localizedBaseFolder1, false);
		checkFilePathMaster(baseFolder1 + testPage1.getFilename(), true);
		checkFilePathMaster(baseFolder1 + testPage2.getFilename(), true);
		checkFilePathMaster(baseFolder1 + localizedTestPage2.getFilename(), false);
		// Folder 2 is not localized, so the master keeps publishTestFolder2 with pages 3 and 4 and
		// none of the channel variants.
		checkFilePathMaster(baseFolder2 + testPage3.getFilename(), true);
		checkFilePathMaster(baseFolder2 + testPage4.getFilename(), true);
		checkFilePathMaster(baseFolder2 + localizedTestPage3.getFilename(), false);
		// The publish dir set above, "/publishTestFolder3", has its leading slash stripped by
		// checkFilePath before it is joined to the base.
		checkFilePathMaster(publishTestFolder3.getPublishDir(), false);

		checkFilePathChannel(baseFolder1, false);
		checkFilePathChannel(localizedBaseFolder1, true);
		// In the channel, folder 1 appears only under its localized directory, holding inherited
		// page 1 and the variant of page 2 but not master page 2.
		checkFilePathChannel(localizedBaseFolder1 + testPage1.getFilename(), true);
		checkFilePathChannel(localizedBaseFolder1 + localizedTestPage2.getFilename(), true);
		checkFilePathChannel(localizedBaseFolder1 + testPage2.getFilename(), false);
		// Folder 2 keeps its master directory in the channel, where the variant of page 3 replaces
		// master page 3 and inherited page 4 remains.
		checkFilePathChannel(baseFolder2 + localizedTestPage3.getFilename(), true);
		checkFilePathChannel(baseFolder2 + testPage4.getFilename(), true);
		checkFilePathChannel(baseFolder2 + testPage3.getFilename(), false);
		checkFilePathChannel(publishTestFolder3.getPublishDir(), true);
	}

	/**
	 * Tests the publishing of Images
	 * @throws Exception
	 */
	@Test
	public void testPublishImage() throws Exception {
		// Creates three master images in a folder without a publish directory, a channel variant
		// of image 2 and a channel-only image 4. After one publish run, the file names are checked
		// directly under both base paths.
		Transaction t = TransactionManager.getCurrentTransaction();
		Node masterNode = t.getObject(Node.class, 10);
		Folder masterNodeFolder = masterNode.getFolder();

		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("testFolder");
		testFolder.setMotherId(masterNodeFolder.getId());
		testFolder.save();
		t.commit(false);

		ImageFile testImage1 = t.createObject(ImageFile.class);
		testImage1.setDescription("Some description");
		testImage1.setFolderId(testFolder.getId());
		testImage1.setFileStream(new ByteArrayInputStream(C.Resource.getImagePng()));
		testImage1.setName("publishTestImage1.png");
		// No publish() call is made for images. The assertions below still expect every image to
		// be written by the publish run.
		testImage1.save();

		ImageFile testImage2 = t.createObject(ImageFile.class);
		testImage2.setDescription("Some description");
		testImage2.setFolderId(testFolder.getId());
		testImage2.setFileStream(new ByteArrayInputStream(C.Resource.getImagePng()));
		testImage2.setName("publishTestImage2.png");
		testImage2.save();

		ImageFile testImage3 = t.createObject(ImageFile.class);
		testImage3.setDescription("Some description");
		testImage3.setFolderId(testFolder.getId());
		testImage3.setFileStream(new ByteArrayInputStream(C.Resource.getImagePng()));
		testImage3.setName("publishTestImage3.png");
		testImage3.save();

		t.commit(false);

		ImageFile localizedTestImage2 = testImage2.copy();
		// The copy shares image 2's channel set id and gets a new name. The channel is expected to
		// hold publishTestImage2-localized.png instead of publishTestImage2.png, while the master
		// keeps the original.
		localizedTestImage2.setChannelInfo(channelId, testImage2.getChannelSetId());
		localizedTestImage2.setName("publishTestImage2-localized.png");
		localizedTestImage2.save();

		ImageFile testImage4 = t.createObject(ImageFile.class);
		testImage4.setDescription("Some description");
		testImage4.setFolderId(testFolder.getId());
		testImage4.setFileStream(new ByteArrayInputStream(C.Resource.getImagePng()));
		testImage4.setName("publishTestImage4.png");
		// Given its own channel set id, image 4 exists only in the channel.
		testImage4.setChannelInfo(channelId, testImage4.getChannelSetId());
		testImage4.save();
		t.commit(false);
		// Prints the master root folder's publish directory to standard output; the assertions do
		// not use it.
		System.out.println(masterNodeFolder.getPublishDir());
		testContext.getContext().startTransaction();

		Assert.assertEquals("Check publish status", 0, testContext.getContext().publish(true).getReturnCode());
		checkFilePathMaster(testImage1.getName(), true);
		checkFilePathMaster(testImage2.getName(), true);
		checkFilePathMaster(testImage3.getName(), true);
		checkFilePathMaster(localizedTestImage2.getName(), false);
		checkFilePathMaster(testImage4.getName(), false);
		checkFilePathChannel(testImage1.getName(), true);
		// Image 2 is the only master image replaced in the channel; images 1 and 3 are inherited.
		checkFilePathChannel(testImage2.getName(), false);
		checkFilePathChannel(testImage3.getName(), true);
		checkFilePathChannel(localizedTestImage2.getName(), true);
		checkFilePathChannel(testImage4.getName(), true);
	}

	/**
	 * Tests the publishing of Files
	 * @throws Exception
	 */
	@Test
	public void testPublishFile() throws Exception {
		// Repeats the image scenario with generic file objects in folder testFolderFiles. The
		// names end in .bin, and the same presence pattern is expected under both roots.
		Transaction t = TransactionManager.getCurrentTransaction();
		Node masterNode = t.getObject(Node.class, 10);
		Folder masterNodeFolder = masterNode.getFolder();

		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("testFolderFiles");
		testFolder.setMotherId(masterNodeFolder.getId());
		testFolder.save();
		t.commit(false);

		// The fully qualified name is needed because java.io.File is already imported under the
		// short name File.
		com.elbedor.contentnode.object.File testFile1 = t.createObject(com.elbedor.contentnode.object.File.class);
		testFile1.setDescription("Some description");
		testFile1.setFolderId(testFolder.getId());
		testFile1.setFileStream(new ByteArrayInputStream(C.Resource.getImagePng()));
		testFile1.setName("publishTestFile1.bin");
		testFile1.save();

		com.elbedor.contentnode.object.File testFile2 = t.createObject(com.elbedor.contentnode.object.File.class);
		testFile2.setDescription("Some description");
		testFile2.setFolderId(testFolder.getId());
		testFile2.setFileStream(new ByteArrayInputStream(C.Resource.getImagePng()));
		testFile2.setName("publishTestFile2.bin");
		testFile2.save();

		com.elbedor.contentnode.object.File testFile3 = t.createObject(com.elbedor.contentnode.object.File.class);
		testFile3.setDescription("Some description");
		testFile3.setFolderId(testFolder.getId());
		testFile3.setFileStream(new ByteArrayInputStream(C.Resource.getImagePng()));
		testFile3.setName("publishTestFile3.bin");
		testFile3.save();

		t.commit(false);

		com.elbedor.contentnode.object.File localizedTestFile2 = testFile2.copy();
		// Sharing file 2's channel set id makes this a channel variant, expected in the channel in
		// place of publishTestFile2.bin.
		localizedTestFile2.setChannelInfo(channelId, testFile2.getChannelSetId());
		localizedTestFile2.setName("publishTestFile2-localized.bin");
		localizedTestFile2.save();

		com.elbedor.contentnode.object.File testFile4 = t.createObject(com.elbedor.contentnode.object.File.class);
		testFile4.setDescription("Some description");
		testFile4.setFolderId(testFolder.getId());
		testFile4.setFileStream(new ByteArrayInputStream(C.Resource.getImagePng()));
		testFile4.setName("publishTestFile4.bin");
		// A fresh channel set id makes file 4 channel-only, so it must be absent from the master
		// root.
		testFile4.setChannelInfo(channelId, testFile4.getChannelSetId());
		testFile4.save();
		t.commit(false);

		System.out.println(masterNodeFolder.getPublishDir());

		testContext.getContext().startTransaction();
		Assert.assertEquals("Check publish status", 0, testContext.getContext().publish(true).getReturnCode());

		checkFilePathMaster(testFile1.getName(), true);
		checkFilePathMaster(testFile2.getName(), true);
		checkFilePathMaster(testFile3.getName(), true);
		checkFilePathMaster(localizedTestFile2.getName(), false);
		checkFilePathMaster(testFile4.getName(), false);
		checkFilePathChannel(testFile1.getName(), true);
		// As with images, only file 2 is replaced in the channel; files 1 and 3 are inherited.
		checkFilePathChannel(testFile2.getName(), false);
		checkFilePathChannel(testFile3.getName(), true);
		checkFilePathChannel(localizedTestFile2.getName(), true);
		checkFilePathChannel(testFile4.getName(), true);
	}

	/**
	 * Testcase, which disables the fs- and contentmap-publishing of the masternode, and checks,
	 * if pages are published correctly in the channel
	 * @throws Exception
	 */
	@Test
	public void testDisabledMasterPublish() throws Exception {
		// Also switches off publishing, file system output and contentmap output for master node
		// 10, leaving only the channels enabled by setUp. This is committed before any object is
		// created.
		Transaction t = TransactionManager.getCurrentTransaction();
		DBUtils.executeUpdate("UPDATE node SET disable_publish = 1, publish_fs = 0, publish_contentmap = 0 WHERE id = ?",
				new Object[] { 10 });
		t.commit(false);

		Node masterNode = t.getObject(Node.class, 10);
		Folder masterNodeFolder = masterNode.getFolder();

		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("testFolder");
		testFolder.setMotherId(masterNodeFolder.getId());
		testFolder.save();
		t.commit(false);

		Page testPage1 = t.createObject(Page.class);
		testPage1.setDescription("Some description");
		testPage1.setFilename("fsPublishTest.html");
		testPage1.setFolderId(testFolder.getId());
		testPage1.setName("publishTestPage1");
		testPage1.setTemplateId(79);
		testPage1.save();
		// The page is created and published in the master node, yet with master output off it can
		// only show up through the channel.
		testPage1.publish();

		t.commit(false);

		testContext.getContext().startTransaction();
		Assert.assertEquals("Check publish status", 0, testContext.getContext().publish(true).getReturnCode());
		// Only the channel root is asserted; the page must be there even though the master node's
		// own publishing is disabled.
		checkFilePathChannel(testPage1.getFilename(), true);
	}
}
