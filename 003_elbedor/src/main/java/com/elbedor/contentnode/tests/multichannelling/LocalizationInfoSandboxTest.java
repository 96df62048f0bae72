/*
 * Sets up, in one transaction, a test folder under the root folder of node 10. It fills that
 * folder with objects of one kind: pages, images, files, templates or folders. Some are localized
 * into channelId, some into subChannelId, and each channel gets one object of its own.
 * FolderResourceImpl.getLocalizationInfo is then asked about that folder from subChannelId, first
 * non-recursively and then recursively. Each returned channel entry is matched by its channel id
 * (0, channelId or subChannelId), and its local, inherited and localized counts are compared with
 * fixed numbers. setUp calls the base setUp, then optionally restricts the user, then starts the
 * transaction that every test reads back from TransactionManager.
 */
package com.elbedor.contentnode.tests.multichannelling;

import static org.junit.Assert.assertEquals;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.rest.model.response.ChannelLocalizationInfo;
import com.elbedor.contentnode.rest.model.response.LocalizationInfo;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.resource.impl.FolderResourceImpl;
import com.elbedor.contentnode.testutils.DBTestContext;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * The Parameterized runner builds one instance per row returned by data(), so every test method
 * runs once for each restricted value with the same expected numbers.
 */
@RunWith(Parameterized.class)
public class LocalizationInfoSandboxTest extends AbstractMultichannellingSandboxTest {

	/**
	 * Set once from the constructor for the current parameter row and read only in setUp; true
	 * means the permitted user is restricted to subChannelId before the transaction starts.
	 */
	protected boolean restricted;

	/**
	 * The name pattern puts the row index and the flag into each run's display name, so the first
	 * row shows as "0: restricted true".
	 */
	@Parameterized.Parameters(name = "{index}: restricted {0}")
	public static Collection<Object[]> data() {
		Collection<Object[]> data = new ArrayList<>();

		// Yields two rows, true first and then false; each row is a one-element array because the
		// constructor takes exactly one boolean, so adding a parameter means widening both the
		// arrays and the constructor.
		for (Boolean restricted : Arrays.asList(true, false)) {
			data.add(
					new Object[]{restricted});
		}
		return data;
	}

	/**
	 * JUnit passes the single element of a data() row here, and the Boolean from the row is
	 * unboxed into this primitive parameter.
	 */
	public LocalizationInfoSandboxTest(boolean restricted) {
		this.restricted = restricted;
	}

	@Override
	public void setUp() throws Exception {
		// Runs first so the base fixture, which provides subChannelId and testContext, exists
		// before the user is restricted or a transaction is opened.
		super.setUp();

		// when running restricted, we restrict the user
		if (restricted) {
			// Both parameter rows reach the same assertions, so the tests expect this restriction
			// to leave the returned counts unchanged; the restriction is applied before the
			// transaction below is started for the same user.
			restrictUserToChannel(DBTestContext.USER_WITH_PERMS, subChannelId);
		}

		// start a transaction
		testContext.getContext().startTransaction(DBTestContext.USER_WITH_PERMS);
	}

