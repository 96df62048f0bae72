package com.elbedor.contentnode.tests.multichannelling;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.rest.resource.impl.FolderResourceImpl;
import com.elbedor.contentnode.rest.model.response.FileListResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;

import java.io.ByteArrayInputStream;

import org.junit.Assert;
import org.junit.Test;

/**
 * JUnit test for testing the files in the multi-channelling environment
 */
public class FileChannelSandboxTest extends AbstractMultichannellingSandboxTest {

	/**
	 * Tested usercase:
	 * 
	 * Usermanipulation<br/>
	 * 
	 * - Create a folder in the channels master node.<br/>
	 * 
	 * - Add two files in the folder in the master AND localize the second file in the channel
	 * 
	 * Expected<br/>
	 * 
	 * - The files should be found in the channel with the rest-api.
	 * 
	 * - First file should be inherited, second file local
	 * 
	 * @throws NodeException
	 */
	@Test
	public void testFileInheritanceAndLocalizing() throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Node masterNode = t.getObject(Node.class, 10);
		Folder masterNodeRootFolder = masterNode.getFolder();

		// create new test folder in the master node
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("fileTestFolder");
		testFolder.setMotherId(masterNodeRootFolder.getId());
		testFolder.save();
		t.commit(false);
		// The permission handler is refreshed once the new folder is committed, before files are
		// added to it and listed through the REST resource.
		t.refreshPermHandler();

		File newFileFirst = t.createObject(File.class);
		newFileFirst.setDescription("firstTestFileDescription");
		newFileFirst.setName("firstTestFile");
		newFileFirst.setFileStream(new ByteArrayInputStream(C.file_channel_test.first_file_data));
		newFileFirst.setFolderId(testFolder.getId());
		newFileFirst.save();

		File newFileSecond = t.createObject(File.class);
		newFileSecond.setDescription("secondTestFileDescription");
		newFileSecond.setName("secondTestFile");
		newFileSecond.setFileStream(new ByteArrayInputStream(C.file_channel_test.second_file_data));
		newFileSecond.setFolderId(testFolder.getId());
		// The channel set id is taken from the master file, so the copy made below becomes that
		// file's localization in the channel.
		Object channelSetId = newFileSecond.getChannelSetId(true);
		newFileSecond.save();
		// Both files are committed together, and the copy below is taken only after this commit.
		t.commit(false);

		// localize the second file
		File localCopy = newFileSecond.copy();
		localCopy.setChannelInfo(channelId, channelSetId);
		localCopy.save();
		t.commit(false);

		// get the files of the folder for the channel
		FolderResourceImpl folderResource = new FolderResourceImpl();
		folderResource.setTransaction(t);
		// The folder id is passed as a string, and an id that is not a number turns into "-1".
		// Passing channelId lists the folder as seen from the channel.
		FileListResponse fileListResponse = folderResource.getFiles(
				Integer.toString(ObjectTransformer.getInt(testFolder.getId(), -1)), 0, -1, channelId,
				null, false, null, "desc", null, null, 0, 0, null, null);

		Assert.assertEquals("Check the reponse code", ResponseCode.OK,
				fileListResponse.getResponseInfo().getResponseCode());

		// create some really simple tests to see if the folder content was returned properly
		Assert.assertNotNull("Check if the file list is null", fileListResponse.getFiles());
		// Exactly two entries are expected: the inherited first file and the localized copy of the
		// second. The master's second file must not be listed next to its localization.
		Assert.assertTrue("Check if the file list contains elements", fileListResponse.getFiles().size() == 2);

