/*
 * Checks how images in a folder of the master node appear when that folder is listed through the
 * REST layer for a channel. Each test creates a folder under the master root folder, stores images
 * in it and commits. It then lists the folder with the channel's node id through both the image
 * resource list call and the older folder resource getImages call, and compares names,
 * descriptions, sizes, types and inheritance flags. The first test mixes an inherited image with a
 * channel localization. The second creates an image only in the channel and also confirms that it
 * is absent from file listings.
 */
package com.elbedor.contentnode.tests.multichannelling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.rest.model.File;
import com.elbedor.contentnode.rest.model.response.FileListResponse;
import com.elbedor.contentnode.rest.model.response.ImageListResponse;
import com.elbedor.contentnode.rest.model.response.LegacyFileListResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.resource.FolderResource;
import com.elbedor.contentnode.rest.resource.parameter.EditableParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.FileListParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.InFolderParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.LegacyFilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.LegacyPagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.LegacySortParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.WastebinParameterBean;
import com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class ImageChannelSandboxTest extends AbstractMultichannellingSandboxTest {
	@Test
	public void testImageInheritanceAndLocalizing() throws NodeException {
		// Node 10 is used as the master node; channelId comes from the base class and names the
		// channel that the listings are made for.
		Transaction t = TransactionManager.getCurrentTransaction();
		Node masterNode = t.getObject(Node.class, 10);
		Folder masterNodeRootFolder = masterNode.getFolder();

		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("fileTestFolder");
		testFolder.setMotherId(masterNodeRootFolder.getId());
		testFolder.save();
		// The folder is committed before the images are added, so their folder id refers to a
		// stored folder; the permission handler is refreshed after that commit.
		t.commit(false);
		t.refreshPermHandler();

		ImageFile newImageFirst = t.createObject(ImageFile.class);
		newImageFirst.setDescription("firstTestImageDescription");
		newImageFirst.setName("firstTestImage");
		newImageFirst.setFileStream(new ByteArrayInputStream(C.image_channel_test.first_image_data));
		newImageFirst.setFolderId(testFolder.getId());
		newImageFirst.save();

		ImageFile newImageSecond = t.createObject(ImageFile.class);
		newImageSecond.setDescription("secondTestImageDescription");
		newImageSecond.setName("secondTestImage");
		newImageSecond.setFileStream(new ByteArrayInputStream(C.image_channel_test.second_image_data));
		newImageSecond.setFolderId(testFolder.getId());
		// The channel set id is read here so that the localized copy below can be tied to the same
		// channel set as this master image.
		Integer channelSetId = newImageSecond.getChannelSetId();
		newImageSecond.save();
		t.commit(false);

		// The saved second image is copied and given the channel id plus the master's channel set
		// id, which makes it the channel's own version of that image. The channel listing should
		// therefore show this copy in place of the master second image.
		ImageFile localCopy = newImageSecond.copy();
		localCopy.setChannelInfo(channelId, channelSetId);
		localCopy.save();
		t.commit(false);

		// ObjectTransformer.getInt falls back to -1 when the id cannot be read as an int; the
		// parameter bean takes the folder id as a string.
		String folderId = Integer.toString(ObjectTransformer.getInt(testFolder.getId(), -1));
		InFolderParameterBean inFolder = new InFolderParameterBean().setFolderId(folderId);
		// The node id is set to the channel, so both listings resolve inheritance from the
		// channel's point of view.
		FileListParameterBean fileListParams = new FileListParameterBean().setNodeId(channelId);
		LegacyFilterParameterBean filter = new LegacyFilterParameterBean();
		LegacySortParameterBean sort = new LegacySortParameterBean();
		LegacyPagingParameterBean paging = new LegacyPagingParameterBean();
		EditableParameterBean editableParameterBean = new EditableParameterBean();
		WastebinParameterBean wastebinParameterBean = new WastebinParameterBean();

		// The newer list call takes generic filter, sort and paging beans made by converting the
		// legacy beans, so both endpoints below are queried with the same criteria.
		ImageListResponse imageListResponse = ContentNodeRESTUtils.getImageResource().list(inFolder, fileListParams, filter.toFilterParameterBean(),
				sort.toSortParameterBean(), paging.toPagingParameterBean(), editableParameterBean, wastebinParameterBean);
		assertEquals("Check the reponse code", ResponseCode.OK, imageListResponse.getResponseInfo().getResponseCode());
		assertNotNull("Check if the image list is null", imageListResponse.getItems());
		// Two items are expected: the master first image, seen through inheritance, and the local
		// copy. The master second image must not appear alongside its localization.
		assertTrue("Check if the image list contains elements", imageListResponse.getItems().size() == 2);

		// These flags record that each expected image was found, so a listing that returns two
		// items with other ids still fails at the final assertion.
		boolean isFirstChecked = false;
		boolean isSecondChecked = false;

		for (File image : imageListResponse.getItems()) {
			assertEquals("Check if file folder id is the same", testFolder.getId(), image.getFolderId());
			if (image.getId().equals(newImageFirst.getId())) {
				assertEquals("Check if image name is the same", "firstTestImage", image.getName());
				assertEquals("Check if image description is the same", "firstTestImageDescription", image.getDescription());
				// The reported file size must equal the length of the byte array that was streamed
				// into the image when it was created.
				assertEquals("Check if the filesize is the same", C.image_channel_test.first_image_data.length, Integer.valueOf(image.getFileSize()).intValue());
				assertEquals("Check if the filetype is the same", "image/jpeg", image.getFileType());
				// The first image exists only in the master node, so in the channel it must be
				// marked inherited.
				assertTrue("Check if the image is inherited", image.isInherited());

				isFirstChecked = true;
			}

			// This matches on the local copy's id rather than the master's, which confirms that
			// the listing returns the localization itself; it must not be flagged inherited.
			if (image.getId().equals(localCopy.getId())) {
				assertEquals("Check if image name is the same", "secondTestImage", image.getName());
				assertEquals("Check if image description is the same", "secondTestImageDescription", image.getDescription());
				assertEquals("Check if the filesize is the same", C.image_channel_test.second_image_data.length, Integer.valueOf(image.getFileSize()).intValue());
				assertEquals("Check if the filetype is the same", "image/png", image.getFileType());
				assertTrue("Check if the image is inherited", !image.isInherited());

				isSecondChecked = true;
			}
		}

		assertTrue("Check if the test went through both images", isFirstChecked && isSecondChecked);

		// The older folder resource call takes the legacy beans directly plus the folder id
		// string, and must return the same two images with the same attributes.
		LegacyFileListResponse legacyImageListResponse = ContentNodeRESTUtils.getFolderResource().getImages(inFolder.folderId, inFolder, fileListParams,
				filter, sort, paging, editableParameterBean, wastebinParameterBean);
		assertEquals("Check the reponse code", ResponseCode.OK, legacyImageListResponse.getResponseInfo().getResponseCode());
		assertNotNull("Check if the image list is null", legacyImageListResponse.getFiles());
		assertTrue("Check if the image list contains elements", legacyImageListResponse.getFiles().size() == 2);

		// The flags are reset, so the second loop proves on its own that both images appear in the
		// legacy response.
		isFirstChecked = false;
		isSecondChecked = false;

		for (File image : legacyImageListResponse.getFiles()) {
			assertEquals("Check if file folder id is the same", testFolder.getId(), image.getFolderId());
			if (image.getId().equals(newImageFirst.getId())) {
				assertEquals("Check if image name is the same", "firstTestImage", image.getName());
				assertEquals("Check if image description is the same", "firstTestImageDescription", image.getDescription());
				assertEquals("Check if the filesize is the same", C.image_channel_test.first_image_data.length, Integer.valueOf(image.getFileSize()).intValue());
				assertEquals("Check if the filetype is the same", "image/jpeg", image.getFileType());
				assertTrue("Check if the image is inherited", image.isInherited());

				isFirstChecked = true;
			}

			if (image.getId().equals(localCopy.getId())) {
				assertEquals("Check if image name is the same", "secondTestImage", image.getName());
				assertEquals("Check if image description is the same", "secondTestImageDescription", image.getDescription());
				assertEquals("Check if the filesize is the same", C.image_channel_test.second_image_data.length, Integer.valueOf(image.getFileSize()).intValue());
				assertEquals("Check if the filetype is the same", "image/png", image.getFileType());
				assertTrue("Check if the image is inherited", !image.isInherited());

				isSecondChecked = true;
			}
		}

		assertTrue("Check if the test went through both images", isFirstChecked && isSecondChecked);
	}

	@Test
	public void testImageAsLocalObjectInChannel() throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Node node = t.getObject(Node.class, 10);
		Folder masterNodeFolder = node.getFolder();

		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("fileTestFolder");
		testFolder.setMotherId(masterNodeFolder.getId());
		testFolder.save();
		t.commit(false);
		t.refreshPermHandler();

		ImageFile newImageFirst = t.createObject(ImageFile.class);
		newImageFirst.setName("firstTestImage");
		newImageFirst.setDescription("firstTestImageDescription");
		newImageFirst.setFileStream(new ByteArrayInputStream(C.image_channel_test.first_image_data));
		newImageFirst.setFolderId(testFolder.getId());
		// The image gets the channel id and its own channel set id before its first save, so it is
		// created directly in the channel rather than localized from a master copy.
		Integer channelSetId = newImageFirst.getChannelSetId();
		newImageFirst.setChannelInfo(channelId, channelSetId);
		newImageFirst.save();
		t.commit(false);

		String folderId = Integer.toString(ObjectTransformer.getInt(testFolder.getId(), -1));
		InFolderParameterBean inFolder = new InFolderParameterBean().setFolderId(folderId);
		FileListParameterBean fileListParams = new FileListParameterBean().setNodeId(channelId);
		LegacyFilterParameterBean filter = new LegacyFilterParameterBean();
		LegacySortParameterBean sort = new LegacySortParameterBean();
		LegacyPagingParameterBean paging = new LegacyPagingParameterBean();
		EditableParameterBean editableParameterBean = new EditableParameterBean();
		WastebinParameterBean wastebinParameterBean = new WastebinParameterBean();

		ImageListResponse imageListResponse = ContentNodeRESTUtils.getImageResource().list(inFolder, fileListParams, filter.toFilterParameterBean(),
				sort.toSortParameterBean(), paging.toPagingParameterBean(), editableParameterBean, wastebinParameterBean);
		assertEquals("Check the reponse code", ResponseCode.OK, imageListResponse.getResponseInfo().getResponseCode());
		assertNotNull("Check if the image list is null", imageListResponse.getItems());
		// Exactly one item is expected, and because it was created in the channel it must not be
		// marked inherited.
		assertTrue("Check if the image list contains elements", imageListResponse.getItems().size() == 1);
		assertEquals("Check if image folder id is the same", testFolder.getId(), imageListResponse.getItems().get(0).getFolderId());
		assertEquals("Check if image name is the same", "firstTestImage", imageListResponse.getItems().get(0).getName());
		assertEquals("Check if image description is the same", "firstTestImageDescription", imageListResponse.getItems().get(0).getDescription());
		assertTrue("Check if the image is inherited", !imageListResponse.getItems().get(0).isInherited());

		FolderResource folderResource = ContentNodeRESTUtils.getFolderResource();
		// The legacy folder getImages call must return the same single image with identical
		// attributes.
		LegacyFileListResponse legacyFileListResponse = folderResource.getImages(inFolder.folderId, inFolder, fileListParams,
				filter, sort, paging, editableParameterBean, wastebinParameterBean);
		assertEquals("Check the reponse code", ResponseCode.OK, legacyFileListResponse.getResponseInfo().getResponseCode());
		assertNotNull("Check if the image list is null", legacyFileListResponse.getFiles());
		assertTrue("Check if the image list contains elements", legacyFileListResponse.getFiles().size() == 1);
		assertEquals("Check if image folder id is the same", testFolder.getId(), legacyFileListResponse.getFiles().get(0).getFolderId());
		assertEquals("Check if image name is the same", "firstTestImage", legacyFileListResponse.getFiles().get(0).getName());
		assertEquals("Check if image description is the same", "firstTestImageDescription", legacyFileListResponse.getFiles().get(0).getDescription());
		assertTrue("Check if the image is inherited", !legacyFileListResponse.getFiles().get(0).isInherited());

		// The file resource list and the folder getFiles call, queried with the same beans, must
		// both return no items, so the image is not reported as a plain file.
		FileListResponse fileListResponse = ContentNodeRESTUtils.getFileResource().list(inFolder, fileListParams, filter.toFilterParameterBean(),
				sort.toSortParameterBean(), paging.toPagingParameterBean(), editableParameterBean, wastebinParameterBean);
		assertEquals("Check the reponse code", ResponseCode.OK, fileListResponse.getResponseInfo().getResponseCode());
		assertTrue("Check if the image list contains elements", fileListResponse.getItems().size() == 0);


		legacyFileListResponse = folderResource.getFiles(inFolder.folderId, inFolder, fileListParams,
				filter, sort, paging, editableParameterBean, wastebinParameterBean);
		assertEquals("Check the reponse code", ResponseCode.OK, legacyFileListResponse.getResponseInfo().getResponseCode());
		assertTrue("Check if the image list contains elements", legacyFileListResponse.getFiles().size() == 0);
	}
}