	/**
	 * Test localization info with pages
	 * 
	 * @throws Exception
	 */
	@Test
	public void testLocalizationInfoWithPage() throws Exception {
		// The transaction started in setUp; every object below is created, saved and committed
		// through it, and the resource later gets the same transaction through setTransaction.
		Transaction t = TransactionManager.getCurrentTransaction();

		// get the master node
		Node masterNode = t.getObject(Node.class, 10);
		// The expected numbers for the entry with channel id 0 cover only objects created in this
		// master tree; objects that belong to a channel never add to that entry.
		Folder masterNodeRootFolder = masterNode.getFolder();

		// Setup a folder for the testcase
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("LocalizationInfoTest");
		testFolder.setMotherId(masterNodeRootFolder.getId());
		// testFolder is saved and committed before any page points at it through getId().
		testFolder.save();
		t.commit(false);

		// Setup some test pages
		//         - in the master node:
		//             - page1, page2, page3, page4, testfolder > page5 (folders have only been created but not channelized yet)
		Page localizationInfoPage1 = t.createObject(Page.class);
		// All pages use template id 79 and sit directly in testFolder with distinct names and
		// filenames; pages 1 to 4 are the four master pages counted by the non-recursive call.
		localizationInfoPage1.setTemplateId(79);
		localizationInfoPage1.setName("localizationInfoPage1");
		localizationInfoPage1.setFolderId(testFolder.getId());
		localizationInfoPage1.setFilename("localizationInfoPage1.html");
		localizationInfoPage1.save();

		Page localizationInfoPage2 = t.createObject(Page.class);
		localizationInfoPage2.setTemplateId(79);
		localizationInfoPage2.setName("localizationInfoPage2");
		localizationInfoPage2.setFolderId(testFolder.getId());
		localizationInfoPage2.setFilename("localizationInfoPage2.html");
		localizationInfoPage2.save();

		Page localizationInfoPage3 = t.createObject(Page.class);
		localizationInfoPage3.setTemplateId(79);
		localizationInfoPage3.setName("localizationInfoPage3");
		localizationInfoPage3.setFolderId(testFolder.getId());
		localizationInfoPage3.setFilename("localizationInfoPage3.html");
		localizationInfoPage3.save();

		// Page4 is never localized anywhere, so both channels are expected to count it as
		// inherited.
		Page localizationInfoPage4 = t.createObject(Page.class);
		localizationInfoPage4.setTemplateId(79);
		localizationInfoPage4.setName("localizationInfoPage4");
		localizationInfoPage4.setFolderId(testFolder.getId());
		localizationInfoPage4.setFilename("localizationInfoPage4.html");
		localizationInfoPage4.save();

		// The subfolder stays in the master tree and is never localized; it only holds page5,
		// which matters only for the recursive call.
		Folder localizationInfoSubFolder = t.createObject(Folder.class);
		localizationInfoSubFolder.setName("localizationInfoSubFolder");
		localizationInfoSubFolder.setMotherId(testFolder.getId());
		localizationInfoSubFolder.save();

		// The subfolder is saved and committed before page5 is placed in it.
		t.commit(false);

		// Page5 sits one level below testFolder, so the non-recursive call ignores it and the
		// recursive call adds it: the master local count goes from 4 to 5 and each channel's
		// inherited count rises by one.
		Page localizationInfoPage5 = t.createObject(Page.class);
		localizationInfoPage5.setTemplateId(79);
		localizationInfoPage5.setName("localizationInfoPage5");
		localizationInfoPage5.setFolderId(localizationInfoSubFolder.getId());
		localizationInfoPage5.setFilename("localizationInfoPage5.html");
		localizationInfoPage5.save();

		t.commit(false);

		//         - page1 localized in channel 1
		//         - page2 localized in channel 2
		//         - page3 localized in channel 1 and channel 2
		Page localizationInfoSubPage1Localized = localizationInfoPage1.copy();
		// copy() plus the master page's channel set id makes this a localized version of page1 in
		// channelId rather than a separate page; channelId counts it as localized, and the
		// expected subChannelId numbers include page1 among its inherited objects.
		localizationInfoSubPage1Localized.setChannelInfo(channelId, localizationInfoPage1.getChannelSetId());
		localizationInfoSubPage1Localized.save();

		Page localizationInfoSubPage2Localized = localizationInfoPage2.copy();
		// Page2 is localized only in subChannelId, so channelId still counts it as inherited:
		// channelId's inherited count of 2 is page2 and page4.
		localizationInfoSubPage2Localized.setChannelInfo(subChannelId, localizationInfoPage2.getChannelSetId());
		localizationInfoSubPage2Localized.save();

		Page localizationInfoSubPage3Localized = localizationInfoPage3.copy();
		// Page3 gets two copies that share its channel set id, one per channel, so it is counted
		// as localized in both channelId and subChannelId.
		localizationInfoSubPage3Localized.setChannelInfo(channelId, localizationInfoPage3.getChannelSetId());
		localizationInfoSubPage3Localized.save();

		Page localizationInfoSubPage3LocalizedSub = localizationInfoPage3.copy();
		localizationInfoSubPage3LocalizedSub.setChannelInfo(subChannelId, localizationInfoPage3.getChannelSetId());
		localizationInfoSubPage3LocalizedSub.save();

		// All localizations are committed before the channel-only pages are added and before the
		// resource reads the data.
		t.commit(false);

		//         - 1 page added in channel 1
		//         - 1 page added in channel 2
		Page localizationInfoPageLocal1 = t.createObject(Page.class);
		// This page passes its own fresh channel set id rather than a master page's, so it is
		// linked to no master object and counts as local in channelId; subChannelId's expected
		// inherited count of 3 is this page plus page1 and page4.
		localizationInfoPageLocal1.setTemplateId(79);
		localizationInfoPageLocal1.setName("localizationInfoPageLocal1");
		localizationInfoPageLocal1.setFolderId(testFolder.getId());
		localizationInfoPageLocal1.setFilename("localizationInfoPageLocal1.html");
		localizationInfoPageLocal1.setChannelInfo(channelId, localizationInfoPageLocal1.getChannelSetId());
		localizationInfoPageLocal1.save();

		// Created only in subChannelId with its own channel set id, so it adds to subChannelId's
		// local count and to neither channelId nor the master entry.
		Page localizationInfoPageLocal2 = t.createObject(Page.class);
		localizationInfoPageLocal2.setTemplateId(79);
		localizationInfoPageLocal2.setName("localizationInfoPageLocal1");
		localizationInfoPageLocal2.setFolderId(testFolder.getId());
		localizationInfoPageLocal2.setFilename("localizationInfoPageLocal1.html");
		localizationInfoPageLocal2.setChannelInfo(subChannelId, localizationInfoPageLocal2.getChannelSetId());
		localizationInfoPageLocal2.save();

		t.commit(false);

		// The resource is created directly rather than through a request and is bound to the
		// test's transaction, so it reads the objects committed above.
		FolderResourceImpl folderResource = new FolderResourceImpl();
		folderResource.setTransaction(t);
		// The folder id goes in as a string, subChannelId is the node the info is requested for,
		// and false limits counting to objects directly inside testFolder.
		LocalizationInfo localizationInfo = folderResource.getLocalizationInfo(ObjectTransformer.getString(testFolder.getId(), null), subChannelId, false);

		// Assert that valid localization info is returned
		assertEquals("Check if the response is OK", ResponseCode.OK, localizationInfo.getResponseInfo().getResponseCode());
		// Counts matched branches only; entries for any other channel id are skipped without
		// failing, so the final check for 3 is what catches a missing entry.
		int nodeCheckCounter = 0;
		for (ChannelLocalizationInfo channelLocalizationInfo : localizationInfo.getChannels()) {
			if (channelLocalizationInfo.getChannelId() == 0) {
				// Master entry: the four pages saved directly in testFolder count as local;
				// channel copies, channel-only pages and page5 in the subfolder are not counted
				// here.
				assertEquals("Check if the local object count is as expected", 4, channelLocalizationInfo.getPage().getLocal());
				assertEquals("Check if the inherited object count is as expected", 0, channelLocalizationInfo.getPage().getInherited());
				assertEquals("Check if the localized object count is as expected", 0, channelLocalizationInfo.getPage().getLocalized());
				nodeCheckCounter++;
			} else if (channelLocalizationInfo.getChannelId() == channelId) {
				// channelId: local is PageLocal1, inherited is page2 and page4, and localized is
				// page1 and page3.
				assertEquals("Check if the local object count is as expected", 1, channelLocalizationInfo.getPage().getLocal());
				assertEquals("Check if the inherited object count is as expected", 2, channelLocalizationInfo.getPage().getInherited());
				assertEquals("Check if the localized object count is as expected", 2, channelLocalizationInfo.getPage().getLocalized());
				nodeCheckCounter++;
			} else if (channelLocalizationInfo.getChannelId() == subChannelId) {
				// subChannelId: local is PageLocal2, inherited is page1, page4 and PageLocal1, and
				// localized is page2 and page3.
				assertEquals("Check if the local object count is as expected", 1, channelLocalizationInfo.getPage().getLocal());
				assertEquals("Check if the inherited object count is as expected", 3, channelLocalizationInfo.getPage().getInherited());
				assertEquals("Check if the localized object count is as expected", 2, channelLocalizationInfo.getPage().getLocalized());
				nodeCheckCounter++;
			}
		}
		// Three matched entries are required: the master entry with channel id 0, channelId and
		// subChannelId.
		assertEquals("Test if we checked all nodes and channels.", 3, nodeCheckCounter);

		// recursive
		localizationInfo = folderResource.getLocalizationInfo(ObjectTransformer.getString(testFolder.getId(), null), subChannelId, true);
		assertEquals("Check if the response is OK", ResponseCode.OK, localizationInfo.getResponseInfo().getResponseCode());
		// Reset so the second result is counted on its own.
		nodeCheckCounter = 0;
		for (ChannelLocalizationInfo channelLocalizationInfo : localizationInfo.getChannels()) {
			if (channelLocalizationInfo.getChannelId() == 0) {
				assertEquals("Check if the local object count is as expected", 5, channelLocalizationInfo.getPage().getLocal());
				assertEquals("Check if the inherited object count is as expected", 0, channelLocalizationInfo.getPage().getInherited());
				assertEquals("Check if the localized object count is as expected", 0, channelLocalizationInfo.getPage().getLocalized());
				nodeCheckCounter++;
			} else if (channelLocalizationInfo.getChannelId() == channelId) {
				assertEquals("Check if the local object count is as expected", 1, channelLocalizationInfo.getPage().getLocal());
				assertEquals("Check if the inherited object count is as expected", 3, channelLocalizationInfo.getPage().getInherited());
				assertEquals("Check if the localized object count is as expected", 2, channelLocalizationInfo.getPage().getLocalized());
				nodeCheckCounter++;
			} else if (channelLocalizationInfo.getChannelId() == subChannelId) {
				assertEquals("Check if the local object count is as expected", 1, channelLocalizationInfo.getPage().getLocal());
				assertEquals("Check if the inherited object count is as expected", 4, channelLocalizationInfo.getPage().getInherited());
				assertEquals("Check if the localized object count is as expected", 2, channelLocalizationInfo.getPage().getLocalized());
				nodeCheckCounter++;
			}
		}
		assertEquals("Test if we checked all nodes and channels.", 3, nodeCheckCounter);
	}