		// The loop matches files by id, so these flags catch the case where an id never turns up
		// and the loop would pass without checking it.
		boolean isFirstChecked = false;
		boolean isSecondChecked = false;
		for (com.elbedor.contentnode.rest.model.File file : fileListResponse.getFiles()) {
			Assert.assertEquals("Check if file folder id is the same",
					testFolder.getId(), file.getFolderId());
			if (file.getId().equals(newFileFirst.getId())) {
				Assert.assertEquals("Check if file name is the same", "firstTestFile", file.getName());
				Assert.assertEquals("Check if file description is the same",
						"firstTestFileDescription", file.getDescription());
				// The reported size must equal the number of bytes streamed in when the file was
				// created.
				Assert.assertEquals("Check if the filesize is the same",
						C.file_channel_test.first_file_data.length,
						Integer.valueOf(file.getFileSize()).intValue());
				Assert.assertTrue("Check if the file is inherited", file.isInherited());
				isFirstChecked = true;
			}

			if (file.getId().equals(localCopy.getId())) {
				Assert.assertEquals("Check if file name is the same", "secondTestFile", file.getName());
				Assert.assertEquals("Check if file description is the same",
						"secondTestFileDescription", file.getDescription());
				Assert.assertEquals("Check if the filesize is the same",
						C.file_channel_test.second_file_data.length,
						Integer.valueOf(file.getFileSize()).intValue());
				// The localized copy must come back as not inherited.
				Assert.assertTrue("Check if the file is inherited", !file.isInherited());
				isSecondChecked = true;
			}
		}
		Assert.assertTrue("Check if the test went through both files", isFirstChecked && isSecondChecked);
	}

	/**
	 * Tested usercase:
	 * 
	 * Usermanipulation<br/>
	 * 
	 * - Create a folder in the channels master node.<br/>
	 * 
	 * - Add a file in the folder as local object of the channel
	 * 
	 * Expected<br/>
	 * 
	 * - The file should be found in the channel with the rest-api, but not in the master.
	 * 
	 * - The file should not be inherited
	 * 
	 * @throws NodeException
	 */
	@Test
	public void testFileAsLocalObjectInChannel() throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Node node = t.getObject(Node.class, 10);
		Folder masterNodeFolder = node.getFolder();

		// create new test folder in the master node
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("fileTestFolder");
		testFolder.setMotherId(masterNodeFolder.getId());
		testFolder.save();
		t.commit(false);
		t.refreshPermHandler();

		File newFileFirst = t.createObject(File.class);
		newFileFirst.setName("firstTestFile");
		newFileFirst.setDescription("firstTestFileDescription");
		newFileFirst.setFileStream(new ByteArrayInputStream(C.file_channel_test.first_file_data));
		newFileFirst.setFolderId(testFolder.getId());
		// The file takes its own channel set id, so it exists only in the channel and has no
		// master version.
		Object channelSetId = newFileFirst.getChannelSetId(true);
		newFileFirst.setChannelInfo(channelId, channelSetId);
		newFileFirst.save();
		t.commit(false);

		// get the files of the folder for the channel
		FolderResourceImpl folderResource = new FolderResourceImpl();
		folderResource.setTransaction(t);
		FileListResponse fileListResponse = folderResource.getFiles(
				Integer.toString(ObjectTransformer.getInt(testFolder.getId(), -1)), 0, -1, channelId,
				null, false, null, "desc", null, null, 0, 0, null, null);

		Assert.assertEquals("Check the reponse code", ResponseCode.OK,
				fileListResponse.getResponseInfo().getResponseCode());

		// create some really simple tests to see if the folder content was returned properly
		Assert.assertNotNull("Check if the file list is null", fileListResponse.getFiles());
		// In the channel view the single channel-only file is listed and reported as not
		// inherited.
		Assert.assertTrue("Check if the file list contains elements", fileListResponse.getFiles().size() == 1);
		Assert.assertEquals("Check if file folder id is the same",
				testFolder.getId(), fileListResponse.getFiles().get(0).getFolderId());
		Assert.assertEquals("Check if file name is the same", "firstTestFile", fileListResponse.getFiles()
				.get(0).getName());
		Assert.assertEquals("Check if file description is the same", "firstTestFileDescription",
				fileListResponse.getFiles().get(0).getDescription());
		Assert.assertTrue("Check if the file is inherited",
				!fileListResponse.getFiles().get(0).isInherited());

		// get the files of the folder for the master
		fileListResponse = folderResource.getFiles(
				Integer.toString(ObjectTransformer.getInt(testFolder.getId(), -1)), 0, -1, null, null,
				false, null, "desc", null, null, 0, 0, null, null);

		Assert.assertEquals("Check the reponse code", ResponseCode.OK,
				fileListResponse.getResponseInfo().getResponseCode());
		// In the master view, with a null channel id, the channel-only file must not appear, so
		// the list is empty.
		Assert.assertTrue("Check if the file list contains elements", fileListResponse.getFiles().size() == 0);
	}
}