	/**
	 * Test localization info with images
	 * 
	 * @throws Exception
	 */
	@Test
	public void testLocalizationInfoWithImage() throws Exception {
		// Same layout as the page test, with images, which need a content stream instead of a
		// template id.
		Transaction t = TransactionManager.getCurrentTransaction();

		// get the master node
		Node masterNode = t.getObject(Node.class, 10);
		Folder masterNodeRootFolder = masterNode.getFolder();

		// Setup a folder for the testcase
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("LocalizationInfoTest");
		testFolder.setMotherId(masterNodeRootFolder.getId());
		testFolder.save();
		t.commit(false);

		// Setup some test images
		//         - in the master node:
		//             - image1, image2, image3, image4, testfolder > image5 (folders have only been created but not channelized yet)
		ImageFile localizationInfoImage1 = t.createObject(ImageFile.class);
		localizationInfoImage1.setName("localizationInfoImage1");
		localizationInfoImage1.setFolderId(testFolder.getId());
		// Every image is given the same image bytes; only the counts are checked, never the
		// content.
		localizationInfoImage1.setFileStream(new ByteArrayInputStream(C.channel_sync.image_data_jpg));
		localizationInfoImage1.save();

		ImageFile localizationInfoImage2 = t.createObject(ImageFile.class);
		localizationInfoImage2.setName("localizationInfoImage2");
		localizationInfoImage2.setFolderId(testFolder.getId());
		localizationInfoImage2.setFileStream(new ByteArrayInputStream(C.channel_sync.image_data_jpg));
		localizationInfoImage2.save();

		ImageFile localizationInfoImage3 = t.createObject(ImageFile.class);
		localizationInfoImage3.setName("localizationInfoImage3");
		localizationInfoImage3.setFolderId(testFolder.getId());
		localizationInfoImage3.setFileStream(new ByteArrayInputStream(C.channel_sync.image_data_jpg));
		localizationInfoImage3.save();

		ImageFile localizationInfoImage4 = t.createObject(ImageFile.class);
		localizationInfoImage4.setName("localizationInfoImage4");
		localizationInfoImage4.setFolderId(testFolder.getId());
		localizationInfoImage4.setFileStream(new ByteArrayInputStream(C.channel_sync.image_data_jpg));
		localizationInfoImage4.save();

		// The subfolder holds only image5, so it matters only for the recursive call.
		Folder localizationInfoTestFolder = t.createObject(Folder.class);
		localizationInfoTestFolder.setName("localizationInfoTestFolder");
		localizationInfoTestFolder.setMotherId(testFolder.getId());
		localizationInfoTestFolder.save();

		t.commit(false);

		// Image5 is created after the subfolder is committed; being one level below testFolder, it
		// shows up only in the recursive counts.
		ImageFile localizationInfoImage5 = t.createObject(ImageFile.class);
		localizationInfoImage5.setName("localizationInfoImage5");
		localizationInfoImage5.setFolderId(localizationInfoTestFolder.getId());
		localizationInfoImage5.setFileStream(new ByteArrayInputStream(C.channel_sync.image_data_jpg));
		localizationInfoImage5.save();

		t.commit(false);

		//         - image1 localized in channel 1
		//         - image2 localized in channel 2
		//         - image3 localized in channel 1 and channel 2
		ImageFile localizationInfoSubImage1Localized = localizationInfoImage1.copy();
		// Localized copies keep the master image's channel set id, giving the same pattern as the
		// page test: image1 in channelId, image2 in subChannelId, image3 in both.
		localizationInfoSubImage1Localized.setChannelInfo(channelId, localizationInfoImage1.getChannelSetId());
		localizationInfoSubImage1Localized.save();

		ImageFile localizationInfoSubImage2Localized = localizationInfoImage2.copy();
		localizationInfoSubImage2Localized.setChannelInfo(subChannelId, localizationInfoImage2.getChannelSetId());
		localizationInfoSubImage2Localized.save();

		ImageFile localizationInfoSubImage3Localized = localizationInfoImage3.copy();
		localizationInfoSubImage3Localized.setChannelInfo(channelId, localizationInfoImage3.getChannelSetId());
		localizationInfoSubImage3Localized.save();

		ImageFile localizationInfoSubImage3LocalizedSub = localizationInfoImage3.copy();
		localizationInfoSubImage3LocalizedSub.setChannelInfo(subChannelId, localizationInfoImage3.getChannelSetId());
		localizationInfoSubImage3LocalizedSub.save();

		t.commit(false);

		//         - 1 image added in channel 1
		//         - 1 image added in channel 2
		ImageFile localizationInfoImageLocal1 = t.createObject(ImageFile.class);
		localizationInfoImageLocal1.setName("localizationInfoImageLocal1");
		localizationInfoImageLocal1.setFolderId(testFolder.getId());
		localizationInfoImageLocal1.setFileStream(new ByteArrayInputStream(C.channel_sync.image_data_jpg));
		// Uses the image's own channel set id, so it is a channel-only image in channelId, which
		// subChannelId is expected to count as inherited.
		localizationInfoImageLocal1.setChannelInfo(channelId, localizationInfoImageLocal1.getChannelSetId());
		localizationInfoImageLocal1.save();

		ImageFile localizationInfoImageLocal2 = t.createObject(ImageFile.class);
		localizationInfoImageLocal2.setName("localizationInfoImageLocal2");
		localizationInfoImageLocal2.setFolderId(testFolder.getId());
		localizationInfoImageLocal2.setFileStream(new ByteArrayInputStream(C.channel_sync.image_data_jpg));
		localizationInfoImageLocal2.setChannelInfo(subChannelId, localizationInfoImageLocal2.getChannelSetId());
		localizationInfoImageLocal2.save();

		t.commit(false);

		FolderResourceImpl folderResource = new FolderResourceImpl();
		folderResource.setTransaction(t);
		// Non-recursive call for testFolder from subChannelId; the expected image counts match the
		// page test one for one.
		LocalizationInfo localizationInfo = folderResource.getLocalizationInfo(ObjectTransformer.getString(testFolder.getId(), null), subChannelId, false);

		// Assert that valid localization info is returned
		assertEquals("Check if the response is OK", ResponseCode.OK, localizationInfo.getResponseInfo().getResponseCode());
		int nodeCheckCounter = 0;
		for (ChannelLocalizationInfo channelLocalizationInfo : localizationInfo.getChannels()) {
			if (channelLocalizationInfo.getChannelId() == 0) {
				// Master entry: images 1 to 4; channel objects and image5 are excluded.
				assertEquals("Check if the local object count is as expected", 4, channelLocalizationInfo.getImage().getLocal());
				assertEquals("Check if the inherited object count is as expected", 0, channelLocalizationInfo.getImage().getInherited());
				assertEquals("Check if the localized object count is as expected", 0, channelLocalizationInfo.getImage().getLocalized());
				nodeCheckCounter++;
			} else if (channelLocalizationInfo.getChannelId() == channelId) {
				assertEquals("Check if the local object count is as expected", 1, channelLocalizationInfo.getImage().getLocal());
				assertEquals("Check if the inherited object count is as expected", 2, channelLocalizationInfo.getImage().getInherited());
				assertEquals("Check if the localized object count is as expected", 2, channelLocalizationInfo.getImage().getLocalized());
				nodeCheckCounter++;
			} else if (channelLocalizationInfo.getChannelId() == subChannelId) {
				// subChannelId: inherited 3 is image1, image4 and ImageLocal1; localized 2 is
				// image2 and image3.
				assertEquals("Check if the local object count is as expected", 1, channelLocalizationInfo.getImage().getLocal());
				assertEquals("Check if the inherited object count is as expected", 3, channelLocalizationInfo.getImage().getInherited());
				assertEquals("Check if the localized object count is as expected", 2, channelLocalizationInfo.getImage().getLocalized());
				nodeCheckCounter++;
			}
		}
		assertEquals("Test if we checked all nodes and channels.", 3, nodeCheckCounter);

		// recursive
		localizationInfo = folderResource.getLocalizationInfo(ObjectTransformer.getString(testFolder.getId(), null), subChannelId, true);
		assertEquals("Check if the response is OK", ResponseCode.OK, localizationInfo.getResponseInfo().getResponseCode());
		nodeCheckCounter = 0;
		for (ChannelLocalizationInfo channelLocalizationInfo : localizationInfo.getChannels()) {
			if (channelLocalizationInfo.getChannelId() == 0) {
				assertEquals("Check if the local object count is as expected", 5, channelLocalizationInfo.getImage().getLocal());
				assertEquals("Check if the inherited object count is as expected", 0, channelLocalizationInfo.getImage().getInherited());
				assertEquals("Check if the localized object count is as expected", 0, channelLocalizationInfo.getImage().getLocalized());
				nodeCheckCounter++;
			} else if (channelLocalizationInfo.getChannelId() == channelId) {
				assertEquals("Check if the local object count is as expected", 1, channelLocalizationInfo.getImage().getLocal());
				assertEquals("Check if the inherited object count is as expected", 3, channelLocalizationInfo.getImage().getInherited());
				assertEquals("Check if the localized object count is as expected", 2, channelLocalizationInfo.getImage().getLocalized());
				nodeCheckCounter++;
			} else if (channelLocalizationInfo.getChannelId() == subChannelId) {
				assertEquals("Check if the local object count is as expected", 1, channelLocalizationInfo.getImage().getLocal());
				assertEquals("Check if the inherited object count is as expected", 4, channelLocalizationInfo.getImage().getInherited());
				assertEquals("Check if the localized object count is as expected", 2, channelLocalizationInfo.getImage().getLocalized());
				nodeCheckCounter++;
			}
		}
		assertEquals("Test if we checked all nodes and channels.", 3, nodeCheckCounter);
	}

	/**
	 * Test localization info with files
	 * 
	 * @throws Exception
	 */
	@Test
	public void testLocalizationInfoWithFile() throws Exception {
		// Same layout as the page and image tests, with plain files.
		Transaction t = TransactionManager.getCurrentTransaction();

		// get the master node
		Node masterNode = t.getObject(Node.class, 10);
		Folder masterNodeRootFolder = masterNode.getFolder();

		// Setup a folder for the testcase
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("LocalizationInfoTest");
		testFolder.setMotherId(masterNodeRootFolder.getId());
		testFolder.save();
		t.commit(false);

		// Setup some test files
		//         - in the master node:
		//             - file1, file2, file3, file4, testfolder > file5 (folders have only been created but not channelized yet)
		File localizationInfoFile1 = t.createObject(File.class);
		localizationInfoFile1.setName("localizationInfoFile1");
		localizationInfoFile1.setFolderId(testFolder.getId());
		// A three-byte stream is enough content for a file; the assertions never read it.
		localizationInfoFile1.setFileStream(new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		localizationInfoFile1.save();

		File localizationInfoFile2 = t.createObject(File.class);
		localizationInfoFile2.setName("localizationInfoFile2");
		localizationInfoFile2.setFolderId(testFolder.getId());
		localizationInfoFile2.setFileStream(new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		localizationInfoFile2.save();

		File localizationInfoFile3 = t.createObject(File.class);
		localizationInfoFile3.setName("localizationInfoFile3");
		localizationInfoFile3.setFolderId(testFolder.getId());
		localizationInfoFile3.setFileStream(new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		localizationInfoFile3.save();

		File localizationInfoFile4 = t.createObject(File.class);
		localizationInfoFile4.setName("localizationInfoFile4");
		localizationInfoFile4.setFolderId(testFolder.getId());
		localizationInfoFile4.setFileStream(new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		localizationInfoFile4.save();

		// Subfolder that holds only file5, used for the recursive counts.
		Folder localizationInfoTestFolder = t.createObject(Folder.class);
		localizationInfoTestFolder.setName("localizationInfoTestFolder");
		localizationInfoTestFolder.setMotherId(testFolder.getId());
		localizationInfoTestFolder.save();

		t.commit(false);

		File localizationInfoFile5 = t.createObject(File.class);
		localizationInfoFile5.setName("localizationInfoFile5");
		localizationInfoFile5.setFolderId(localizationInfoTestFolder.getId());
		localizationInfoFile5.setFileStream(new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		localizationInfoFile5.save();

		t.commit(false);

		//         - file1 localized in channel 1
		//         - file2 localized in channel 2
		//         - file3 localized in channel 1 and channel 2
		File localizationInfoSubFile1Localized = localizationInfoFile1.copy();
		// Localized copy sharing file1's channel set id; it counts as localized in channelId and
		// is expected to be inherited in subChannelId.
		localizationInfoSubFile1Localized.setChannelInfo(channelId, localizationInfoFile1.getChannelSetId());
		localizationInfoSubFile1Localized.save();

		File localizationInfoSubFile2Localized = localizationInfoFile2.copy();
		localizationInfoSubFile2Localized.setChannelInfo(subChannelId, localizationInfoFile2.getChannelSetId());
		localizationInfoSubFile2Localized.save();

		File localizationInfoSubFile3Localized = localizationInfoFile3.copy();
		localizationInfoSubFile3Localized.setChannelInfo(channelId, localizationInfoFile3.getChannelSetId());
		localizationInfoSubFile3Localized.save();

		File localizationInfoSubFile3LocalizedSub = localizationInfoFile3.copy();
		localizationInfoSubFile3LocalizedSub.setChannelInfo(subChannelId, localizationInfoFile3.getChannelSetId());
		localizationInfoSubFile3LocalizedSub.save();

		t.commit(false);

		//         - 1 file added in channel 1
		//         - 1 file added in channel 2
		File localizationInfoFileLocal1 = t.createObject(File.class);
		localizationInfoFileLocal1.setName("localizationInfoFileLocal1");
		localizationInfoFileLocal1.setFolderId(testFolder.getId());
		localizationInfoFileLocal1.setFileStream(new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		// Channel-only file in channelId with its own channel set id; it counts as local there and
		// is among subChannelId's three inherited files.
		localizationInfoFileLocal1.setChannelInfo(channelId, localizationInfoFileLocal1.getChannelSetId());
		localizationInfoFileLocal1.save();

		File localizationInfoFileLocal2 = t.createObject(File.class);
		localizationInfoFileLocal2.setName("localizationInfoFileLocal2");
		localizationInfoFileLocal2.setFolderId(testFolder.getId());
		localizationInfoFileLocal2.setFileStream(new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		localizationInfoFileLocal2.setChannelInfo(subChannelId, localizationInfoFileLocal2.getChannelSetId());
		localizationInfoFileLocal2.save();

		t.commit(false);

		FolderResourceImpl folderResource = new FolderResourceImpl();
		folderResource.setTransaction(t);
		// Non-recursive request from subChannelId; the expected file counts equal those of the
		// page and image tests.
		LocalizationInfo localizationInfo = folderResource.getLocalizationInfo(ObjectTransformer.getString(testFolder.getId(), null), subChannelId, false);

		// Assert that valid localization info is returned
		assertEquals("Check if the response is OK", ResponseCode.OK, localizationInfo.getResponseInfo().getResponseCode());
		int nodeCheckCounter = 0;
		for (ChannelLocalizationInfo channelLocalizationInfo : localizationInfo.getChannels()) {
			if (channelLocalizationInfo.getChannelId() == 0) {
				assertEquals("Check if the local object count is as expected", 4, channelLocalizationInfo.getFile().getLocal());
				assertEquals("Check if the inherited object count is as expected", 0, channelLocalizationInfo.getFile().getInherited());
				assertEquals("Check if the localized object count is as expected", 0, channelLocalizationInfo.getFile().getLocalized());
				nodeCheckCounter++;
			} else if (channelLocalizationInfo.getChannelId() == channelId) {
				assertEquals("Check if the local object count is as expected", 1, channelLocalizationInfo.getFile().getLocal());
				assertEquals("Check if the inherited object count is as expected", 2, channelLocalizationInfo.getFile().getInherited());
				assertEquals("Check if the localized object count is as expected", 2, channelLocalizationInfo.getFile().getLocalized());
				nodeCheckCounter++;
			} else if (channelLocalizationInfo.getChannelId() == subChannelId) {
				// subChannelId: local is FileLocal2, inherited is file1, file4 and FileLocal1, and
				// localized is file2 and file3.
				assertEquals("Check if the local object count is as expected", 1, channelLocalizationInfo.getFile().getLocal());
				assertEquals("Check if the inherited object count is as expected", 3, channelLocalizationInfo.getFile().getInherited());
				assertEquals("Check if the localized object count is as expected", 2, channelLocalizationInfo.getFile().getLocalized());
				nodeCheckCounter++;
			}
		}
		assertEquals("Test if we checked all nodes and channels.", 3, nodeCheckCounter);

		// recursive
		localizationInfo = folderResource.getLocalizationInfo(ObjectTransformer.getString(testFolder.getId(), null), subChannelId, true);
		assertEquals("Check if the response is OK", ResponseCode.OK, localizationInfo.getResponseInfo().getResponseCode());
		nodeCheckCounter = 0;
		for (ChannelLocalizationInfo channelLocalizationInfo : localizationInfo.getChannels()) {
			if (channelLocalizationInfo.getChannelId() == 0) {
				assertEquals("Check if the local object count is as expected", 5, channelLocalizationInfo.getFile().getLocal());
				assertEquals("Check if the inherited object count is as expected", 0, channelLocalizationInfo.getFile().getInherited());
				assertEquals("Check if the localized object count is as expected", 0, channelLocalizationInfo.getFile().getLocalized());
				nodeCheckCounter++;
			} else if (channelLocalizationInfo.getChannelId() == channelId) {
				assertEquals("Check if the local object count is as expected", 1, channelLocalizationInfo.getFile().getLocal());
				assertEquals("Check if the inherited object count is as expected", 3, channelLocalizationInfo.getFile().getInherited());
				assertEquals("Check if the localized object count is as expected", 2, channelLocalizationInfo.getFile().getLocalized());
				nodeCheckCounter++;
			} else if (channelLocalizationInfo.getChannelId() == subChannelId) {
				assertEquals("Check if the local object count is as expected", 1, channelLocalizationInfo.getFile().getLocal());
				assertEquals("Check if the inherited object count is as expected", 4, channelLocalizationInfo.getFile().getInherited());
				assertEquals("Check if the localized object count is as expected", 2, channelLocalizationInfo.getFile().getLocalized());
				nodeCheckCounter++;
			}
		}
		assertEquals("Test if we checked all nodes and channels.", 3, nodeCheckCounter);
	}

	/**
	 * Test localization info with templates
	 * 
	 * @throws Exception
	 */
	@Test
	public void testLocalizationInfoWithTemplate() throws Exception {
		// Same layout with templates; unlike the other kinds, templates are also attached to
		// folders through setTemplates.
		Transaction t = TransactionManager.getCurrentTransaction();

		// get the master node
		Node masterNode = t.getObject(Node.class, 10);
		Folder masterNodeRootFolder = masterNode.getFolder();

		// Setup a folder for the testcase
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("LocalizationInfoTest");
		testFolder.setMotherId(masterNodeRootFolder.getId());
		testFolder.save();
		t.commit(false);

		// Setup some test templates
		//         - in the master node:
		//             - tmpl1, tmpl2, tmpl3, tmpl4
		//             - testfolder: tmpl5 (folders have only been created but not channelized yet)
		Template localizationInfoTempalte1 = t.createObject(Template.class);
		// Each template gets a name, description, ml id 1 and source "test" before it is saved;
		// only the counts are asserted.
		localizationInfoTempalte1.setName("localizationInfoTempalte1");
		localizationInfoTempalte1.setFolderId(testFolder.getId());
		localizationInfoTempalte1.setDescription("Test description");
		localizationInfoTempalte1.setMlId(1);
		localizationInfoTempalte1.setSource("test");
		localizationInfoTempalte1.save();

		Template localizationInfoTempalte2 = t.createObject(Template.class);
		localizationInfoTempalte2.setName("localizationInfoTempalte2");
		localizationInfoTempalte2.setFolderId(testFolder.getId());
		localizationInfoTempalte2.setDescription("Test description");
		localizationInfoTempalte2.setMlId(1);
		localizationInfoTempalte2.setSource("test");
		localizationInfoTempalte2.save();

		Template localizationInfoTempalte3 = t.createObject(Template.class);
		localizationInfoTempalte3.setName("localizationInfoTempalte3");
		localizationInfoTempalte3.setFolderId(testFolder.getId());
		localizationInfoTempalte3.setDescription("Test description");
		localizationInfoTempalte3.setMlId(1);
		localizationInfoTempalte3.setSource("test");
		localizationInfoTempalte3.save();

		Template localizationInfoTempalte4 = t.createObject(Template.class);
		localizationInfoTempalte4.setName("localizationInfoTempalte4");
		localizationInfoTempalte4.setFolderId(testFolder.getId());
		localizationInfoTempalte4.setDescription("Test description");
		localizationInfoTempalte4.setMlId(1);
		localizationInfoTempalte4.setSource("test");
		localizationInfoTempalte4.save();

		// The four master templates are listed on testFolder and the folder is saved again, in
		// addition to each template's setFolderId.
		testFolder.setTemplates(Arrays.asList(localizationInfoTempalte1, localizationInfoTempalte2, localizationInfoTempalte3, localizationInfoTempalte4));
		testFolder.save();

		t.commit(false);

		// The subfolder is created only after testFolder's template list is saved and committed.
		Folder localizationInfoTestFolder = t.createObject(Folder.class);
		localizationInfoTestFolder.setName("localizationInfoTestFolder");
		localizationInfoTestFolder.setMotherId(testFolder.getId());
		localizationInfoTestFolder.save();

		t.commit(false);

		Template localizationInfoTempalte5 = t.createObject(Template.class);
		localizationInfoTempalte5.setName("localizationInfoTempalte5");
		localizationInfoTempalte5.setFolderId(localizationInfoTestFolder.getId());
		localizationInfoTempalte5.setDescription("Test description");
		localizationInfoTempalte5.setMlId(1);
		localizationInfoTempalte5.setSource("test");
		localizationInfoTempalte5.save();

		// Template5 is listed on the subfolder only, so it counts only in the recursive call.
		localizationInfoTestFolder.setTemplates(Arrays.asList(localizationInfoTempalte5));
		localizationInfoTestFolder.save();

		t.commit(false);

		//         - tmpl1 localized in channel 1
		//         - tmpl2 localized in channel 2
		//         - tmpl3 localized in channel 1 and channel 2
		Template localizationInfoSubTemplate1Localized = localizationInfoTempalte1.copy();
		// Localized copy that keeps template1's channel set id, so it is counted as localized in
		// channelId.
		localizationInfoSubTemplate1Localized.setChannelInfo(channelId, localizationInfoTempalte1.getChannelSetId());
		localizationInfoSubTemplate1Localized.save();

		Template localizationInfoSubTemplate2Localized = localizationInfoTempalte2.copy();
		localizationInfoSubTemplate2Localized.setChannelInfo(subChannelId, localizationInfoTempalte2.getChannelSetId());
		localizationInfoSubTemplate2Localized.save();

		Template localizationInfoSubTemplate3Localized = localizationInfoTempalte3.copy();
		localizationInfoSubTemplate3Localized.setChannelInfo(channelId, localizationInfoTempalte3.getChannelSetId());
		localizationInfoSubTemplate3Localized.save();

		Template localizationInfoSubTemplate3LocalizedSub = localizationInfoTempalte3.copy();
		localizationInfoSubTemplate3LocalizedSub.setChannelInfo(subChannelId, localizationInfoTempalte3.getChannelSetId());
		localizationInfoSubTemplate3LocalizedSub.save();

		t.commit(false);

		//         - 1 template added in channel 1
		//         - 1 template added in channel 2
		Template localizationInfoTemplateLocal1 = t.createObject(Template.class);
		localizationInfoTemplateLocal1.setName("localizationInfoTemplateLocal1");
		localizationInfoTemplateLocal1.setFolderId(testFolder.getId());
		localizationInfoTemplateLocal1.setDescription("Test description");
		localizationInfoTemplateLocal1.setMlId(1);
		localizationInfoTemplateLocal1.setSource("test");
		// The channel-only templates get setFolderId(testFolder) and their own channel set ids but
		// are not added to any setTemplates list; each is still expected as one local template in
		// its channel.
		localizationInfoTemplateLocal1.setChannelInfo(channelId, localizationInfoTemplateLocal1.getChannelSetId());
		localizationInfoTemplateLocal1.save();

		Template localizationInfoTemplateLocal2 = t.createObject(Template.class);
		localizationInfoTemplateLocal2.setName("localizationInfoTemplateLocal2");
		localizationInfoTemplateLocal2.setFolderId(testFolder.getId());
		localizationInfoTemplateLocal2.setDescription("Test description");
		localizationInfoTemplateLocal2.setMlId(1);
		localizationInfoTemplateLocal2.setSource("test");
		localizationInfoTemplateLocal2.setChannelInfo(subChannelId, localizationInfoTemplateLocal2.getChannelSetId());
		localizationInfoTemplateLocal2.save();

		t.commit(false);

		FolderResourceImpl folderResource = new FolderResourceImpl();
		folderResource.setTransaction(t);
		// Non-recursive request from subChannelId; the expected template counts are the same as in
		// the page test.
		LocalizationInfo localizationInfo = folderResource.getLocalizationInfo(ObjectTransformer.getString(testFolder.getId(), null), subChannelId, false);

		// Assert that valid localization info is returned
		assertEquals("Check if the response is OK", ResponseCode.OK, localizationInfo.getResponseInfo().getResponseCode());
		int nodeCheckCounter = 0;
		for (ChannelLocalizationInfo channelLocalizationInfo : localizationInfo.getChannels()) {
			if (channelLocalizationInfo.getChannelId() == 0) {
				assertEquals("Check if the local object count is as expected", 4, channelLocalizationInfo.getTemplate().getLocal());
				assertEquals("Check if the inherited object count is as expected", 0, channelLocalizationInfo.getTemplate().getInherited());
				assertEquals("Check if the localized object count is as expected", 0, channelLocalizationInfo.getTemplate().getLocalized());
				nodeCheckCounter++;
			} else if (channelLocalizationInfo.getChannelId() == channelId) {
				assertEquals("Check if the local object count is as expected", 1, channelLocalizationInfo.getTemplate().getLocal());
				assertEquals("Check if the inherited object count is as expected", 2, channelLocalizationInfo.getTemplate().getInherited());
				assertEquals("Check if the localized object count is as expected", 2, channelLocalizationInfo.getTemplate().getLocalized());
				nodeCheckCounter++;
			} else if (channelLocalizationInfo.getChannelId() == subChannelId) {
				// subChannelId: local is TemplateLocal2, inherited is template1, template4 and
				// TemplateLocal1, and localized is template2 and template3.
				assertEquals("Check if the local object count is as expected", 1, channelLocalizationInfo.getTemplate().getLocal());
				assertEquals("Check if the inherited object count is as expected", 3, channelLocalizationInfo.getTemplate().getInherited());
				assertEquals("Check if the localized object count is as expected", 2, channelLocalizationInfo.getTemplate().getLocalized());
				nodeCheckCounter++;
			}
		}
		assertEquals("Test if we checked all nodes and channels.", 3, nodeCheckCounter);

		// recursive
		localizationInfo = folderResource.getLocalizationInfo(ObjectTransformer.getString(testFolder.getId(), null), subChannelId, true);
		assertEquals("Check if the response is OK", ResponseCode.OK, localizationInfo.getResponseInfo().getResponseCode());
		nodeCheckCounter = 0;
		for (ChannelLocalizationInfo channelLocalizationInfo : localizationInfo.getChannels()) {
			if (channelLocalizationInfo.getChannelId() == 0) {
				assertEquals("Check if the local object count is as expected", 5, channelLocalizationInfo.getTemplate().getLocal());
				assertEquals("Check if the inherited object count is as expected", 0, channelLocalizationInfo.getTemplate().getInherited());
				assertEquals("Check if the localized object count is as expected", 0, channelLocalizationInfo.getTemplate().getLocalized());
				nodeCheckCounter++;
			} else if (channelLocalizationInfo.getChannelId() == channelId) {
				assertEquals("Check if the local object count is as expected", 1, channelLocalizationInfo.getTemplate().getLocal());
				assertEquals("Check if the inherited object count is as expected", 3, channelLocalizationInfo.getTemplate().getInherited());
				assertEquals("Check if the localized object count is as expected", 2, channelLocalizationInfo.getTemplate().getLocalized());
				nodeCheckCounter++;
			} else if (channelLocalizationInfo.getChannelId() == subChannelId) {
				assertEquals("Check if the local object count is as expected", 1, channelLocalizationInfo.getTemplate().getLocal());
				assertEquals("Check if the inherited object count is as expected", 4, channelLocalizationInfo.getTemplate().getInherited());
				assertEquals("Check if the localized object count is as expected", 2, channelLocalizationInfo.getTemplate().getLocalized());
				nodeCheckCounter++;
			}
		}
		assertEquals("Test if we checked all nodes and channels.", 3, nodeCheckCounter);
	}

	/**
	 * Test localization info with folders
	 * 
	 * @throws Exception
	 */
	@Test
	public void testLocalizationInfoWithFolder() throws Exception {
		// Same layout with folders as the counted objects; folder5 is nested under folder4 instead
		// of under a separate subfolder.
		Transaction t = TransactionManager.getCurrentTransaction();

		// get the master node
		Node masterNode = t.getObject(Node.class, 10);
		Folder masterNodeRootFolder = masterNode.getFolder();

		// Setup a folder for the testcase
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("LocalizationInfoTest");
		testFolder.setMotherId(masterNodeRootFolder.getId());
		testFolder.save();
		t.commit(false);

		// Setup some test folders
		//         - in the master node:
		//             - folder1, folder2, folder3, folder4, folder4 > folder5 (folders have only been created but not channelized yet)
		Folder localizationInfoFolder1 = t.createObject(Folder.class);
		localizationInfoFolder1.setName("localizationInfoFolder1");
		localizationInfoFolder1.setMotherId(testFolder.getId());
		localizationInfoFolder1.save();

		Folder localizationInfoFolder2 = t.createObject(Folder.class);
		localizationInfoFolder2.setName("localizationInfoFolder2");
		localizationInfoFolder2.setMotherId(testFolder.getId());
		localizationInfoFolder2.save();

		Folder localizationInfoFolder3 = t.createObject(Folder.class);
		localizationInfoFolder3.setName("localizationInfoFolder3");
		localizationInfoFolder3.setMotherId(testFolder.getId());
		localizationInfoFolder3.save();

		Folder localizationInfoFolder4 = t.createObject(Folder.class);
		localizationInfoFolder4.setName("localizationInfoFolder4");
		localizationInfoFolder4.setMotherId(testFolder.getId());
		localizationInfoFolder4.save();

		t.commit(false);

		// Folder5 is created after folder4 is committed and sits under folder4, so only the
		// recursive call reaches it.
		Folder localizationInfoFolder5 = t.createObject(Folder.class);
		localizationInfoFolder5.setName("localizationInfoFolder5");
		localizationInfoFolder5.setMotherId(localizationInfoFolder4.getId());
		localizationInfoFolder5.save();

		t.commit(false);

		//         - folder1 localized in channel 1
		//         - folder2 localized in channel 2
		//         - folder3 localized in channel 1 and channel 2
		Folder localizationInfoSubFolder1Localized = localizationInfoFolder1.copy();
		// Localized copy sharing folder1's channel set id, so it is counted as localized in
		// channelId.
		localizationInfoSubFolder1Localized.setChannelInfo(channelId, localizationInfoFolder1.getChannelSetId());
		localizationInfoSubFolder1Localized.save();

		Folder localizationInfoSubFolder2Localized = localizationInfoFolder2.copy();
		localizationInfoSubFolder2Localized.setChannelInfo(subChannelId, localizationInfoFolder2.getChannelSetId());
		localizationInfoSubFolder2Localized.save();

		Folder localizationInfoSubFolder3Localized = localizationInfoFolder3.copy();
		localizationInfoSubFolder3Localized.setChannelInfo(channelId, localizationInfoFolder3.getChannelSetId());
		localizationInfoSubFolder3Localized.save();

		Folder localizationInfoSubFolder3LocalizedSub = localizationInfoFolder3.copy();
		localizationInfoSubFolder3LocalizedSub.setChannelInfo(subChannelId, localizationInfoFolder3.getChannelSetId());
		localizationInfoSubFolder3LocalizedSub.save();

		t.commit(false);

		//         - 1 folder added in channel 1
		//         - 1 folder added in channel 2
		Folder localizationInfoFolderLocal1 = t.createObject(Folder.class);
		localizationInfoFolderLocal1.setName("localizationInfoFolderLocal1");
		localizationInfoFolderLocal1.setMotherId(testFolder.getId());
		// Channel-only folders are created directly under testFolder with their own channel set
		// ids, giving one local folder per channel.
		localizationInfoFolderLocal1.setChannelInfo(channelId, localizationInfoFolderLocal1.getChannelSetId());
		localizationInfoFolderLocal1.save();

		Folder localizationInfoFolderLocal2 = t.createObject(Folder.class);
		localizationInfoFolderLocal2.setName("localizationInfoFolderLocal2");
		localizationInfoFolderLocal2.setMotherId(testFolder.getId());
		localizationInfoFolderLocal2.setChannelInfo(subChannelId, localizationInfoFolderLocal2.getChannelSetId());
		localizationInfoFolderLocal2.save();

		t.commit(false);

		FolderResourceImpl folderResource = new FolderResourceImpl();
		folderResource.setTransaction(t);
		// Non-recursive request from subChannelId; every folder count except localized is one
		// above the matching count in the other tests.
		LocalizationInfo localizationInfo = folderResource.getLocalizationInfo(ObjectTransformer.getString(testFolder.getId(), null), subChannelId, false);

		// Assert that valid localization info is returned
		assertEquals("Check if the response is OK", ResponseCode.OK, localizationInfo.getResponseInfo().getResponseCode());
		int nodeCheckCounter = 0;
		for (ChannelLocalizationInfo channelLocalizationInfo : localizationInfo.getChannels()) {
			if (channelLocalizationInfo.getChannelId() == 0) {
				// Five master folders: folders 1 to 4 plus one more; the only other master folder
				// in the tree is testFolder itself, and folder5 is left out without recursion.
				assertEquals("Check if the local object count is as expected", 5, channelLocalizationInfo.getFolder().getLocal());
				assertEquals("Check if the inherited object count is as expected", 0, channelLocalizationInfo.getFolder().getInherited());
				assertEquals("Check if the localized object count is as expected", 0, channelLocalizationInfo.getFolder().getLocalized());
				nodeCheckCounter++;
			} else if (channelLocalizationInfo.getChannelId() == channelId) {
				// channelId: local 1 is FolderLocal1, localized 2 is folder1 and folder3, and
				// inherited 3 is folder2 and folder4 plus one more.
				assertEquals("Check if the local object count is as expected", 1, channelLocalizationInfo.getFolder().getLocal());
				assertEquals("Check if the inherited object count is as expected", 3, channelLocalizationInfo.getFolder().getInherited());
				assertEquals("Check if the localized object count is as expected", 2, channelLocalizationInfo.getFolder().getLocalized());
				nodeCheckCounter++;
			} else if (channelLocalizationInfo.getChannelId() == subChannelId) {
				// subChannelId: local 1 is FolderLocal2, localized 2 is folder2 and folder3, and
				// inherited 4 is folder1, folder4 and FolderLocal1 plus one more.
				assertEquals("Check if the local object count is as expected", 1, channelLocalizationInfo.getFolder().getLocal());
				assertEquals("Check if the inherited object count is as expected", 4, channelLocalizationInfo.getFolder().getInherited());
				assertEquals("Check if the localized object count is as expected", 2, channelLocalizationInfo.getFolder().getLocalized());
				nodeCheckCounter++;
			}
		}
		assertEquals("Test if we checked all nodes and channels.", 3, nodeCheckCounter);

		// recursive
		localizationInfo = folderResource.getLocalizationInfo(ObjectTransformer.getString(testFolder.getId(), null), subChannelId, true);
		assertEquals("Check if the response is OK", ResponseCode.OK, localizationInfo.getResponseInfo().getResponseCode());
		nodeCheckCounter = 0;

		for (ChannelLocalizationInfo channelLocalizationInfo : localizationInfo.getChannels()) {
			if (channelLocalizationInfo.getChannelId() == 0) {
				// Six master folders with recursion: the five counted above plus folder5.
				assertEquals("Check if the local object count is as expected", 6, channelLocalizationInfo.getFolder().getLocal());
				assertEquals("Check if the inherited object count is as expected", 0, channelLocalizationInfo.getFolder().getInherited());
				assertEquals("Check if the localized object count is as expected", 0, channelLocalizationInfo.getFolder().getLocalized());
				nodeCheckCounter++;
			} else if (channelLocalizationInfo.getChannelId() == channelId) {
				assertEquals("Check if the local object count is as expected", 1, channelLocalizationInfo.getFolder().getLocal());
				assertEquals("Check if the inherited object count is as expected", 4, channelLocalizationInfo.getFolder().getInherited());
				assertEquals("Check if the localized object count is as expected", 2, channelLocalizationInfo.getFolder().getLocalized());
				nodeCheckCounter++;
			} else if (channelLocalizationInfo.getChannelId() == subChannelId) {
				assertEquals("Check if the local object count is as expected", 1, channelLocalizationInfo.getFolder().getLocal());
				// subChannelId inherited count with recursion: the four counted above plus
				// folder5, giving 5; local and localized stay at 1 and 2.
				assertEquals("Check if the inherited object count is as expected", 5, channelLocalizationInfo.getFolder().getInherited());
				assertEquals("Check if the localized object count is as expected", 2, channelLocalizationInfo.getFolder().getLocalized());
				nodeCheckCounter++;
			}
		}
		assertEquals("Test if we checked all nodes and channels.", 3, nodeCheckCounter);
	}
}
